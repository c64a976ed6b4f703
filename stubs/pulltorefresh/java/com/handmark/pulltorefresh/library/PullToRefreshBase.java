/*
 * Stand-in for the pull-to-refresh library the app was built with (no registry serves it).
 * Written for this project from the app's calls: a vertical layout around one refreshable view,
 * a label row, and a drag down at the top or up at the bottom that starts a refresh.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public enum Mode {
		BOTH
	}

	public interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	private final T refreshableView;
	private final int touchSlop;
	private Mode mode = Mode.BOTH;
	private OnRefreshListener2<T> listener;
	private CharSequence pullLabel = "";
	private CharSequence refreshingLabel = "";
	private boolean refreshing;
	private float downY;
	private int pullDirection;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		refreshableView = createRefreshableView(context, attrs);
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	protected abstract boolean isReadyForPullStart();

	protected abstract boolean isReadyForPullEnd();

	/** Shows the label of the current state in the row the subclass keeps (empty at rest). */
	protected abstract void showLabel(CharSequence label);

	public final T getRefreshableView() {
		return refreshableView;
	}

	public final void setMode(Mode mode) {
		this.mode = mode;
	}

	public final void setPullLabel(CharSequence label) {
		pullLabel = label;
		updateLabel();
	}

	public final void setRefreshingLabel(CharSequence label) {
		refreshingLabel = label;
		updateLabel();
	}

	/** The refreshing label while a refresh runs, the pull label while a pull is under way. */
	private void updateLabel() {
		showLabel(refreshing ? refreshingLabel : pullDirection != 0 ? pullLabel : "");
	}

	public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
		this.listener = listener;
	}

	public final void onRefreshComplete() {
		refreshing = false;
		updateLabel();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (mode == null || refreshing)
			return false;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = event.getY();
			pullDirection = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = event.getY() - downY;
			if (dy > touchSlop && isReadyForPullStart())
				pullDirection = 1;
			else if (dy < -touchSlop && isReadyForPullEnd())
				pullDirection = -1;
			updateLabel();
			return pullDirection != 0;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_UP && pullDirection != 0 && !refreshing) {
			refreshing = true;
			if (listener != null) {
				if (pullDirection > 0)
					listener.onPullDownToRefresh(this);
				else
					listener.onPullUpToRefresh(this);
			}
		}
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			pullDirection = 0;
			updateLabel();
		}
		return pullDirection != 0 || action == MotionEvent.ACTION_DOWN;
	}
}

package in.syterio.TFI.util;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

/**
 * Shows a view (likes or comments) in a focusable popup over the screen view with the given id.
 */
public class FloatingView {

	public static void onShowPopup(Activity activity, View content, int anchorViewId) {
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		PopupWindow popup = new PopupWindow(content, metrics.widthPixels * 9 / 10, metrics.heightPixels * 7 / 10, true);
		popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		popup.setOutsideTouchable(true);
		View anchor = activity.findViewById(anchorViewId);
		popup.showAtLocation(anchor, Gravity.CENTER, 0, 0);
	}
}

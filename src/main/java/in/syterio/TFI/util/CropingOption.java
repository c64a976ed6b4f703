package in.syterio.TFI.util;

import android.content.Intent;
import android.graphics.drawable.Drawable;

/**
 * One app that can crop the picked photo: its label, icon and the intent that starts it.
 */
public class CropingOption {
	public CharSequence title;
	public Drawable icon;
	public Intent appIntent;
}

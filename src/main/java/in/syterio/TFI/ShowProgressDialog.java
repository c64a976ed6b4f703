package in.syterio.TFI;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A modal progress dialog; dismissing is safe when nothing shows or when called twice.
 */
public class ShowProgressDialog {

	private ProgressDialog progressDialog;

	public void showProgressBar(Context context, String message) {
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(message);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	public void dismissProgressBar() {
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		progressDialog = null;
	}
}

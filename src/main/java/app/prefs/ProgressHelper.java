package app.prefs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

/**
 * A modal progress dialog with a message. show and dismiss may be called from any thread.
 */
public class ProgressHelper {

	public Handler handler = new Handler(Looper.getMainLooper());

	public final Activity activity;
	public ProgressDialog dialog;

	public ProgressHelper(Activity activity) {
		this.activity = activity;
	}

	public void show(final int messageRes, final boolean cancelable) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					show(messageRes, cancelable);
				}
			});
			return;
		}
		if (activity.isFinishing()) {
			return;
		}
		if (dialog == null) {
			dialog = new ProgressDialog(activity);
			dialog.setIndeterminate(true);
		}
		dialog.setMessage(activity.getString(messageRes));
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(false);
		if (!dialog.isShowing()) {
			dialog.show();
		}
	}

	/**
	 * Does nothing when no dialog is showing.
	 */
	public void dismiss() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					dismiss();
				}
			});
			return;
		}
		if (dialog != null && dialog.isShowing()) {
			try {
				dialog.dismiss();
			} catch (Exception e) {
				// the window may already be gone while the activity is destroyed
			}
		}
	}
}

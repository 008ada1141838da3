/*
 * Dialog button handler that calls the activity's onActivityResult directly with request 100,
 * result -2 and no data, then dismisses the dialog.
 */
package main;

import android.content.DialogInterface;

import app.soldavo.android.netblocker.MainActivity;

public class NegativeClickListener implements DialogInterface.OnClickListener {
	public final MainActivity activity;

	public NegativeClickListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.activity.onActivityResult(100, -2, null);
		dialog.dismiss();
	}
}

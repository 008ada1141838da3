/*
 * On dialog cancel, calls the activity's onActivityResult with request 100, result -2 and no data,
 * the same call the negative button handler makes.
 */
package main;

import android.content.DialogInterface;

import app.soldavo.android.netblocker.MainActivity;

public class ResultOnCancelListener implements DialogInterface.OnCancelListener {
	public final MainActivity activity;

	public ResultOnCancelListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		this.activity.onActivityResult(100, -2, null);
	}
}

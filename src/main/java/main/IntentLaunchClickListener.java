/*
 * Dialog button handler that starts the stored intent for a result under request code 100, then
 * dismisses the dialog.
 */
package main;

import android.content.DialogInterface;
import android.content.Intent;

import app.soldavo.android.netblocker.MainActivity;

public class IntentLaunchClickListener implements DialogInterface.OnClickListener {
	public final MainActivity activity;
	public final Intent intent;

	public IntentLaunchClickListener(MainActivity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The same request code 100 is what the negative and cancel handlers pass to
		// onActivityResult.
		this.activity.startActivityForResult(intent, 100);
		dialog.dismiss();
	}
}

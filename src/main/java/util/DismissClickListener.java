package util;

import android.content.DialogInterface;

/**
 * Closes the dialog whose button was clicked.
 */
public class DismissClickListener implements DialogInterface.OnClickListener {

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}

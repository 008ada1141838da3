/*
 * Wraps another click listener, running it first and dismissing the dialog afterwards, so the
 * delegate still receives an open dialog.
 */
package settings.actions;

import android.content.DialogInterface;

import app.soldavo.android.netblocker.setting.SettingsActivity;

public class DismissAfterClickListener implements DialogInterface.OnClickListener {

    public final DialogInterface.OnClickListener delegate;

    public DismissAfterClickListener(
            SettingsActivity activity, DialogInterface.OnClickListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        // If the delegate throws, the dismiss below is never reached.
        delegate.onClick(dialog, id);
        dialog.dismiss();
    }
}

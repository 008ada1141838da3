/*
 * Runs the wrapped click listener, then dismisses the dialog, so any click routed through it
 * always closes the dialog once the delegate returns normally.
 */
package settings.actions;

import android.content.DialogInterface;

import app.soldavo.android.netblocker.setting.SettingsActivity;

public class DismissAfterClickWrapper implements DialogInterface.OnClickListener {

    public final DialogInterface.OnClickListener delegate;

    public DismissAfterClickWrapper(
            SettingsActivity activity, DialogInterface.OnClickListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        // An exception from the delegate skips the dismiss.
        delegate.onClick(dialog, id);
        dialog.dismiss();
    }
}

package util;

import android.content.DialogInterface;

/**
 * Passes a dialog button click on to the listener it wraps.
 */
public class DelegatingClickListener implements DialogInterface.OnClickListener {

	public final DialogInterface.OnClickListener delegate;

	public DelegatingClickListener(DialogInterface.OnClickListener delegate) {
		this.delegate = delegate;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (delegate != null) {
			delegate.onClick(dialog, which);
		}
	}
}

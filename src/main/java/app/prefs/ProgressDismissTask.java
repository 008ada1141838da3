package app.prefs;

/**
 * Dismisses the progress dialog when run (posted with a delay to the helper's handler).
 */
public class ProgressDismissTask implements Runnable {

	public final ProgressHelper progressHelper;

	public ProgressDismissTask(ProgressHelper progressHelper) {
		this.progressHelper = progressHelper;
	}

	@Override
	public void run() {
		progressHelper.dismiss();
	}
}

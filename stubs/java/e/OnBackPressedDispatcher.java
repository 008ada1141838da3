// Stand-in for the AndroidX back-press dispatcher held by e.h_2.j. No callbacks are ever
// registered, so b() always falls back to the default back action: it finishes the activity
// directly, never through the overridable onBackPressed().
package e;

import android.app.Activity;

public final class OnBackPressedDispatcher {

    private final Activity activity;

    OnBackPressedDispatcher(Activity activity) {
        this.activity = activity;
    }

    public void b() {
        activity.finish();
    }
}

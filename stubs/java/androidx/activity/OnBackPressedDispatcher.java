// Stand-in for the AndroidX back-press dispatcher held by AppCompatActivity.mOnBackPressedDispatcher.
// No callbacks are ever registered, so onBackPressed() always falls back to the default back
// action: it finishes the activity directly, never through the overridable Activity.onBackPressed().
package androidx.activity;

import android.app.Activity;

public final class OnBackPressedDispatcher {

    private final Activity activity;

    public OnBackPressedDispatcher(Activity activity) {
        this.activity = activity;
    }

    public void onBackPressed() {
        activity.finish();
    }
}

// Stand-in for the AndroidX activity base AppCompatActivity: a plain framework Activity with the
// back-press dispatcher field mOnBackPressedDispatcher, whose onBackPressed() runs the default
// back action.
package androidx.appcompat.app;

import android.app.Activity;

import androidx.activity.OnBackPressedDispatcher;

public abstract class AppCompatActivity extends Activity {

    public final OnBackPressedDispatcher mOnBackPressedDispatcher = new OnBackPressedDispatcher(this);
}

// Stand-in for the AndroidX activity base (recovered short name e.h_2): a plain framework Activity
// with the back-press dispatcher field j, whose b() runs the default back action.
package e;

import android.app.Activity;

public abstract class h_2 extends Activity {

    public final OnBackPressedDispatcher j = new OnBackPressedDispatcher(this);
}

// Stand-in for the Play Billing library's logging and response-bundle helper.
package q2;

import android.os.Bundle;
import android.util.Log;

public class a_2 {
    public static void a(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void b(String tag, String msg) {
        Log.w(tag, msg);
    }

    // Response code of a service answer; no answer counts as an error (6).
    public static int d(Bundle bundle, String tag) {
        if (bundle == null) {
            b(tag, "Unexpected null bundle received!");
            return 6;
        }
        return bundle.getInt("RESPONSE_CODE", 6);
    }

    public static String e(Bundle bundle, String tag) {
        if (bundle == null) {
            return "";
        }
        String msg = bundle.getString("DEBUG_MESSAGE");
        return msg == null ? "" : msg;
    }
}

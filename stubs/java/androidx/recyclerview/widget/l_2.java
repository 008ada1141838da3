// Stand-in for AndroidX DividerItemDecoration (recovered short name l_2): carries the divider
// drawable a that the RecyclerView stand-in draws between and below its rows.
package androidx.recyclerview.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class l_2 {

    public Drawable a;
    final int orientation;

    public l_2(Context context, int orientation) {
        this.orientation = orientation;
    }
}

// Stand-in for AndroidX DividerItemDecoration: carries the divider drawable mDivider that the
// RecyclerView stand-in draws between and below its rows.
package androidx.recyclerview.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class DividerItemDecoration {

    public Drawable mDivider;
    final int orientation;

    public DividerItemDecoration(Context context, int orientation) {
        this.orientation = orientation;
    }
}

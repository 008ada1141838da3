// Stand-in for the Mobile Ads SDK banner view (recovered short name u1.a_2). The stand-in ad
// network never fills: d(request) (loadAd) loads nothing and the view stays empty and hidden.
package u1;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class a_2 extends FrameLayout {

    public a_2(Context context) {
        super(context);
        setVisibility(View.GONE);
    }

    /** loadAd: no ad is ever available. */
    public void d(Object request) {
        setVisibility(View.GONE);
    }
}

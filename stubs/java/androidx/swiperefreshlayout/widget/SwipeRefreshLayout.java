// Stand-in for AndroidX SwipeRefreshLayout: a FrameLayout around the list.
// A downward drag that starts while its content is scrolled to the top and goes further than
// REFRESH_DISTANCE_DP starts a refresh: the indicator (an indeterminate ProgressBar in a round
// disc at the top centre) shows and the listener's onRefresh() is called. setRefreshing shows or
// hides the indicator; mRefreshing mirrors the refreshing state.
package androidx.swiperefreshlayout.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Unlike the library's class, which extends ViewGroup and moves its indicator with the finger
 * during a pull, this stub is a FrameLayout whose indicator stays hidden until a refresh starts.
 */
public class SwipeRefreshLayout extends FrameLayout {

    private static final int REFRESH_DISTANCE_DP = 64;
    private static final int INDICATOR_SIZE_DP = 40;

    /** Whether the indicator shows a refresh. */
    public boolean mRefreshing;
    private OnRefreshListener listener;
    private ProgressBar indicator;
    private int indicatorColor;
    private int indicatorBackgroundColor;
    private boolean hasColors;
    private boolean hasBackgroundColor;
    private final int touchSlop;
    private float downY;
    private boolean dragging;

    public SwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setRefreshing(boolean refreshing) {
        mRefreshing = refreshing;
        if (refreshing) {
            ProgressBar bar = indicator();
            bar.bringToFront();
            bar.setVisibility(View.VISIBLE);
        } else if (indicator != null) {
            indicator.setVisibility(View.GONE);
        }
    }

    /** Colour of the spinning indicator (the first colour is used). */
    public void setColorSchemeResources(int... colorResIds) {
        if (colorResIds.length > 0) {
            indicatorColor = getContext().getColor(colorResIds[0]);
            hasColors = true;
            applyColors();
        }
    }

    /** Colour of the disc behind the indicator. */
    public void setProgressBackgroundColorSchemeResource(int colorResId) {
        indicatorBackgroundColor = getContext().getColor(colorResId);
        hasBackgroundColor = true;
        applyColors();
    }

    private ProgressBar indicator() {
        if (indicator == null) {
            int size = dp(INDICATOR_SIZE_DP);
            indicator = new ProgressBar(getContext());
            indicator.setIndeterminate(true);
            int padding = dp(6);
            indicator.setPadding(padding, padding, padding, padding);
            LayoutParams params = new LayoutParams(size, size, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            params.topMargin = dp(16);
            indicator.setVisibility(View.GONE);
            addView(indicator, params);
            applyColors();
        }
        return indicator;
    }

    private void applyColors() {
        if (indicator == null) {
            return;
        }
        if (hasColors) {
            indicator.setIndeterminateTintList(ColorStateList.valueOf(indicatorColor));
        }
        if (hasBackgroundColor) {
            GradientDrawable disc = new GradientDrawable();
            disc.setShape(GradientDrawable.OVAL);
            disc.setColor(indicatorBackgroundColor);
            indicator.setBackground(disc);
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!isEnabled() || mRefreshing) {
            dragging = false;
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && event.getY() - downY > touchSlop && !contentCanScrollUp(this)) {
                    dragging = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || mRefreshing) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && event.getY() - downY > touchSlop && !contentCanScrollUp(this)) {
                    dragging = true;
                }
                return true;
            case MotionEvent.ACTION_UP:
                // The raw travel since ACTION_DOWN is compared with 64 dp here, whereas the
                // library halves the travel and counts it from past the touch slop, so a pull must
                // be much longer there.
                boolean pulled = dragging && event.getY() - downY > dp(REFRESH_DISTANCE_DP);
                dragging = false;
                if (pulled) {
                    setRefreshing(true);
                    if (listener != null) {
                        // Called at once here; the library calls onRefresh only after the
                        // indicator's move-in animation ends.
                        listener.onRefresh();
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                return true;
        }
        return false;
    }

    /** Whether any shown view inside can still scroll towards its top. */
    private boolean contentCanScrollUp(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child == indicator || child.getVisibility() != View.VISIBLE) {
                continue;
            }
            // Every visible descendant is checked here; by default the library checks only its one
            // target child.
            if (child.canScrollVertically(-1)) {
                return true;
            }
            if (child instanceof ViewGroup && contentCanScrollUp((ViewGroup) child)) {
                return true;
            }
        }
        return false;
    }

    /** OnRefreshListener: called when the user pulls the content down to refresh. */
    public interface OnRefreshListener {
        void onRefresh();
    }
}

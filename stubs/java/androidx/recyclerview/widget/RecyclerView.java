// Stand-in for AndroidX RecyclerView (recovered short names): a vertical scrolling list built on a
// ScrollView holding one vertical LinearLayout. For every adapter position it obtains a holder
// through the adapter's create step e(..) (reusing holders of the same view type from the previous
// pass), fills it through the bind step d(holder, position) and shows the rows in adapter order,
// or reversed (position 0 at the bottom) when the LinearLayoutManager's reverse flag s is set.
// Every notify (a.b(), d(int)) schedules one rebuild; c0(int) scrolls a row into view after the
// next layout. The divider of l_2 (its intrinsic height) is drawn between and below the rows. No animations, no
// partial updates.
package androidx.recyclerview.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;

public class RecyclerView extends ScrollView {

    /** Rows in adapter order (index == adapter position). */
    final ArrayList<z_2> rows = new ArrayList<>();
    private final ArrayList<Integer> rowTypes = new ArrayList<>();
    private final LinearLayout rowsLayout;
    private final ArrayList<l_2> decorations = new ArrayList<>();
    private e_2<?> adapter;
    private LinearLayoutManager layoutManager;
    private boolean rebuildPending;
    private int pendingScrollPosition = -1;

    private final Runnable rebuildRunnable = new Runnable() {
        @Override
        public void run() {
            rebuild();
        }
    };

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        rowsLayout = new LinearLayout(context);
        rowsLayout.setOrientation(LinearLayout.VERTICAL);
        addView(rowsLayout, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setLayoutManager(LinearLayoutManager manager) {
        if (layoutManager != null) {
            layoutManager.recyclerView = null;
        }
        layoutManager = manager;
        if (manager != null) {
            manager.recyclerView = this;
        }
        requestRebuild();
    }

    /** Item animations are not supported; the list always changes at once. */
    public void setItemAnimator(Object animator) {
    }

    /** addItemDecoration: the decoration's drawable a separates the rows. */
    public void f(l_2 decoration) {
        decorations.add(decoration);
        requestRebuild();
    }

    public void setAdapter(e_2<?> newAdapter) {
        if (adapter != null) {
            adapter.a.observers.remove(this);
        }
        adapter = newAdapter;
        rowsLayout.removeAllViews();
        rows.clear();
        rowTypes.clear();
        if (newAdapter != null && !newAdapter.a.observers.contains(this)) {
            newAdapter.a.observers.add(this);
        }
        requestRebuild();
    }

    public e_2<?> getAdapter() {
        return adapter;
    }

    /** scrollToPosition: brings the row at position into view once the list is laid out. */
    public void c0(int position) {
        pendingScrollPosition = position;
        requestLayout();
    }

    void requestRebuild() {
        if (!rebuildPending) {
            rebuildPending = true;
            post(rebuildRunnable);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void rebuild() {
        rebuildPending = false;
        HashMap<Integer, ArrayDeque<z_2>> pool = new HashMap<>();
        for (int i = 0; i < rows.size(); i++) {
            ArrayDeque<z_2> holders = pool.get(rowTypes.get(i));
            if (holders == null) {
                holders = new ArrayDeque<>();
                pool.put(rowTypes.get(i), holders);
            }
            holders.add(rows.get(i));
        }
        rowsLayout.removeAllViews();
        rows.clear();
        rowTypes.clear();
        boolean reversed = layoutManager != null && layoutManager.s;
        setFillViewport(reversed);
        rowsLayout.setGravity(reversed ? Gravity.BOTTOM : Gravity.TOP);
        Drawable divider = decorations.isEmpty() ? null : decorations.get(decorations.size() - 1).a;
        if (divider != null && divider.getIntrinsicHeight() > 0) {
            rowsLayout.setDividerDrawable(divider);
            rowsLayout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE | LinearLayout.SHOW_DIVIDER_END);
        } else {
            rowsLayout.setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);
        }
        if (adapter == null) {
            return;
        }
        e_2 rawAdapter = adapter;
        int count = rawAdapter.a();
        for (int position = 0; position < count; position++) {
            int viewType = rawAdapter.c(position);
            ArrayDeque<z_2> holders = pool.get(viewType);
            z_2 holder = holders != null && !holders.isEmpty() ? holders.poll() : rawAdapter.e(rowsLayout, viewType);
            rawAdapter.d(holder, position);
            rows.add(holder);
            rowTypes.add(viewType);
        }
        for (int i = 0; i < count; i++) {
            View itemView = rows.get(reversed ? count - 1 - i : i).itemView;
            if (itemView.getParent() instanceof ViewGroup) {
                ((ViewGroup) itemView.getParent()).removeView(itemView);
            }
            rowsLayout.addView(itemView);
        }
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (pendingScrollPosition >= 0 && !rebuildPending) {
            int position = pendingScrollPosition;
            pendingScrollPosition = -1;
            scrollRowIntoView(position);
        }
    }

    private void scrollRowIntoView(int position) {
        if (rows.isEmpty()) {
            return;
        }
        View row = rows.get(Math.min(position, rows.size() - 1)).itemView;
        int visibleTop = visibleTop();
        int visibleBottom = visibleTop + visibleHeight();
        if (row.getTop() < visibleTop) {
            scrollTo(0, getScrollY() - (visibleTop - row.getTop()));
        } else if (row.getBottom() > visibleBottom) {
            scrollTo(0, getScrollY() + (row.getBottom() - visibleBottom));
        }
    }

    /** Top of the shown area, in the coordinates of the rows. */
    private int visibleTop() {
        return getScrollY() + getPaddingTop() - rowsLayout.getTop();
    }

    private int visibleHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    /** Whether the row view is on screen, entirely or (when completely is false) in part. */
    boolean isRowVisible(View row, boolean completely) {
        if (getHeight() == 0 || row.getVisibility() == View.GONE || row.getParent() != rowsLayout) {
            return false;
        }
        int visibleTop = visibleTop();
        int visibleBottom = visibleTop + visibleHeight();
        if (completely) {
            return row.getTop() >= visibleTop && row.getBottom() <= visibleBottom;
        }
        return row.getBottom() > visibleTop && row.getTop() < visibleBottom;
    }

    int positionOf(View row) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).itemView == row) {
                return i;
            }
        }
        return -1;
    }

    /** AdapterDataObservable: a() tells whether a list is attached, b() makes it rebuild. */
    public static class AdapterDataObservable {
        final ArrayList<RecyclerView> observers = new ArrayList<>();

        public boolean a() {
            return !observers.isEmpty();
        }

        public void b() {
            for (RecyclerView recyclerView : new ArrayList<>(observers)) {
                recyclerView.requestRebuild();
            }
        }
    }

    /** Adapter. */
    public abstract static class e_2<VH extends z_2> {
        public final AdapterDataObservable a = new AdapterDataObservable();
        /** Stable ids; the stand-in rebinds every row anyway. */
        public boolean b;

        /** Item count. */
        public abstract int a();

        /** Item id. */
        public long b(int position) {
            return -1L;
        }

        /** Item view type. */
        public int c(int position) {
            return 0;
        }

        /** Item inserted at position: the whole list is rebuilt. */
        public final void d(int position) {
            a.b();
        }

        /** Bind step: fills holder with the item at position. */
        public abstract void d(VH holder, int position);

        /** Create step: a new holder for a row of viewType. */
        public abstract VH e(ViewGroup parent, int viewType);
    }

    /** View holder. */
    public abstract static class z_2 {
        public final View itemView;

        public z_2(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }
    }
}

// Stand-in for AndroidX RecyclerView: a vertical scrolling list built on a ScrollView holding one
// vertical LinearLayout. For every adapter position it obtains a holder through the adapter's
// onCreateViewHolder (reusing holders of the same view type from the previous pass), fills it
// through onBindViewHolder and shows the rows in adapter order, or reversed (position 0 at the
// bottom) when the LinearLayoutManager's mReverseLayout is set. Every notify
// (mObservable.notifyChanged(), notifyItemInserted) schedules one rebuild; scrollToPosition
// scrolls a row into view after the next layout. The divider of DividerItemDecoration (its
// intrinsic height) is drawn between and below the rows. No animations, no partial updates.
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
    final ArrayList<ViewHolder> rows = new ArrayList<>();
    private final ArrayList<Integer> rowTypes = new ArrayList<>();
    private final LinearLayout rowsLayout;
    private final ArrayList<DividerItemDecoration> decorations = new ArrayList<>();
    private Adapter<?> adapter;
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

    /** The decoration's drawable mDivider separates the rows. */
    public void addItemDecoration(DividerItemDecoration decoration) {
        decorations.add(decoration);
        requestRebuild();
    }

    public void setAdapter(Adapter<?> newAdapter) {
        if (adapter != null) {
            adapter.mObservable.observers.remove(this);
        }
        adapter = newAdapter;
        rowsLayout.removeAllViews();
        rows.clear();
        rowTypes.clear();
        if (newAdapter != null && !newAdapter.mObservable.observers.contains(this)) {
            newAdapter.mObservable.observers.add(this);
        }
        requestRebuild();
    }

    public Adapter<?> getAdapter() {
        return adapter;
    }

    /** Brings the row at position into view once the list is laid out. */
    public void scrollToPosition(int position) {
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
        HashMap<Integer, ArrayDeque<ViewHolder>> pool = new HashMap<>();
        for (int i = 0; i < rows.size(); i++) {
            ArrayDeque<ViewHolder> holders = pool.get(rowTypes.get(i));
            if (holders == null) {
                holders = new ArrayDeque<>();
                pool.put(rowTypes.get(i), holders);
            }
            holders.add(rows.get(i));
        }
        rowsLayout.removeAllViews();
        rows.clear();
        rowTypes.clear();
        boolean reversed = layoutManager != null && layoutManager.mReverseLayout;
        setFillViewport(reversed);
        rowsLayout.setGravity(reversed ? Gravity.BOTTOM : Gravity.TOP);
        Drawable divider = decorations.isEmpty() ? null : decorations.get(decorations.size() - 1).mDivider;
        if (divider != null && divider.getIntrinsicHeight() > 0) {
            rowsLayout.setDividerDrawable(divider);
            rowsLayout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE | LinearLayout.SHOW_DIVIDER_END);
        } else {
            rowsLayout.setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);
        }
        if (adapter == null) {
            return;
        }
        Adapter rawAdapter = adapter;
        int count = rawAdapter.getItemCount();
        for (int position = 0; position < count; position++) {
            int viewType = rawAdapter.getItemViewType(position);
            ArrayDeque<ViewHolder> holders = pool.get(viewType);
            ViewHolder holder = holders != null && !holders.isEmpty() ? holders.poll() : rawAdapter.onCreateViewHolder(rowsLayout, viewType);
            rawAdapter.onBindViewHolder(holder, position);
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

    /** hasObservers() tells whether a list is attached, notifyChanged() makes it rebuild. */
    public static class AdapterDataObservable {
        final ArrayList<RecyclerView> observers = new ArrayList<>();

        public boolean hasObservers() {
            return !observers.isEmpty();
        }

        public void notifyChanged() {
            for (RecyclerView recyclerView : new ArrayList<>(observers)) {
                recyclerView.requestRebuild();
            }
        }
    }

    /** Adapter. */
    public abstract static class Adapter<VH extends ViewHolder> {
        public final AdapterDataObservable mObservable = new AdapterDataObservable();
        /** Stable ids; the stand-in rebinds every row anyway. */
        public boolean mHasStableIds;

        public abstract int getItemCount();

        public long getItemId(int position) {
            return -1L;
        }

        public int getItemViewType(int position) {
            return 0;
        }

        /** Item inserted at position: the whole list is rebuilt. */
        public final void notifyItemInserted(int position) {
            mObservable.notifyChanged();
        }

        /** Bind step: fills holder with the item at position. */
        public abstract void onBindViewHolder(VH holder, int position);

        /** Create step: a new holder for a row of viewType. */
        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);
    }

    /** View holder. */
    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }
    }
}

// Stand-in for AndroidX LinearLayoutManager: holds the reverse flag mReverseLayout
// (set by setReverseLayout) that the RecyclerView stand-in lays its rows out by, and answers which rows are on
// screen from the RecyclerView's rows, which it keeps in adapter order.
package androidx.recyclerview.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager {

    /** Reverse layout: position 0 at the bottom. */
    public boolean mReverseLayout;
    RecyclerView recyclerView;

    public LinearLayoutManager(Context context) {
    }

    /** The stand-in never animates. */
    public boolean supportsPredictiveItemAnimations() {
        return true;
    }

    public void setReverseLayout(boolean reverseLayout) {
        if (mReverseLayout != reverseLayout) {
            mReverseLayout = reverseLayout;
            if (recyclerView != null) {
                recyclerView.requestRebuild();
            }
        }
    }

    /** The highest position with a row at least partly on screen. */
    public int findLastVisibleItemPosition() {
        if (recyclerView == null) {
            return -1;
        }
        for (int i = recyclerView.rows.size() - 1; i >= 0; i--) {
            if (recyclerView.isRowVisible(recyclerView.rows.get(i).itemView, false)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Walks the rows from index from toward to (exclusive) and returns the
     * first one completely on screen (or partly, when accepted and no complete one is found).
     */
    public View findOneVisibleChild(int from, int to, boolean completelyVisible, boolean acceptPartiallyVisible) {
        if (recyclerView == null) {
            return null;
        }
        int step = to > from ? 1 : -1;
        View partlyVisible = null;
        for (int i = from; i != to; i += step) {
            if (i < 0 || i >= recyclerView.rows.size()) {
                continue;
            }
            View row = recyclerView.rows.get(i).itemView;
            if (recyclerView.isRowVisible(row, completelyVisible)) {
                return row;
            }
            if (acceptPartiallyVisible && partlyVisible == null && recyclerView.isRowVisible(row, false)) {
                partlyVisible = row;
            }
        }
        return partlyVisible;
    }

    /** The number of row views. */
    public int getChildCount() {
        return recyclerView != null ? recyclerView.rows.size() : 0;
    }

    /** The adapter position of a row view, -1 if it is none. */
    public int getPosition(View view) {
        return recyclerView != null ? recyclerView.positionOf(view) : -1;
    }
}

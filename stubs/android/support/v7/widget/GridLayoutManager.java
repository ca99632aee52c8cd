// Stand-in for the Android Support Library's GridLayoutManager (not served here): the RecyclerView lays its
// items out in lines of spanCount equal cells (rows for VERTICAL, columns for HORIZONTAL).
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends LinearLayoutManager {
    final int mSpanCount;

    public GridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context);
        if (spanCount < 1) {
            throw new IllegalArgumentException("span count must be at least 1: " + spanCount);
        }
        if (reverseLayout) {
            throw new IllegalArgumentException("reverseLayout is not supported by this stand-in");
        }
        mSpanCount = spanCount;
        setOrientation(orientation);
    }
}

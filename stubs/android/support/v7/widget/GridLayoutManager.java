// Stand-in for the Android Support Library's GridLayoutManager (not served here): the RecyclerView lays its
// items out in lines of spanCount equal cells (rows for VERTICAL, columns for HORIZONTAL); reverseLayout is not kept.
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends LinearLayoutManager {
    final int mSpanCount;

    public GridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context);
        mSpanCount = spanCount;
        setOrientation(orientation);
    }
}

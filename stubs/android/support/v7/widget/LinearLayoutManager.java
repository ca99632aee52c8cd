// Stand-in for the Android Support Library's LinearLayoutManager (not served here): only says whether the
// RecyclerView lays its items out in a row (HORIZONTAL) or a column (VERTICAL, the default).
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    int mOrientation = VERTICAL;

    public LinearLayoutManager(Context context) {
    }

    public void setOrientation(int orientation) {
        if (orientation != mOrientation) {
            mOrientation = orientation;
            if (mRecyclerView != null) {
                mRecyclerView.layoutChanged();
            }
        }
    }
}

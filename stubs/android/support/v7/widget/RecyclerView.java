// Stand-in for the Android Support Library's RecyclerView (not served here): a FrameLayout holding a
// ScrollView (or HorizontalScrollView) with a LinearLayout of the item views, one ViewHolder per item and no
// recycling. The items are created, bound and laid out at once on setAdapter and notifyDataSetChanged, and after
// setLayoutManager on the main thread's next pass (the library waits for its next layout): in a column or a row
// for a LinearLayoutManager, in lines of spanCount equal cells for a GridLayoutManager. With no layout manager
// nothing is shown, as in the library.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends FrameLayout {
    private LayoutManager mLayout;
    private Adapter<?> mAdapter;
    private final List<ViewHolder> mHolders = new ArrayList<>();
    private LinearLayout mContent;
    private boolean mHorizontal;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLayoutManager(LayoutManager layout) {
        if (mLayout != null) {
            mLayout.mRecyclerView = null;
        }
        mLayout = layout;
        if (layout != null) {
            layout.mRecyclerView = this;
        }
        mHolders.clear();
        post(this::refresh);
    }

    public void setAdapter(Adapter<?> adapter) {
        if (mAdapter != null) {
            mAdapter.mRecyclerViews.remove(this);
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.mRecyclerViews.add(this);
        }
        mHolders.clear();
        refresh();
    }

    public void setItemAnimator(ItemAnimator animator) {
        // Items appear and change without animation here.
    }

    // The cells' layout params depend on the layout, so a new layout starts from new item views.
    void layoutChanged() {
        mHolders.clear();
        refresh();
    }

    // Creates the holders still missing, binds every position and lays the item views out again.
    @SuppressWarnings({"rawtypes", "unchecked"})
    void refresh() {
        int spans = 1;
        boolean horizontal = false;
        if (mLayout instanceof LinearLayoutManager) {
            horizontal = ((LinearLayoutManager) mLayout).mOrientation == LinearLayoutManager.HORIZONTAL;
        }
        if (mLayout instanceof GridLayoutManager) {
            spans = ((GridLayoutManager) mLayout).mSpanCount;
        }
        if (mContent == null || horizontal != mHorizontal) {
            removeAllViews();
            FrameLayout scroller = horizontal ? new HorizontalScrollView(getContext()) : new ScrollView(getContext());
            mContent = new LinearLayout(getContext());
            mContent.setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
            scroller.addView(mContent, horizontal
                    ? new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
                    : new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            // Child 0 is this scroller here, where in the library it is the first item.
            // CreationsAndShareTest.cell walks this nesting.
            addView(scroller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            mHorizontal = horizontal;
        }
        mContent.removeAllViews();
        for (ViewHolder holder : mHolders) {
            ViewParent parent = holder.itemView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(holder.itemView);
            }
        }
        Adapter adapter = mAdapter;
        int count = adapter == null || mLayout == null ? 0 : adapter.getItemCount();
        while (mHolders.size() > count) {
            mHolders.remove(mHolders.size() - 1);
        }
        LinearLayout line = null;
        for (int position = 0; position < count; position++) {
            if (position == mHolders.size()) {
                // The view type is always 0 here; the library passes getItemViewType(position).
                mHolders.add(adapter.onCreateViewHolder(this, 0));
            }
            ViewHolder holder = mHolders.get(position);
            adapter.onBindViewHolder(holder, position);
            if (spans == 1) {
                mContent.addView(holder.itemView);
                continue;
            }
            if (position % spans == 0) {
                line = new LinearLayout(getContext());
                line.setOrientation(horizontal ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
                line.setWeightSum(spans);
                mContent.addView(line, horizontal
                        ? new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
                        : new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            line.addView(holder.itemView, cellParams(holder.itemView.getLayoutParams(), horizontal));
        }
    }

    // An equal share of the line along it; the item's own size and margins across it.
    private static LinearLayout.LayoutParams cellParams(ViewGroup.LayoutParams item, boolean horizontal) {
        int across = LayoutParams.WRAP_CONTENT;
        if (item != null) {
            across = horizontal ? item.width : item.height;
        }
        LinearLayout.LayoutParams cell = horizontal
                ? new LinearLayout.LayoutParams(across, 0, 1f)
                : new LinearLayout.LayoutParams(0, across, 1f);
        if (item instanceof MarginLayoutParams) {
            MarginLayoutParams margins = (MarginLayoutParams) item;
            cell.setMargins(margins.leftMargin, margins.topMargin, margins.rightMargin, margins.bottomMargin);
        }
        return cell;
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        private final List<RecyclerView> mRecyclerViews = new ArrayList<>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged() {
            for (RecyclerView recyclerView : new ArrayList<>(mRecyclerViews)) {
                recyclerView.refresh();
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public static class LayoutManager {
        RecyclerView mRecyclerView;
    }

    public static class ItemAnimator {
    }
}

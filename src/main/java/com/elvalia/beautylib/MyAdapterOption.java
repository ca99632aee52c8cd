package com.elvalia.beautylib;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

// The filter list's adapter: each item is the filter's thumbnail on the list colour, the selected
// one covered by the selection drawable. A tap selects the item, then tells selectedIndexChanged
// (where the activity takes the filter index) and onIndexChanged (where it applies the filter).
public class MyAdapterOption extends RecyclerView.Adapter<MyAdapterOption.ViewHolder> {

    private final int[] thumbs;
    private final RecyclerAdapterIndexChangedListener indexChangedListener;
    private SelectedIndexChangedListener selectedIndexChangedListener;
    private final int colorRes;
    private final int selectedDrawableRes;
    // side of an item in half dp: 100 gives 50dp
    private final int size;
    // passed as false by the caller; nothing depends on it
    private final boolean flag;
    private int selectedIndex;

    public interface RecyclerAdapterIndexChangedListener {
        void onIndexChanged(int index);
    }

    public interface SelectedIndexChangedListener {
        void selectedIndexChanged(int index);
    }

    public MyAdapterOption(int[] thumbs, RecyclerAdapterIndexChangedListener indexChangedListener, int colorRes, int selectedDrawableRes, int size, boolean flag) {
        this.thumbs = thumbs;
        this.indexChangedListener = indexChangedListener;
        this.colorRes = colorRes;
        this.selectedDrawableRes = selectedDrawableRes;
        this.size = size;
        this.flag = flag;
    }

    public void setSelectedIndexChangedListener(SelectedIndexChangedListener listener) {
        selectedIndexChangedListener = listener;
    }

    @Override
    @SuppressWarnings("deprecation")
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        float density = parent.getResources().getDisplayMetrics().density;
        int side = Math.round(size / 2f * density);
        int margin = Math.round(3 * density);
        FrameLayout item = new FrameLayout(parent.getContext());
        item.setBackgroundColor(parent.getResources().getColor(colorRes));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(side, side);
        params.setMargins(margin, margin, margin, margin);
        item.setLayoutParams(params);
        ImageView thumb = new ImageView(parent.getContext());
        thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumb.setPadding(margin, margin, margin, margin);
        item.addView(thumb, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        final ViewHolder holder = new ViewHolder(item, thumb);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                select(holder.position);
            }
        });
        return holder;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.position = position;
        holder.thumb.setImageResource(thumbs[position]);
        boolean selected = position == selectedIndex;
        holder.item.setSelected(selected);
        holder.item.setForeground(selected ? holder.item.getResources().getDrawable(selectedDrawableRes) : null);
    }

    @Override
    public int getItemCount() {
        return thumbs == null ? 0 : thumbs.length;
    }

    private void select(int index) {
        selectedIndex = index;
        if (selectedIndexChangedListener != null) {
            selectedIndexChangedListener.selectedIndexChanged(index);
        }
        if (indexChangedListener != null) {
            indexChangedListener.onIndexChanged(index);
        }
        notifyDataSetChanged();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final FrameLayout item;
        final ImageView thumb;
        int position;

        ViewHolder(FrameLayout item, ImageView thumb) {
            super(item);
            this.item = item;
            this.thumb = thumb;
        }
    }
}

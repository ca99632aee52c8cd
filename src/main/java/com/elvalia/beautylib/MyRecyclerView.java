package com.elvalia.beautylib;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

// The colour list's adapter (despite its name): one square swatch per colour, the selected one
// carrying the stroke drawable. A tap selects the swatch, then tells selectedIndexChanged and
// onIndexChanged, in that order.
public class MyRecyclerView extends RecyclerView.Adapter<MyRecyclerView.ViewHolder> {

    private final int[] colors;
    private final RecyclerAdapterIndexChangedListener indexChangedListener;
    private SelectedIndexChangedListener selectedIndexChangedListener;
    // side of a swatch in half dp: 100 gives 50dp, which fits the 56dp list with its margins
    private final int size;
    // passed as false by every caller; nothing depends on it
    private final boolean flag;
    private final int strokeDrawableRes;
    private int selectedIndex;

    public interface RecyclerAdapterIndexChangedListener {
        void onIndexChanged(int index);
    }

    public interface SelectedIndexChangedListener {
        void selectedIndexChanged(int index);
    }

    public MyRecyclerView(int[] colors, RecyclerAdapterIndexChangedListener indexChangedListener, int size, boolean flag, int strokeDrawableRes) {
        this.colors = colors;
        this.indexChangedListener = indexChangedListener;
        this.size = size;
        this.flag = flag;
        this.strokeDrawableRes = strokeDrawableRes;
    }

    public void setSelectedIndexChangedListener(SelectedIndexChangedListener listener) {
        selectedIndexChangedListener = listener;
    }

    // Marks the swatch without telling the listeners
    public void setSelectedIndex(int index) {
        selectedIndex = index;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        float density = parent.getResources().getDisplayMetrics().density;
        int side = Math.round(size / 2f * density);
        int margin = Math.round(3 * density);
        ImageView swatch = new ImageView(parent.getContext());
        swatch.setScaleType(ImageView.ScaleType.FIT_XY);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(side, side);
        params.setMargins(margin, margin, margin, margin);
        swatch.setLayoutParams(params);
        final ViewHolder holder = new ViewHolder(swatch);
        swatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                select(holder.position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.position = position;
        holder.swatch.setBackgroundColor(colors[position]);
        boolean selected = position == selectedIndex;
        holder.swatch.setSelected(selected);
        if (selected) {
            holder.swatch.setImageResource(strokeDrawableRes);
        } else {
            holder.swatch.setImageDrawable(null);
        }
    }

    @Override
    public int getItemCount() {
        return colors == null ? 0 : colors.length;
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
        final ImageView swatch;
        int position;

        ViewHolder(ImageView swatch) {
            super(swatch);
            this.swatch = swatch;
        }
    }
}

package makeup.facebeauty.camera.photo.filters.adpt;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;

import makeup.facebeauty.camera.photo.filters.R;
import makeup.facebeauty.camera.photo.filters.mainAct.MyCreationPhotosActivity;
import makeup.facebeauty.camera.photo.filters.mainAct.SharePhotosActivity;

// The saved photos; a long-press starts selection, in which a tap toggles an item (false in isClicked = selected)
public class NewCreationAdapter extends RecyclerView.Adapter<NewCreationAdapter.Holder> {

    public boolean VIEW_MODE;
    private final Activity activity;
    private final ArrayList<String> images;
    private final HashMap<Integer, Boolean> isClicked;

    public NewCreationAdapter(Activity activity, ArrayList<String> images, boolean viewMode, HashMap<Integer, Boolean> isClicked) {
        this.activity = activity;
        this.images = images;
        this.VIEW_MODE = viewMode;
        this.isClicked = isClicked;
    }

    static class Holder extends RecyclerView.ViewHolder {
        ImageView image;
        View selected;

        Holder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.ivCreation);
            selected = itemView.findViewById(R.id.vSelected);
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(activity).inflate(R.layout.item_creation, parent, false));
    }

    @Override
    public void onBindViewHolder(final Holder holder, final int position) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 4;
        holder.image.setImageBitmap(BitmapFactory.decodeFile(images.get(position), options));
        holder.selected.setVisibility(isClicked.get(position) ? View.GONE : View.VISIBLE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (VIEW_MODE) {
                    Intent intent = new Intent(activity, SharePhotosActivity.class);
                    intent.putExtra("StringPath", images.get(position));
                    activity.startActivity(intent);
                } else {
                    isClicked.put(position, !isClicked.get(position));
                    notifyDataSetChanged();
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (VIEW_MODE) {
                    VIEW_MODE = false;
                    ((MyCreationPhotosActivity) activity).mIvClose.setVisibility(View.VISIBLE);
                    ((MyCreationPhotosActivity) activity).mFabDelete.show();
                }
                isClicked.put(position, false);
                notifyDataSetChanged();
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return images.size();
    }
}

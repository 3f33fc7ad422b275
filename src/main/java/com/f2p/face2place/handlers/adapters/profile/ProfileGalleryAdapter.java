/*
 * Shows a list of photo URLs, each loaded into an image with Glide. Tapping any photo wraps every
 * URL in a GetGalleryListResult and opens GalleryListView at the tapped position through the
 * parent fragment's navigation_controller. setItems and clearItems replace or empty the adapter's
 * own list and redraw every row. There is a single view type, and parent must be assigned before
 * the first tap.
 */
package com.f2p.face2place.handlers.adapters.profile;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.f2p.face2place.R;
import com.f2p.face2place.classes.UniversalFragment;
import com.f2p.face2place.classes.gallery_list.GalleryListView;
import com.f2p.face2place.classes.gallery_list.GetGalleryListResult;

import java.util.ArrayList;
import java.util.List;

public class ProfileGalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public UniversalFragment parent;

    class ItemViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;
        ItemViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image);
        }

        void bind(final String src, Integer index) {
            Glide.with(itemView).load(src).into(imageView);
            // The gallery list is rebuilt from photosList at tap time rather than at bind time, so
            // it holds the items current when tapped. For example, tapping the third of five
            // photos opens the viewer on index 2 with all five entries.
            imageView.setOnClickListener(view -> {
                ArrayList<GetGalleryListResult> images_list = new ArrayList<>();
                if (photosList.size() > 0) {
                    for (int i = 0; i < photosList.size(); i++) {
                        images_list.add(new GetGalleryListResult(photosList.get(i)));
                    }
                }
                // If the list is empty when tapped, the click does nothing instead of opening an
                // empty viewer.
                if (images_list.isEmpty()) return;
                GalleryListView.show(parent.navigation_controller, images_list, index);
            });
        }
    }

    private static final int TYPE_ITEM = 0;

    private List<String> photosList = new ArrayList<>();

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_gallery_view, parent, false);
            return new ItemViewHolder(view);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemViewHolder) {
            ((ItemViewHolder) holder).bind(photosList.get(position), position);
        }
    }

    @Override
    public int getItemCount() {
        return photosList.size();
    }

    /**
     * The items are copied into the adapter's own list, so later changes the caller makes to
     * itemsList are not shown until setItems is called again. addAll throws if itemsList is null.
     */
    public void setItems(List<String> itemsList) {
        photosList.clear();
        photosList.addAll(itemsList);
        notifyDataSetChanged();
    }

    public void clearItems() {
        photosList.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
       return TYPE_ITEM;
    }

}

/*
 * Shows an event's gallery as a grid of square thumbnails, each sized to about a third of the
 * screen width, and opens a viewer when one is tapped. setItems copies the gallery entries in and
 * redraws, and each bound row captures its position for the click. The "gallery_part2" debug
 * option picks the viewer. When it is set, a tap puts de-duplicated check-in ids into
 * GalleryHandler's static fields and starts ActivityGalleryController. Otherwise it builds a file
 * list and shows GalleryListView at the tapped position. The public parent field must be set
 * before any row is created, because view sizing reads its navigation_controller.
 */
package com.f2p.face2place.handlers.adapters.event;

import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.f2p.face2place.R;
import com.f2p.face2place.classes.Components;
import com.f2p.face2place.classes.UniversalFragment;
import com.f2p.face2place.classes.gallery_list.GalleryListView;
import com.f2p.face2place.classes.gallery_list.GetGalleryListResult;
import com.f2p.face2place.controllers.gallery.ActivityGalleryController;
import com.f2p.face2place.controllers.gallery.GalleryHandler;
import com.f2p.face2place.handlers.jsonformats.GetEvent;
import com.f2p.face2place.managers.debug.DebugOptionsManager;

import java.util.ArrayList;

public class EventGalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_ITEM = 0;  //declaring view type is normal data item
    public UniversalFragment parent;
    private ArrayList<GetEvent.GetEventResultGallery> galleryList = new ArrayList<>();  //dataSource of list

    //creating ViewHolder for normal item View

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder viewHolder = null;
        if (viewType == TYPE_ITEM) {

            DisplayMetrics displayMetrics = new DisplayMetrics();

            // Reads the full display size through navigation_controller's window manager, not from
            // the RecyclerView, so the cell size follows the screen width.
            this.parent.navigation_controller.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            final View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.place_gallery_view, parent, false);
            ViewGroup.LayoutParams params = view.getLayoutParams();
            // Changes the height and width to the specified *pixels*

            params.width = (int) ((displayMetrics.widthPixels / 3) - (5 * Components.getDensity(this.parent.navigation_controller)));
            params.height = (int) ((displayMetrics.widthPixels / 3) - (5 * Components.getDensity(this.parent.navigation_controller)));
            view.setLayoutParams(params);

            viewHolder = new ItemViewHolder(view);
        }
        return viewHolder;
    }

    //According to viewType, onBinding ViewHolder

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof ItemViewHolder) {
            ItemViewHolder ivh = (ItemViewHolder) holder;
            ivh.bind(galleryList.get(position), position);
        }

    }

    @Override
    public int getItemCount() {
        return galleryList.size();
    }

    public void setItems(ArrayList<GetEvent.GetEventResultGallery> posterList) {
        galleryList.clear();
        galleryList.addAll(posterList);
        notifyDataSetChanged();
    }

    public void clearItems() {
        galleryList.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_ITEM;
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {

        private ImageView imageView;

        ItemViewHolder(View view) {
            super(view);
            imageView = view.findViewById(R.id.image);
        }

        void bind(GetEvent.GetEventResultGallery galleryResult, int position) {
            Glide.with(itemView)
                    .load(galleryResult.getThumbnail())
                    .into(imageView);

            imageView.setOnClickListener(v -> {

                if (DebugOptionsManager.contains("gallery_part2")) {

                    ArrayList<String> arrayList = new ArrayList<>();

                    for (GetEvent.GetEventResultGallery galleryResult1 : galleryList) {

                        // Keeps each check-in id once, in order of first appearance. For items
                        // with check-in ids a, a, b the list becomes a, b.
                        if (!arrayList.contains(galleryResult1.getChId())) {

                            arrayList.add(galleryResult1.getChId());
                        }

                    }

                    GalleryHandler.array_checkins = arrayList;
                    GalleryHandler.att_id = galleryResult.getId();
                    // Points at the tapped item's check-in in the de-duplicated list, so in the a,
                    // a, b example a tap on the third item gives 1. The static fields are all
                    // assigned before the activity is started.
                    GalleryHandler.start_index = arrayList.indexOf(galleryResult.getChId());

                    parent.navigation_controller.startActivity(new Intent(parent.navigation_controller, ActivityGalleryController.class));

                } else {
                    ArrayList<GetGalleryListResult> file_items = new ArrayList<>();
                    // Wraps the file of every gallery entry, not only the tapped one, in adapter
                    // order, so that position indexes the same item in file_items.
                    for (int i = 0; i < galleryList.size(); i++) {

                        file_items.add(new GetGalleryListResult(galleryList.get(i).getFile()));
                    }

                    GalleryListView.show(parent.navigation_controller, file_items, position);
                }

            });
        }

    }

}

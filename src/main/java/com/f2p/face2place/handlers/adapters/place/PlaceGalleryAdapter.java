/*
 * Shows a place's photos as a grid of square thumbnails sized to a third of the screen width, and
 * opens a full-screen gallery when one is tapped. Which gallery opens depends on the
 * "gallery_part2" debug option. With that option, distinct check-in ids and a start position are
 * handed over through static fields of GalleryHandler before ActivityGalleryController starts.
 * Without it, the files are passed to GalleryListView along with the tapped index. The parent
 * fragment must be set before the first holder is created, because cell sizing already reads its
 * navigation_controller.
 */
package com.f2p.face2place.handlers.adapters.place;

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
import com.f2p.face2place.handlers.jsonformats.GetPlace;
import com.f2p.face2place.managers.debug.DebugOptionsManager;

import java.util.ArrayList;

public class PlaceGalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_ITEM = 0;

    private ArrayList<GetPlace.GetPlaceInfoGallery> galleryList = new ArrayList<GetPlace.GetPlaceInfoGallery>();

    /**
     * Needed both when sizing cells in onCreateViewHolder and when launching a gallery on tap.
     */
    public UniversalFragment parent;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        if (viewType == TYPE_ITEM) {

            DisplayMetrics displayMetrics = new DisplayMetrics();
            // The window's display metrics give the full screen width in pixels, which is the
            // basis for the cell size below.
            this.parent.navigation_controller.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.place_gallery_view, parent, false);

            // Square cell: a third of the screen width minus a small margin
            ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
            // widthPixels / 3 is integer division before the margin is subtracted. For example, a
            // 1080 px screen at density 3 gives 360 - 15 = 345 px, and the cast then truncates any
            // fraction.
            layoutParams.width = (int)((displayMetrics.widthPixels / 3) - (Components.getDensity(this.parent.navigation_controller) * 5f));
            layoutParams.height = (int)((displayMetrics.widthPixels / 3) - (Components.getDensity(this.parent.navigation_controller) * 5f));
            v.setLayoutParams(layoutParams);

            return new ItemViewHolder(v);

        }

        return null;

    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // Guards the cast, so a holder of any other type is left unbound instead of throwing.
        if (holder instanceof ItemViewHolder) {

            ItemViewHolder holder1 = (ItemViewHolder) holder;
            holder1.bind(this.galleryList.get(position), position);

        }

    }

    @Override
    public int getItemCount() {
        return this.galleryList.size();
    }

    public void setItems(ArrayList<GetPlace.GetPlaceInfoGallery> items) {

        this.galleryList.clear();
        this.galleryList.addAll(items);
        notifyDataSetChanged();

    }

    public void clearItems()
    {

        this.galleryList.clear();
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

            this.imageView = (ImageView)view.findViewById(R.id.image);

        }

        void bind(GetPlace.GetPlaceInfoGallery item, int index) {

            Glide.with(this.itemView).load(item.getThumbnail()).into(this.imageView);

            this.imageView.setOnClickListener((View _v) -> {

                if (DebugOptionsManager.contains("gallery_part2")) {

                    // Collects each distinct check-in id once, in the order it first appears. For
                    // example, photos with ids a, a, b, a give [a, b].
                    ArrayList<String> array_checkins = new ArrayList<String>();
                    for (GetPlace.GetPlaceInfoGallery image : PlaceGalleryAdapter.this.galleryList) {

                        if (!array_checkins.contains(image.getChId())) {

                            array_checkins.add(image.getChId());

                        }

                    }
                    GalleryHandler.array_checkins = array_checkins;
                    GalleryHandler.att_id = item.getId();
                    // The tapped photo's check-in id is looked up in that de-duplicated list. For
                    // example, tapping the third photo (id b) in the list above gives start_index
                    // 1, not the adapter position 2.
                    GalleryHandler.start_index = array_checkins.indexOf(item.getChId());

                    PlaceGalleryAdapter.this.parent.navigation_controller.startActivity(new Intent(PlaceGalleryAdapter.this.parent.navigation_controller, ActivityGalleryController.class));

                } else {

                    // Wraps every photo's file in a GetGalleryListResult, keeping adapter order,
                    // so the index captured at bind time points to the tapped photo in the new
                    // list.
                    ArrayList<GetGalleryListResult> galleryList = new ArrayList<GetGalleryListResult>();
                    for (int i = 0; i < PlaceGalleryAdapter.this.galleryList.size(); i++) {

                        galleryList.add(new GetGalleryListResult(PlaceGalleryAdapter.this.galleryList.get(i).getFile()));

                    }

                    GalleryListView.show(PlaceGalleryAdapter.this.parent.navigation_controller, galleryList, index);

                }

            });

        }

    }

}

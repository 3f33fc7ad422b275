/*
 * Shows rated places as rows followed by exactly one footer row that carries the empty-list
 * message. setItems stores two lists: the place records and a list of indexes into them. Each row
 * reads its index from places_list and binds the record at that index, so the indexes decide which
 * places appear and in what order. The row count, the footer position and the empty check all
 * follow places_list, not places_response. Taps on a row open the place screen, and taps on the
 * map thumbnail open the map, both through the shared navigation controller.
 */
package com.f2p.face2place.handlers.adapters.rating;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.f2p.face2place.R;
import com.f2p.face2place.classes.DelegateControllers;
import com.f2p.face2place.handlers.jsonformats.GetAdvicesList;
import com.f2p.face2place.managers.PlaceInfoManager;
import com.f2p.face2place.managers.map.MapObjectLocationManager;

import java.util.ArrayList;
import java.util.List;

public class RatingPlacesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_FOOTER = 0, TYPE_ITEM = 1;

    private List<GetAdvicesList.GetAdvicesListPlaces> places_response = new ArrayList<>();

    /**
     * Indexes into places_response, each of which must be in its range. For example, 5 records
     * with places_list [4, 0] show two rows: record 4, then record 0.
     */
    private List<Integer> places_list = new ArrayList<>();

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rating_view, parent, false);
            return new ItemViewHolder(view);
        } else if (viewType == TYPE_FOOTER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.footer_view, parent, false);
            return new FooterViewHolder(view);
        }
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        // With two entries in places_list, positions 0 and 1 are places and position 2 is the
        // footer.
        if (position == places_list.size()) {
            return TYPE_FOOTER;
        }
        return TYPE_ITEM;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemViewHolder) {
            ItemViewHolder item_holder = (ItemViewHolder) holder;
            item_holder.bind(places_list.get(position));
        }
        if (holder instanceof FooterViewHolder) {
            FooterViewHolder footer_holder = (FooterViewHolder) holder;
            footer_holder.footerText.setText("В текущем местоположении места не обнаружены");
            // The message is hidden as soon as any index is listed; records in places_response
            // that no index points to don't count.
            if (places_list.size() == 0) {
                footer_holder.footerText.setVisibility(View.VISIBLE);
            } else {
                footer_holder.footerText.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return places_list.size() + 1;
    }

    /**
     * Both lists are replaced together before the single notify, so bind never pairs new indexes
     * with old records.
     */
    public void setItems(List<GetAdvicesList.GetAdvicesListPlaces> places, List<Integer> places_get_list) {
        places_response.clear();
        places_response.addAll(places);

        places_list.clear();
        places_list.addAll(places_get_list);

        notifyDataSetChanged();
    }

    public void clearItems() {
        places_response.clear();
        places_list.clear();
        notifyDataSetChanged();
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout layout;
        private ImageView avatar;
        private TextView name;
        private TextView text;
        private ImageView map;
        private TextView distance;

        ItemViewHolder(View itemView) {
            super(itemView);

            layout = itemView.findViewById(R.id.layout);
            avatar = itemView.findViewById(R.id.avatar);
            name = itemView.findViewById(R.id.name);
            text = itemView.findViewById(R.id.text);
            map = itemView.findViewById(R.id.map);
            distance = itemView.findViewById(R.id.distance);
        }

        /**
         * data is a record index taken from places_list, not the row position; every field below
         * is read from places_response.get(data).
         */
        void bind(Integer data) {
            Glide.with(itemView).load(places_response.get(data).getImage()).into(avatar);

            name.setText(places_response.get(data).getName());
            // Appends " FaceStat" to the value of getFacestat; a value of 87 gives "87 FaceStat".
            text.setText(String.format("%s FaceStat", places_response.get(data).getFacestat()));

            Glide.with(itemView).load(places_response.get(data).getMapHolder()).into(map);
            distance.setText(places_response.get(data).getDistance());

            // Both listeners look up the record only when tapped, so they use whatever record sits
            // at that index in places_response at that moment.
            layout.setOnClickListener(v -> PlaceInfoManager.open(DelegateControllers.mainFragment.navigation_controller, places_response.get(data).getId()));

            map.setOnClickListener(v -> MapObjectLocationManager.open(DelegateControllers.mainFragment.navigation_controller, places_response.get(data).getMap().getLocation().getLatitude(), places_response.get(data).getMap().getLocation().getLongitude(), places_response.get(data).getMap().getPointIcon()));
        }
    }

    class FooterViewHolder extends RecyclerView.ViewHolder {

        TextView footerText;

        FooterViewHolder(View footerView) {
            super(footerView);
            footerText = footerView.findViewById(R.id.footer_text);
        }
    }

}

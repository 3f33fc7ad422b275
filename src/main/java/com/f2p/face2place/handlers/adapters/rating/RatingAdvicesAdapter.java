/*
 * Shows a scrolling list of advice cards followed by exactly one footer row. setItems or
 * clearItems replaces the backing list and triggers a full rebind. getItemCount reports one row
 * more than the list holds, and getItemViewType marks that extra last row as the footer;
 * onCreateViewHolder and onBindViewHolder then choose the holder and the binding by that type.
 * Each item card inflates five alternative sub-layouts, and ItemViewHolder.bind shows one of them
 * according to the card type string. Taps on a card lead to the place screen, the map or the
 * advice screen through the shared navigation controller.
 */
package com.f2p.face2place.handlers.adapters.rating;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.f2p.face2place.R;
import com.f2p.face2place.classes.DelegateControllers;
import com.f2p.face2place.managers.AdviceManager;
import com.f2p.face2place.managers.PlaceInfoManager;
import com.f2p.face2place.managers.map.MapObjectLocationManager;

import java.util.ArrayList;
import java.util.List;

public class RatingAdvicesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType and compared in onCreateViewHolder, so the two
     * values must stay different for the footer to get its own layout.
     */
    private static final int TYPE_FOOTER = 0, TYPE_ITEM = 1;

    /**
     * Adapter-owned list; setItems copies the elements into it, so later changes to the caller's
     * list are not seen until setItems is called again.
     */
    private List<AdviceManager.PlaceAdvicesStruct> advices_list = new ArrayList<>();

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type other than these two codes falls through to null, but getItemViewType only
        // ever produces these two.
        if (viewType == TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rating_offers_view, parent, false);
            return new ItemViewHolder(view);
        } else if (viewType == TYPE_FOOTER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.footer_view, parent, false);
            return new FooterViewHolder(view);
        }
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        // The footer sits one past the last advice. With 3 advices, positions 0 to 2 are items and
        // position 3 is the footer; with no advices, position 0 is the footer.
        if (position == advices_list.size()) {
            return TYPE_FOOTER;
        }
        return TYPE_ITEM;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatching on the holder class means the footer position, which equals the list size,
        // never reaches advices_list.get, where it would be out of range.
        if (holder instanceof ItemViewHolder) {
            ItemViewHolder item_holder = (ItemViewHolder) holder;
            item_holder.bind(advices_list.get(position));
        }
        if (holder instanceof FooterViewHolder) {
            FooterViewHolder footer_holder = (FooterViewHolder) holder;

            // The empty-list message is shown only when there are no advices. Otherwise it is
            // INVISIBLE, which hides the text but still keeps the footer's space, unlike GONE.
            footer_holder.footerText.setText("В текущем местоположении акции не обнаружены");
            if (advices_list.size() == 0) {
                footer_holder.footerText.setVisibility(View.VISIBLE);
            } else {
                footer_holder.footerText.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        // The extra row is the footer, so the list always has at least one row, even with no
        // advices.
        return advices_list.size() + 1;
    }

    /**
     * Replaces the whole contents and rebinds every visible row; notifyDataSetChanged gives no
     * per-item change animations.
     */
    public void setItems(List<AdviceManager.PlaceAdvicesStruct> advices) {
        advices_list.clear();
        advices_list.addAll(advices);
        notifyDataSetChanged();
    }

    /**
     * Leaves only the footer row, which then shows the empty-list message.
     */
    public void clearItems() {
        advices_list.clear();
        notifyDataSetChanged();
    }

    /**
     * Holder for one advice card. The inflated layout contains all five card variants, and their
     * views are looked up once here so that bind can only toggle and fill them.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout layout;

        private RelativeLayout place_layout;
        private ImageView place_avatar;
        private TextView place_name;
        private LinearLayout place_icons;

        private RelativeLayout top_layout;
        private ImageView top_avatar;
        private TextView top_name;
        private TextView top_price;

        private RelativeLayout middle_layout;
        private ImageView middle_avatar;
        private TextView middle_name;
        private TextView middle_price;

        private RelativeLayout bottom_layout;
        private ImageView bottom_avatar;
        private TextView bottom_name;
        private TextView bottom_price;

        private RelativeLayout single_layout;
        private ImageView single_avatar;
        private TextView single_name;
        private TextView single_price;

        ItemViewHolder(View itemView) {
            super(itemView);

            layout = itemView.findViewById(R.id.layout);

            place_layout = itemView.findViewById(R.id.place_layout);
            place_avatar = itemView.findViewById(R.id.place_avatar);
            place_name = itemView.findViewById(R.id.place_name);
            place_icons = itemView.findViewById(R.id.place_icons);

            top_layout = itemView.findViewById(R.id.top_layout);
            top_avatar = itemView.findViewById(R.id.top_avatar);
            top_name = itemView.findViewById(R.id.top_name);
            top_price = itemView.findViewById(R.id.top_price);

            middle_layout = itemView.findViewById(R.id.middle_layout);
            middle_avatar = itemView.findViewById(R.id.middle_avatar);
            middle_name = itemView.findViewById(R.id.middle_name);
            middle_price = itemView.findViewById(R.id.middle_price);

            bottom_layout = itemView.findViewById(R.id.bottom_layout);
            bottom_avatar = itemView.findViewById(R.id.bottom_avatar);
            bottom_name = itemView.findViewById(R.id.bottom_name);
            bottom_price = itemView.findViewById(R.id.bottom_price);

            single_layout = itemView.findViewById(R.id.single_layout);
            single_avatar = itemView.findViewById(R.id.single_avatar);
            single_name = itemView.findViewById(R.id.single_name);
            single_price = itemView.findViewById(R.id.single_price);
        }

        void bind(AdviceManager.PlaceAdvicesStruct offer) {
            // Holders are recycled across positions, so every variant is hidden first. Without
            // this, a card bound earlier as "top" could stay visible after being rebound as
            // "single".
            place_layout.setVisibility(View.GONE);
            top_layout.setVisibility(View.GONE);
            middle_layout.setVisibility(View.GONE);
            bottom_layout.setVisibility(View.GONE);
            single_layout.setVisibility(View.GONE);

            // A card type matching none of the cases leaves all five variants hidden, so the row
            // shows nothing.
            switch (offer.getCardType()) {
                case "place":
                    place_layout.setVisibility(View.VISIBLE);
                    Glide.with(itemView).load(offer.getImage()).into(place_avatar);
                    place_name.setText(offer.getTitle());
                    place_name.setOnClickListener(v -> PlaceInfoManager.open(DelegateControllers.mainFragment.navigation_controller, offer.getId()));
                    place_avatar.setOnClickListener(v -> PlaceInfoManager.open(DelegateControllers.mainFragment.navigation_controller, offer.getId()));

                    // The icon row is built in code, so children added by an earlier binding of
                    // this recycled holder are removed first. Otherwise a new map icon and
                    // distance label would pile up on every rebind.
                    place_icons.removeAllViews();

                    ImageView place_icon = new ImageView(itemView.getContext());
                    place_icon.setBackgroundResource(R.drawable.icon_l_test);
                    place_icon.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    // Opens the map at the advice's latitude and longitude with its point icon;
                    // the lambda reads offer.getMap() only when tapped.
                    place_icon.setOnClickListener(v -> MapObjectLocationManager.open(DelegateControllers.mainFragment.navigation_controller, offer.getMap().getLocation().getLatitude(), offer.getMap().getLocation().getLongitude(), offer.getMap().getPointIcon()));
                    place_icons.addView(place_icon);

                    TextView place_distance = new TextView(itemView.getContext());
                    place_distance.setText(offer.getDistance());
                    place_distance.setTextColor(Color.WHITE);
                    place_distance.setTextSize(13);
                    LinearLayout.LayoutParams distance_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // setMargins takes pixels, so this is a 4 px gap between the map icon and the
                    // distance text, while setTextSize(13) above is in sp.
                    distance_params.setMargins(4, 0, 0, 0);
                    place_distance.setLayoutParams(distance_params);
                    place_distance.setOnClickListener(v -> MapObjectLocationManager.open(DelegateControllers.mainFragment.navigation_controller, offer.getMap().getLocation().getLatitude(), offer.getMap().getLocation().getLongitude(), offer.getMap().getPointIcon()));
                    place_icons.addView(place_distance);

                    break;
                case "top":
                    top_layout.setVisibility(View.VISIBLE);
                    // The four remaining variants follow one pattern: the whole sub-layout opens
                    // the advice screen by id, and getText fills the price field.
                    top_layout.setOnClickListener(v -> AdviceManager.open(DelegateControllers.mainFragment.navigation_controller, offer.getId()));
                    Glide.with(itemView).load(offer.getImage()).into(top_avatar);
                    top_name.setText(offer.getTitle());
                    top_price.setText(offer.getText());
                    break;
                case "middle":
                    middle_layout.setVisibility(View.VISIBLE);
                    middle_layout.setOnClickListener(v -> AdviceManager.open(DelegateControllers.mainFragment.navigation_controller, offer.getId()));
                    Glide.with(itemView).load(offer.getImage()).into(middle_avatar);
                    middle_name.setText(offer.getTitle());
                    middle_price.setText(offer.getText());
                    break;
                case "bottom":
                    bottom_layout.setVisibility(View.VISIBLE);
                    bottom_layout.setOnClickListener(v -> AdviceManager.open(DelegateControllers.mainFragment.navigation_controller, offer.getId()));
                    Glide.with(itemView).load(offer.getImage()).into(bottom_avatar);
                    bottom_name.setText(offer.getTitle());
                    bottom_price.setText(offer.getText());
                    break;
                case "single":
                    single_layout.setVisibility(View.VISIBLE);
                    single_layout.setOnClickListener(v -> AdviceManager.open(DelegateControllers.mainFragment.navigation_controller, offer.getId()));
                    Glide.with(itemView).load(offer.getImage()).into(single_avatar);
                    single_name.setText(offer.getTitle());
                    single_price.setText(offer.getText());
                    break;
            }

        }
    }

    /**
     * Footer holder; onBindViewHolder sets footerText's message and visibility directly.
     */
    class FooterViewHolder extends RecyclerView.ViewHolder {

        TextView footerText;

        FooterViewHolder(View footerView) {
            super(footerView);
            footerText = footerView.findViewById(R.id.footer_text);
        }
    }

}

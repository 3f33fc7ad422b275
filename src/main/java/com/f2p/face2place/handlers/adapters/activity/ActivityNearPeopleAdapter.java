/*
 * Displays nearby users in a RecyclerView as tiles sized from a third of the parent fragment's
 * width. setItems stores that fragment, and every holder's constructor and bind read its width and
 * navigation controller, so it must be set before rows are created. Each tile shows an avatar, a
 * name, an optional age, a status colour and a badge, and shrinks the name's maximum width to
 * leave room for whichever of these appear. Tapping the tile opens the user's profile. Tapping the
 * badge shows its tip as a tooltip or opens its map location.
 */
package com.f2p.face2place.handlers.adapters.activity;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.f2p.face2place.R;
import com.f2p.face2place.classes.Components;
import com.f2p.face2place.controllers.activity.ActivityNearPeopleFragment;
import com.f2p.face2place.handlers.jsonformats.GetNear;
import com.f2p.face2place.managers.map.MapObjectLocationManager;
import com.f2p.face2place.managers.profile.UserProfileManager;
import com.skydoves.balloon.ArrowOrientation;
import com.vanniktech.emoji.EmojiTextView;

import java.util.ArrayList;
import java.util.List;

public class ActivityNearPeopleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Only one row type is used.
     */
    private static final int TYPE_ITEM = 0;

    private List<GetNear.GetNearUsers> usersList = new ArrayList<>();

    /**
     * Assigned in setItems; read in the holder constructor and in bind, so it must be non-null
     * before the first holder is created.
     */
    private ActivityNearPeopleFragment parent;

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.near_people_view, parent, false);

        return new ItemViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_ITEM;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemViewHolder) {
            ((ItemViewHolder) holder).bind(usersList.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return usersList.size();
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {

        private ImageView avatar;
        private EmojiTextView name, age, bage_text;
        private CardView status, bage;
        private RelativeLayout layout;
        private CardView avatar_card;

        ItemViewHolder(View itemView) {
            super(itemView);

            layout = itemView.findViewById(R.id.layout);

            avatar = itemView.findViewById(R.id.avatar);
            avatar_card = itemView.findViewById(R.id.avatar_card);

            status = itemView.findViewById(R.id.status);

            name = itemView.findViewById(R.id.name);
            age = itemView.findViewById(R.id.age);

            bage = itemView.findViewById(R.id.bage);
            bage_text = itemView.findViewById(R.id.bage_text);

            ViewGroup.LayoutParams layoutParams = layout.getLayoutParams();
            // Example with width 1080 and density 3: tile width is 360 - 33 = 327 px and height is
            // 360 + 36 = 396 px.
            layoutParams.width = (int) ((parent.width/3) - (Components.getDensity(parent.navigation_controller)*11));
            layoutParams.height = (int) ((parent.width/3) + (Components.getDensity(parent.navigation_controller)*12));
            layout.setLayoutParams(layoutParams);

            // The radius is half the tile width and the height equals that width; for 327 px the
            // radius is 163.5.
            avatar_card.setRadius((int) ((parent.width/3) - (Components.getDensity(parent.navigation_controller)*11)) / 2.0F);
            ViewGroup.LayoutParams avatar_layoutParams = avatar_card.getLayoutParams();
            avatar_layoutParams.height = (int) ((parent.width/3) - (Components.getDensity(parent.navigation_controller)*11));
            avatar_card.setLayoutParams(avatar_layoutParams);

            // The cast happens before /100, so the percentage uses integer division: 327 / 100 is
            // 3, giving the name 183 px and the age 96 px.
            name.setMaxWidth(((int) ((parent.width/3) - (Components.getDensity(parent.navigation_controller)*11)) / 100 * 61));
            age.setMaxWidth(((int) ((parent.width/3) - (Components.getDensity(parent.navigation_controller)*11)) / 100 * 32));

        }

        void bind(GetNear.GetNearUsers _item) {

            Glide.with(itemView)
                    .load(_item.getAvatar())
                    .into(avatar);

            name.setText(_item.getName());

            if (_item.getAge() != null) {
                // An age of 25 shows as ", 25" so it reads after the name; GONE otherwise, freeing
                // its space.
                age.setText(String.format(", %d", _item.getAge()));
                age.setVisibility(View.VISIBLE);
            } else {
                age.setVisibility(View.GONE);
            }

            if (_item.getStatus() != null) {
                // The status string must be a colour accepted by Color.parseColor, such as
                // "#RRGGBB"; otherwise parseColor throws IllegalArgumentException.
                status.setCardBackgroundColor(Color.parseColor(_item.getStatus()));
                status.setVisibility(View.VISIBLE);
            } else {
                status.setVisibility(View.GONE);
            }

            // Adjust name view size

            if (_item.getAge() != null && _item.getStatus() != null) {
                // Reset on every bind because holders are recycled; the share is 61, 71, 93 or 100
                // percent depending on which of age and status are shown, e.g. 183, 213, 279 or
                // 327 px for a 327 px tile.
                name.setMaxWidth(((int) ((parent.width/3) - (Components.getDensity(parent.navigation_controller)*11)) / 100 * 61));
            } else if (_item.getAge() != null && _item.getStatus() == null) {
                name.setMaxWidth(((int) ((parent.width/3) - (Components.getDensity(parent.navigation_controller)*11)) / 100 * 71));
            } else if (_item.getAge() == null && _item.getStatus() != null) {
                name.setMaxWidth(((int) ((parent.width/3) - (Components.getDensity(parent.navigation_controller)*11)) / 100 * 93));
            } else if (_item.getAge() == null && _item.getStatus() == null) {
                name.setMaxWidth((int) ((parent.width/3) - (Components.getDensity(parent.navigation_controller)*11)));
            }

            // Bage

            if (_item.getBage() != null) {
                // The badge appears only when both the badge and its text are non-null.
                if (_item.getBage().getText() != null) {
                    bage_text.setText(_item.getBage().getText());
                    bage.setVisibility(View.VISIBLE);
                } else {
                    bage.setVisibility(View.GONE);
                }
            } else {
                bage.setVisibility(View.GONE);
            }

            // A new listener is set on each bind so it captures the current item, not the one a
            // recycled holder last showed.
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserProfileManager.open(parent.navigation_controller, _item.getId());
                }
            });

            bage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A tip takes priority; otherwise the map opens only when location, point
                    // icon, latitude and longitude are all non-null, and nothing happens if any is
                    // missing.
                    if (_item.getBage().getTip() != null) {
                        Components.tooltip(_item.getBage().getTip(), v, ArrowOrientation.BOTTOM);
                    } else {
                        if (_item.getBage().getLocation() != null) {
                            if (_item.getBage().getLocation().getPointIcon() != null) {
                                if (_item.getBage().getLocation().getLatitude() != null && _item.getBage().getLocation().getLongitude() != null) {
                                    MapObjectLocationManager.open(parent.navigation_controller, _item.getBage().getLocation().getLatitude(), _item.getBage().getLocation().getLongitude(), _item.getBage().getLocation().getPointIcon());
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    public void setItems(List<GetNear.GetNearUsers> _items, ActivityNearPeopleFragment _parent) {
        // The fragment is stored before notifyDataSetChanged so holders created during the refresh
        // can read its width.
        parent = _parent;

        usersList.clear();
        usersList.addAll(_items);

        notifyDataSetChanged();
    }

    /**
     * parent stays set, so holders created later still have their sizing source.
     */
    public void clearItems() {
        usersList.clear();
        notifyDataSetChanged();
    }
}

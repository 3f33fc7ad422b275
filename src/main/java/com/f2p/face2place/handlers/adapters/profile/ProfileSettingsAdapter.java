/*
 * Shows a list of profile settings entries, each with an icon and a text, and routes a tap either
 * to a settings sub-screen or to the socket connection. setItems replaces the backing list and
 * redraws every row. bind loads the icon, dims entries that carry a status, and installs the click
 * handler. The public parent field must be assigned before a row whose action names a sub-screen
 * is tapped, because those taps push onto parent's navigation_controller. Every row uses the same
 * view type and the place_manager_view layout.
 */
package com.f2p.face2place.handlers.adapters.profile;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.f2p.face2place.R;
import com.f2p.face2place.classes.SocketConnection;
import com.f2p.face2place.controllers.profiles.ProfileSettingsDataFragment;
import com.f2p.face2place.controllers.profiles.ProfileSettingsFragment;
import com.f2p.face2place.controllers.profiles.ProfileSettingsNotificationsFragment;
import com.f2p.face2place.controllers.profiles.ProfileSettingsPrivacyFragment;
import com.f2p.face2place.handlers.jsonformats.GetProfile;

import java.util.ArrayList;

public class ProfileSettingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The only view type: getItemViewType returns it for every position, and onCreateViewHolder
     * ignores viewType.
     */
    private static final int TYPE_ITEM = 0;

    /**
     * Backing list; it is created once in the constructor and refilled in place by setItems, so it
     * is never null.
     */
    private ArrayList<GetProfile.GetProfileUserSettings> settigs;

    /**
     * Not set anywhere in this class; the owner must assign it, or a tap on a sub-screen row
     * throws NullPointerException when it reads navigation_controller.
     */
    public ProfileSettingsFragment parent;

    public ProfileSettingsAdapter() {
        this.settigs = new ArrayList<>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.place_manager_view, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemViewHolder) {
            ItemViewHolder vh = (ItemViewHolder) holder;
            vh.bind(settigs.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return settigs.size();
    }

    /**
     * Copies the given elements instead of keeping the caller's list, so later changes to items do
     * not reach the adapter; a null items throws at addAll. notifyDataSetChanged redraws all rows,
     * since no diff is computed.
     */
    public void setItems(ArrayList<GetProfile.GetProfileUserSettings> items) {
        settigs.clear();
        settigs.addAll(items);
        notifyDataSetChanged();
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {

        private ImageView icon;
        private TextView title;

        ItemViewHolder(View itemView) {
            super(itemView);

            icon = itemView.findViewById(R.id.icon);
            title = itemView.findViewById(R.id.title);
        }

        void bind(GetProfile.GetProfileUserSettings item) {
            Glide.with(itemView).load(item.getIcon()).into(icon);
            title.setText(item.getText());

            // Drops the listener left from the holder's previous item before the new one is
            // attached.
            itemView.setOnClickListener(null);

            // Any non-null status dims the row to half opacity, whatever its value, and the row
            // stays clickable. Both branches set alpha because a recycled view may come from a
            // dimmed row.
            if (item.getStatus() != null) {
                itemView.setAlpha(0.5f);
            } else {
                itemView.setAlpha(1f);
            }

            itemView.setOnClickListener(view -> {

                // The action is an untyped object. A null action makes the tap do nothing. A
                // string is either a sub-screen key or is sent as is. Any other value goes through
                // emitWithConvert. For example, the action "privacy_settings" pushes a new privacy
                // fragment tagged "settings_privacy", with the row's text as its title.
                if (item.getAction() != null) {
                    if (item.getAction() instanceof String) {

                        String text = (String) item.getAction();

                        switch (text) {
                            case "data_settings":
                                ProfileSettingsDataFragment dataFragment = new ProfileSettingsDataFragment();
                                dataFragment.title_text = item.getText();
                                parent.navigation_controller.push(dataFragment, "settings_data");
                                break;

                            case "privacy_settings":
                                ProfileSettingsPrivacyFragment privacyFragment = new ProfileSettingsPrivacyFragment();
                                privacyFragment.title_text = item.getText();
                                parent.navigation_controller.push(privacyFragment, "settings_privacy");
                                break;

                            case "notification_settings":
                                ProfileSettingsNotificationsFragment notificationsFragment = new ProfileSettingsNotificationsFragment();
                                notificationsFragment.title_text = item.getText();
                                parent.navigation_controller.push(notificationsFragment, "settings_notification");
                                break;

                            default:
                                // A string that matches no screen key goes to the server unchanged
                                // as a "user_action" event.
                                SocketConnection.getInstance().emit("user_action", item.getAction());
                                break;
                        }
                    } else {
                        SocketConnection.getInstance().emitWithConvert("user_action", item.getAction());
                    }
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_ITEM;
    }
}

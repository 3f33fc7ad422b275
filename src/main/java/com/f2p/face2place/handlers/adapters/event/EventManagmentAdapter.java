/*
 * A RecyclerView adapter that lists users for one event-management category ("roles", "tickets" or
 * "invites") and lets each row be toggled in or out of a selection. The selection lists live on
 * the host fragment: it is cast to EventInfoFragment when isEdit is true and to
 * EventCreateFragment otherwise, and rows look up and change those lists by user id. In edit mode
 * each toggle snapshots the selection, posts the whole id list for the category, then re-fetches
 * the event with up to three requests. If any step fails, the snapshot is restored. A footer row
 * always takes the last position and shows a message only when the list is empty.
 */
package com.f2p.face2place.handlers.adapters.event;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.f2p.face2place.R;
import com.f2p.face2place.classes.Components;
import com.f2p.face2place.classes.Connection;
import com.f2p.face2place.classes.ConnectionListener;
import com.f2p.face2place.classes.UrlCacher;
import com.f2p.face2place.controllers.events.EventCreateFragment;
import com.f2p.face2place.controllers.events.EventInfoFragment;
import com.f2p.face2place.controllers.events.EventManagmentFragment;
import com.f2p.face2place.handlers.jsonformats.GetEvent;
import com.f2p.face2place.handlers.jsonformats.GetEventManagment;
import com.f2p.face2place.managers.profile.AccountsManager;
import com.f2p.face2place.managers.profile.UserProfileManager;
import com.google.gson.Gson;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

import org.json.JSONObject;

public class EventManagmentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Progress overlay shared by all rows; save() creates it, and the request callbacks or
     * wait_update() dismiss it.
     */
    KProgressHUD hud;
    /**
     * Rows shown by the adapter; setItems() clears and refills it, so the caller's list object
     * itself is not kept here.
     */
    private List<GetEventManagment> managmentList = new ArrayList<>();
    /**
     * Snapshot of the edit-mode selection, taken on each click before the toggle; error() copies
     * it back into both the shown rows and the fragment's selection.
     */
    private List<GetEventManagment> temp_list = new ArrayList<>();
    /**
     * Cast to EventInfoFragment in edit mode and to EventCreateFragment otherwise, so isEdit must
     * match the real fragment class or the casts throw ClassCastException.
     */
    private Fragment parent_fragment;
    /**
     * Host screen that supplies search_field, list, navigation_controller and the context for the
     * progress overlay.
     */
    private EventManagmentFragment parent;
    /**
     * Picks the fragment list each step works on; a value other than the three known cases matches
     * no switch branch, so rows stay gray and clicks change nothing.
     */
    private String type;
    private Boolean isEdit = false;
    /**
     * Footer uses 0 and user rows use 1; getItemViewType returns only these two values.
     */
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_FOOTER = 0;


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The final return null is not reached, because getItemViewType only produces TYPE_ITEM or
        // TYPE_FOOTER.
        if (viewType == TYPE_ITEM) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.event_managment_view, parent, false);
            return new ItemViewHolder(itemView);
        } else if (viewType == TYPE_FOOTER) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.footer_view, parent, false);
            return new FooterViewHolder(itemView);
        }
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        // The footer sits one past the last user: with 3 users, positions 0–2 are rows and
        // position 3 is the footer.
        if (position == managmentList.size()) {
            return TYPE_FOOTER;
        }
        return TYPE_ITEM;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Only user rows index into managmentList, so the footer position (equal to size) never
        // causes an out-of-range get.
        if (holder instanceof ItemViewHolder)
            ((ItemViewHolder) holder).bind(managmentList.get(position));

        if (holder instanceof FooterViewHolder) {
            FooterViewHolder footerViewHolder = (FooterViewHolder)holder;
            footerViewHolder.footerText.setText("Нет добавленных пользователей.");

            // INVISIBLE rather than GONE keeps the footer's space reserved even when rows exist.
            if (managmentList.size() == 0){
                footerViewHolder.footerText.setVisibility(View.VISIBLE);
            }
            else{
                footerViewHolder.footerText.setVisibility(View.INVISIBLE);

            }
        }

    }

    @Override
    public int getItemCount() {
        // The extra slot is the footer, so an empty list still yields a count of 1 and shows the
        // empty message.
        return managmentList.size() + 1;
    }

    /**
     * Sets the category, mode and fragments before replacing rows, because bind() switches on type
     * and casts parent_fragment for every row it draws.
     */
    public void setItems(List<GetEventManagment> managmentList, String type, Fragment fragment, Boolean isEdit, EventManagmentFragment list) {
        this.parent = list;
        this.isEdit = isEdit;
        this.type = type;
        this.parent_fragment = fragment;
        this.managmentList.clear();
        this.managmentList.addAll(managmentList);
        // A full refresh is used because both the row set and the mode can change in one call.
        notifyDataSetChanged();
    }

    /**
     * Keeps type, mode and fragment references, so a later setItems() call can still replace them.
     */
    public void clearItems() {
        this.managmentList.clear();
        notifyDataSetChanged();
    }


    /**
     * Draws one user row and handles its toggle; in edit mode it also runs the save and reload
     * requests for that toggle.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {

        private ImageView avatar;
        private TextView title;
        private TextView subtitle;
        private ImageView check;
        /**
         * Counts reload requests in wait_update(); it is reset to 0 after a valid reply or when
         * the retries run out.
         */
        int wait_update_counter = 0;

        ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.avatar);
            title = itemView.findViewById(R.id.title);
            subtitle = itemView.findViewById(R.id.subtitle);
            check = itemView.findViewById(R.id.check);
        }

        void bind(final GetEventManagment list) {
            Glide.with(itemView).load(list.getAvatar()).into(avatar);
            title.setText(list.getName());
            // Appends a fixed label, e.g. a facestat value of "42" shows as "42 FaceStat".
            subtitle.setText(String.format("%s FaceStat", list.getFacestat()));
            avatar.setOnClickListener(v -> {
                open_profile(list.getId());
            });

            // Collects selection entries whose id equals this row's id; only whether any match is
            // used, to choose the check mark tint.
            List<GetEventManagment> array = new ArrayList<>();
            // Each case reads the list kept by EventInfoFragment in edit mode and the one kept by
            // EventCreateFragment otherwise.
            switch (type) {
                case "roles":
                    if (isEdit)
                        for (GetEventManagment item : ((EventInfoFragment) parent_fragment).saved_event_administrations) {
                            if (item.getId().equals(list.getId())) {
                                array.add(item);
                            }
                        }
                    else
                        for (GetEventManagment item : ((EventCreateFragment) parent_fragment).saved_event_administrations) {
                            if (item.getId().equals(list.getId())) {
                                array.add(item);
                            }
                        }
                    break;
                case "tickets":
                    if (isEdit)
                        for (GetEventManagment item : ((EventInfoFragment) parent_fragment).saved_event_moderation_tickets) {
                            if (item.getId().equals(list.getId())) {
                                array.add(item);
                            }
                        }
                    else
                        for (GetEventManagment item : ((EventCreateFragment) parent_fragment).saved_event_moderation_tickets) {
                            if (item.getId().equals(list.getId())) {
                                array.add(item);
                            }
                        }
                    break;
                case "invites":
                    if (isEdit)
                        for (GetEventManagment item : ((EventInfoFragment) parent_fragment).saved_event_invites) {
                            if (item.getId().equals(list.getId())) {
                                array.add(item);
                            }
                        }
                    else
                        for (GetEventManagment item : ((EventCreateFragment) parent_fragment).saved_event_invites) {
                            if (item.getId().equals(list.getId())) {
                                array.add(item);
                            }
                        }
                    break;
            }

            // Dark gray marks a user who is not selected and white marks a selected one.
            if (array.isEmpty()) {
                check.setBackgroundTintList(ColorStateList.valueOf(Color.DKGRAY));
            } else {
                check.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
            }

            // A click toggles this user in the category's selection: a matching id is removed,
            // otherwise the row's object is added.
            itemView.setOnClickListener(v -> {
                switch (type) {
                    case "roles":
                        // Records whether a matching id was found and removed, so the add below
                        // runs only for users not yet selected.
                        boolean contain = false;
                        // Snapshot the current selection so error() can restore it
                        if (isEdit)
                            temp_list = new ArrayList<>(((EventInfoFragment) parent_fragment).saved_event_administrations);
                        // The loop stops with break right after the remove, so it never continues
                        // over the list it just changed.
                        for (GetEventManagment item : isEdit ? ((EventInfoFragment) parent_fragment).saved_event_administrations : ((EventCreateFragment) parent_fragment).saved_event_administrations) {
                            if (item.getId().equals(list.getId())) {
                                if (isEdit)
                                    ((EventInfoFragment) parent_fragment).saved_event_administrations.remove(item);
                                else
                                    ((EventCreateFragment) parent_fragment).saved_event_administrations.remove(item);
                                // With no search text the deselected user also leaves the shown
                                // list; with a search active the row stays visible and only turns
                                // gray.
                                if (parent.search_field.getText().toString().isEmpty())
                                    managmentList.remove(item);
                                contain = true;
                                break;
                            }
                        }
                        // No entry with this id was found, so the row's own object becomes the new
                        // selection entry.
                        if (!contain)
                            if (isEdit)
                                ((EventInfoFragment) parent_fragment).saved_event_administrations.add(list);
                            else
                                ((EventCreateFragment) parent_fragment).saved_event_administrations.add(list);
                        break;
                    case "tickets":
                        // Reset for this case, because the variable is declared in the "roles"
                        // case and shared by the whole switch.
                        contain = false;
                        if (isEdit)
                            temp_list = new ArrayList<>(((EventInfoFragment) parent_fragment).saved_event_moderation_tickets);
                        for (GetEventManagment item : isEdit ? ((EventInfoFragment) parent_fragment).saved_event_moderation_tickets : ((EventCreateFragment) parent_fragment).saved_event_moderation_tickets) {
                            if (item.getId().equals(list.getId())) {
                                if (isEdit)
                                    ((EventInfoFragment) parent_fragment).saved_event_moderation_tickets.remove(item);
                                else
                                    ((EventCreateFragment) parent_fragment).saved_event_moderation_tickets.remove(item);
                                if (parent.search_field.getText().toString().isEmpty())
                                    managmentList.remove(item);
                                contain = true;
                                break;
                            }
                        }
                        if (!contain)
                            if (isEdit)
                                ((EventInfoFragment) parent_fragment).saved_event_moderation_tickets.add(list);
                            else
                                ((EventCreateFragment) parent_fragment).saved_event_moderation_tickets.add(list);
                        break;
                    case "invites":
                        contain = false;
                        if (isEdit)
                            temp_list = new ArrayList<>(((EventInfoFragment) parent_fragment).saved_event_invites);
                        for (GetEventManagment item : isEdit ? ((EventInfoFragment) parent_fragment).saved_event_invites : ((EventCreateFragment) parent_fragment).saved_event_invites) {
                            if (item.getId().equals(list.getId())) {
                                if (isEdit)
                                    ((EventInfoFragment) parent_fragment).saved_event_invites.remove(item);
                                else
                                    ((EventCreateFragment) parent_fragment).saved_event_invites.remove(item);
                                if (parent.search_field.getText().toString().isEmpty())
                                    managmentList.remove(item);
                                contain = true;
                                break;
                            }
                        }
                        if (!contain)
                            if (isEdit)
                                ((EventInfoFragment) parent_fragment).saved_event_invites.add(list);
                            else
                                ((EventCreateFragment) parent_fragment).saved_event_invites.add(list);
                        break;
                }
                // Rebinds every row so tints and removals show; the list size may have changed, so
                // an item-level notify would not be enough.
                notifyDataSetChanged();
                // Only edit mode sends each toggle to the server; in create mode the selection
                // just stays on EventCreateFragment.
                if (isEdit) {
                    save();
                }
            });
        }

        /**
         * Marks the fragment as editing and cancels its timer before the request, then sends the
         * full id list for the current category rather than just the change.
         */
        private void save() {
            ((EventInfoFragment) parent_fragment).isInEditing = true;
            if (((EventInfoFragment) parent_fragment).timer != null) {
                ((EventInfoFragment) parent_fragment).timer.cancel();
            }
            final List<String> ids = new ArrayList<>();
            FormBody.Builder formBody = new FormBody.Builder()
                    .add("token", AccountsManager.getToken())
                    .add("action", "edit")
                    .add("id", ((EventInfoFragment) parent_fragment).event_id);
            // Each category uses its own form field: roles go in "admins", tickets in "ushers" and
            // invites in "invited". For example, ids "5" and "9" become "5,9", and an empty
            // selection sends an empty string.
            switch (type) {
                case "roles":
                    for (GetEventManagment item : ((EventInfoFragment) parent_fragment).saved_event_administrations) {
                        ids.add(item.getId());
                    }
                    formBody.add("admins", TextUtils.join(",", ids));
                    break;
                case "tickets":
                    for (GetEventManagment item : ((EventInfoFragment) parent_fragment).saved_event_moderation_tickets) {
                        ids.add(item.getId());
                    }
                    formBody.add("ushers", TextUtils.join(",", ids));
                    break;
                case "invites":
                    for (GetEventManagment item : ((EventInfoFragment) parent_fragment).saved_event_invites) {
                        ids.add(item.getId());
                    }
                    formBody.add("invited", TextUtils.join(",", ids));
                    break;
            }

            // The overlay cannot be cancelled by the user, so it stays up until a callback below
            // dismisses it.
            hud = KProgressHUD.create(parent.requireContext())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setBackgroundColor(Color.parseColor("#2B2A2A"))
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f)
                    .show();

            Connection.getInstance().makePostRequest(Connection.Connection_Flags.Event, formBody, new ConnectionListener() {
                @Override
                public void onSuccess(byte[] data) {
                    ((EventInfoFragment) parent_fragment).isInEditing = false;
                    try {
                        JSONObject register_responce = new JSONObject(new String(data));
                        if (register_responce.has("status")) {
                            int status = register_responce.getInt("status");
                            // On status 1 the overlay stays up while wait_update() reloads the
                            // event; the overlay is dismissed there.
                            if (status == 1) {
                                wait_update();
                            } else {
                                if (hud.isShowing()) hud.dismiss();
                                error("Не удалось изменить");
                            }
                        } else {
                            if (hud.isShowing()) hud.dismiss();
                            error("Не удалось изменить");
                        }
                    } catch (Exception ex) {
                        if (hud.isShowing()) hud.dismiss();
                        error("Не удалось изменить");
                    }
                }

                @Override
                public void onFailure() {
                    ((EventInfoFragment) parent_fragment).isInEditing = false;
                    if (hud.isShowing()) hud.dismiss();
                    error("Не удалось изменить");
                }

                @Override
                public void onProgress(double progress) {
                }
            });
        }

        /**
         * Shows a toast at the top, then restores the shown rows and this category's selection on
         * EventInfoFragment from the snapshot taken at click time.
         */
        private void error(String text) {
            Components.toast(parent_fragment.requireActivity(), text, "error", Gravity.TOP);
            managmentList.clear();
            managmentList.addAll(temp_list);
            notifyDataSetChanged();
            // Only EventInfoFragment lists are restored, since error() is reached only through
            // save() and wait_update().
            switch (type) {
                case "roles":
                    ((EventInfoFragment) parent_fragment).saved_event_administrations.clear();
                    ((EventInfoFragment) parent_fragment).saved_event_administrations.addAll(temp_list);
                    break;
                case "tickets":
                    ((EventInfoFragment) parent_fragment).saved_event_moderation_tickets.clear();
                    ((EventInfoFragment) parent_fragment).saved_event_moderation_tickets.addAll(temp_list);
                    break;
                case "invites":
                    ((EventInfoFragment) parent_fragment).saved_event_invites.clear();
                    ((EventInfoFragment) parent_fragment).saved_event_invites.addAll(temp_list);
                    break;
            }
        }

        // Reloads the event after an edit, giving up after three failed attempts
        private void wait_update() {
            // Trace: a successful save calls this with the counter at 0, so three requests run
            // with the counter at 1, 2 and 3. If all three fail, the fourth call sees 3, resets
            // the counter and reports the error.
            if (wait_update_counter == 3) {
                wait_update_counter = 0;
                if (hud.isShowing()) hud.dismiss();
                error("Не удалось обновить страницу");
                return;
            }
            wait_update_counter++;
            FormBody.Builder formBody = new FormBody.Builder()
                    .add("token", AccountsManager.getToken())
                    .add("action", "get")
                    .add("id", ((EventInfoFragment) parent_fragment).event_id);


            Connection.getInstance().makePostRequest(Connection.Connection_Flags.Event, formBody, new ConnectionListener() {
                @Override
                public void onSuccess(byte[] data) {
                    try {
                        // The reply is parsed into GetEvent only to check its status; a null
                        // status, a status other than 1 or any parse error triggers another
                        // attempt.
                        JSONObject register_responce = new JSONObject(new String(data));
                        Gson gson = new Gson();
                        GetEvent response = gson.fromJson(String.valueOf(register_responce), GetEvent.class);

                        if (response.getStatus() == null) {
                            wait_update();
                            return;
                        }

                        if (response.getStatus() != 1) {
                            wait_update();
                            return;
                        }
                    } catch (Exception ex) {
                        wait_update();
                        return;
                    }
                    // A valid reply ends the retries, so the counter is cleared for the next
                    // toggle.
                    wait_update_counter = 0;
                    try {
                        // Stores the raw reply in UrlCacher under "event" and this event's id,
                        // then has the fragment reload its views from that cache.
                        UrlCacher.getInstance().add(data, "event", ((EventInfoFragment) parent_fragment).event_id);
                        ((EventInfoFragment) parent_fragment).cache_load();

                        if (hud.isShowing()) hud.dismiss();
                        // Rebuilds the host's list from the current selection and passes it back
                        // through setItems(), so the shown rows become exactly the selected users.
                        parent.list.clear();
                        switch (type){
                            case "roles":
                                if (isEdit)
                                    parent.list.addAll(((EventInfoFragment) parent_fragment).saved_event_administrations);
                                else
                                    parent.list.addAll(((EventCreateFragment) parent_fragment).saved_event_administrations);
                                break;
                            case "invites":
                                if (isEdit)
                                    parent.list.addAll(((EventInfoFragment) parent_fragment).saved_event_invites);
                                else
                                    parent.list.addAll(((EventCreateFragment) parent_fragment).saved_event_invites);
                                break;
                            case "tickets":
                                if (isEdit)
                                    parent.list.addAll(((EventInfoFragment) parent_fragment).saved_event_moderation_tickets);
                                else
                                    parent.list.addAll(((EventCreateFragment) parent_fragment).saved_event_moderation_tickets);
                                break;
                        }

                        setItems(parent.list, type, parent_fragment, isEdit, parent);

                    } catch (Exception ex) {
                        if (hud.isShowing()) hud.dismiss();
                    }
                }

                @Override
                public void onFailure() {
                    // A transport failure also uses up one of the three attempts.
                    wait_update();
                }

                @Override
                public void onProgress(double progress) {
                }
            });
        }

        /**
         * Opens the tapped user's profile through the host screen's navigation controller.
         */
        void open_profile(String id) {
            UserProfileManager.open(parent.navigation_controller, id);
        }

    }

    /**
     * Holds the single trailing row whose text onBindViewHolder sets and shows only when no users
     * are listed.
     */
    class FooterViewHolder extends RecyclerView.ViewHolder {
        TextView footerText;

        FooterViewHolder(View v) {
            super(v);
            footerText = v.findViewById(R.id.footer_text);
        }
    }
}

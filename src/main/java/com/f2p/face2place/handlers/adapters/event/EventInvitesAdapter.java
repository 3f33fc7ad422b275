/*
 * Lists users who asked to join an event, lets the organiser toggle each one's permission, and
 * sends that change to the server. Rows come from setItems, which also stores the
 * EventInvitesFragment and the EventInfoFragment that the click and network code use, so it must
 * run before any row is tapped. A tap changes a row's status locally, then update posts a
 * "restate" action, and wait_update polls the event with "get" until the server reports status 1.
 * After that the cached event is reloaded and the list is refilled. A failed request or rejected
 * reply shows an error and restores statuses from the snapshot taken at tap time.
 */
package com.f2p.face2place.handlers.adapters.event;

import android.content.res.ColorStateList;
import android.graphics.Color;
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
import com.f2p.face2place.controllers.events.EventInfoFragment;
import com.f2p.face2place.controllers.events.EventInvitesFragment;
import com.f2p.face2place.handlers.jsonformats.GetEvent;
import com.f2p.face2place.handlers.jsonformats.GetEventInvites;
import com.f2p.face2place.managers.profile.AccountsManager;
import com.f2p.face2place.managers.profile.UserProfileManager;
import com.google.gson.Gson;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.varunjohn1990.iosdialogs4android.IOSDialog;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

import org.json.JSONObject;

public class EventInvitesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_FOOTER = 0;  //declaring view type is footer
    private static final int TYPE_ITEM = 1;  //declaring view type is normal data item
    private List<GetEventInvites> invitesList = new ArrayList<>();  //dataSource of list
    /**
     * Supplies navigation_controller for dialogs and profiles, the context for the progress HUD,
     * and the list that is refilled after a successful poll.
     */
    private EventInvitesFragment parent;
    /**
     * Cast to EventInfoFragment wherever its editing flag, timer, event id or saved requests are
     * read.
     */
    private Fragment parent_fragment;
    /**
     * Deep copy of invitesList taken on each tap, which error uses to undo the local status
     * change.
     */
    private List<GetEventInvites> temp_list = new ArrayList<>();
    /**
     * One HUD is shared by all rows; each update replaces it, and the callbacks dismiss whichever
     * HUD was created last.
     */
    KProgressHUD hud;

    public EventInvitesAdapter() {

    }

    //creating ViewHolder for normal item View

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder viewHolder = null;
        if (viewType == TYPE_ITEM) {

            final View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.event_managment_view, parent, false);
            viewHolder = new ItemViewHolder(view);

        } else if (viewType == TYPE_FOOTER) {

            final View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.footer_view, parent, false);
            viewHolder = new FooterViewHolder(view);
        }
        return viewHolder;
    }

    @Override
    public int getItemViewType(int position) {
        // The extra row at index invitesList.size() is the footer. With three invites, positions 0
        // to 2 are items and position 3 is the footer.
        if (position == invitesList.size()) {
            return TYPE_FOOTER;
        }
        return TYPE_ITEM;
    }

    //According to viewType, onBinding ViewHolder

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof ItemViewHolder) {
            ItemViewHolder ivh = (ItemViewHolder) holder;
            ivh.bind(invitesList.get(position), position);
        }
        if (holder instanceof FooterViewHolder) {
            FooterViewHolder fvh = (FooterViewHolder) holder;

            fvh.footerText.setText("Нет заявок от пользователей");
            // INVISIBLE rather than GONE keeps the footer's space while hiding the empty-list
            // message whenever there are invites.
            if (invitesList.size() == 0) {
                fvh.footerText.setVisibility(View.VISIBLE);
            } else {
                fvh.footerText.setVisibility(View.INVISIBLE);
            }
        }

    }

    @Override
    public int getItemCount() {
        return invitesList.size() + 1; //return list size plus one view for showing at last of list
    }

    /**
     * Stores both fragments on every call, so the most recent call decides which fragments the
     * rows talk to.
     */
    public void setItems(List<GetEventInvites> posterList, Fragment parent_fragment, EventInvitesFragment parent) {
        this.parent = parent;
        this.parent_fragment = parent_fragment;
        invitesList.clear();
        invitesList.addAll(posterList);
        notifyDataSetChanged();
    }

    public void clearItems() {
        invitesList.clear();
        notifyDataSetChanged();
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {

        private ImageView avatar;
        private TextView title;
        private TextView subtitle;
        private ImageView check;

        /**
         * Counts poll attempts for this holder; because it lives on the holder, polls started from
         * different rows keep separate counts.
         */
        int wait_update_counter = 0;

        ItemViewHolder(View view) {
            super(view);
            avatar = view.findViewById(R.id.avatar);
            title = view.findViewById(R.id.title);
            subtitle = view.findViewById(R.id.subtitle);
            check = view.findViewById(R.id.check);

        }

        void bind(GetEventInvites invitedResult, int position) {

            Glide.with(itemView)
                    .load(invitedResult.getAvatar())
                    .into(avatar);

            title.setText(invitedResult.getName());
            // The subtitle is the facestat number followed by " FaceStat"; for example, 42 gives
            // "42 FaceStat".
            subtitle.setText(String.format("%s FaceStat", String.valueOf(invitedResult.getFacestat())));

            avatar.setOnClickListener(v -> open_profile(invitedResult.getId()));

            // The tint shows the status: 1 is dark grey, 2 white and 3 green. Any other value
            // leaves the tint as it was.
            switch (invitedResult.getStatus()) {

                case 1:
                    check.setBackgroundTintList(ColorStateList.valueOf(Color.DKGRAY));
                    break;

                case 2:
                    check.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
                    break;

                case 3:
                    check.setBackgroundTintList(ColorStateList.valueOf(Color.GREEN));
                    break;

            }

            itemView.setOnClickListener(v -> {
                // Taps are ignored while isInEditing is set by update and not yet cleared by its
                // response.
                if (((EventInfoFragment) parent_fragment).isInEditing) {
                    return;
                }
                temp_list.clear();
                // Round-trips every invite through JSON so the snapshot holds separate objects
                // that the setStatus calls below cannot change.
                Gson gson = new Gson();
                for (GetEventInvites invite : invitesList) {
                    temp_list.add(gson.fromJson(gson.toJson(invite), GetEventInvites.class));
                }
                switch (invitedResult.getStatus()) {
                    case 1: {
                        // Status 1 becomes 2 at once, before the server answers; error puts it
                        // back if the request fails or is rejected.
                        invitesList.get(position).setStatus(2);
                        notifyDataSetChanged();
                        update(invitedResult.getId());
                        break;
                    }
                    case 2: {

                        IOSDialog.Listener positiveButtonListener = new IOSDialog.Listener() {
                            @Override
                            public void onClick(IOSDialog iosDialog) {
                                iosDialog.dismiss();
                            }
                        };

                        // Here the negative button is the red confirming action: it sets the
                        // status back to 1 and sends the change, while the positive button only
                        // closes the dialog.
                        IOSDialog.Listener negativeButtonListener = new IOSDialog.Listener() {
                            @Override
                            public void onClick(IOSDialog iosDialog) {
                                iosDialog.dismiss();
                                invitesList.get(position).setStatus(1);
                                notifyDataSetChanged();
                                update(invitedResult.getId());
                            }
                        };

                        IOSDialog iosDialog = new IOSDialog.Builder(parent.navigation_controller)
                                .title("Запрет участия в событии")
                                .message("Вы точно хотите запретить этому пользователю возможность участвовать в событии?")
                                .cancelable(false)
                                .negativeButtonTextColor(ColorStateList.valueOf(Color.RED))
                                .positiveButtonText("Отмена")
                                .negativeButtonText("Запретить")
                                .positiveClickListener(positiveButtonListener)
                                .negativeClickListener(negativeButtonListener)
                                .build();
                        iosDialog.show();
                        break;
                    }
                    case 3: {
                        // Status 3 cannot be changed from this list; a toast explains that the
                        // user already holds a ticket.
                        Components.toast(parent_fragment.requireActivity(), "Вы не можете запретить пользователю участие в событии, поскольку он уже получил билет.", "exclamation");
                        break;
                    }

                }

            });


        }

        /**
         * Blocks the screen with a non-cancellable HUD and posts the action "restate" with the
         * token, the user id and the event id. The new status itself is not sent.
         */
        private void update(String user_id) {

            ((EventInfoFragment) parent_fragment).isInEditing = true;

            if (((EventInfoFragment) parent_fragment).timer != null) {
                ((EventInfoFragment) parent_fragment).timer.cancel();
            }

            FormBody.Builder body_builder = new FormBody.Builder();

            body_builder.add("token", AccountsManager.getToken());
            body_builder.add("action", "restate");
            body_builder.add("user_id", user_id);
            body_builder.add("id", ((EventInfoFragment) parent_fragment).event_id);

            hud = KProgressHUD.create(parent.requireContext())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setBackgroundColor(Color.parseColor("#2B2A2A"))
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f)
                    .show();

            Connection.getInstance().makePostRequest(Connection.Connection_Flags.Event, body_builder, new ConnectionListener() {
                @Override
                public void onSuccess(byte[] data) {
                    ((EventInfoFragment) parent_fragment).isInEditing = false;
                    // Only a JSON reply with status 1 goes on to polling, and the HUD stays up
                    // while it runs. A missing status, any other value or a parse error dismisses
                    // the HUD and restores statuses through error.
                    try {
                        JSONObject jsonObject = new JSONObject(new String(data));
                        if (jsonObject.has("status")) {
                            if (jsonObject.getInt("status") == 1) {
                                wait_update();
                            } else {
                                if (hud.isShowing()) {
                                    hud.dismiss();
                                }
                                error("Не удалось изменить");
                            }
                        } else {
                            if (hud.isShowing()) {
                                hud.dismiss();
                            }
                            error("Не удалось изменить");
                        }
                    } catch (Exception e) {
                        if (hud.isShowing()) {
                            hud.dismiss();
                        }
                        error("Не удалось изменить");
                    }

                }

                // A failed request clears the editing flag, dismisses the HUD and restores
                // statuses, the same as a rejected reply.
                @Override
                public void onFailure() {
                    ((EventInfoFragment) parent_fragment).isInEditing = false;
                    if (hud.isShowing()) {
                        hud.dismiss();
                    }
                    error("Не удалось изменить");
                }

                @Override
                public void onProgress(double v) {

                }
            });

        }

        // Polls the event until the server confirms the change, giving up after three retries
        private void wait_update() {

            // Starting from 0, calls raise the counter to 1, 2 and 3, and each of those calls
            // sends a request. The fourth call finds 3, resets the counter and gives up, so at
            // most three polls run for one change.
            if (wait_update_counter == 3) {
                wait_update_counter = 0;
                if (hud.isShowing()) {
                    hud.dismiss();
                }
                error("Не удалось обновить страницу");
                return;
            }

            wait_update_counter++;

            FormBody.Builder body_builder = new FormBody.Builder();
            body_builder.add("token", AccountsManager.getToken());
            body_builder.add("action", "get");
            body_builder.add("id", ((EventInfoFragment) parent_fragment).event_id);

            Connection.getInstance().makePostRequest(Connection.Connection_Flags.Event, body_builder, new ConnectionListener() {
                @Override
                public void onSuccess(byte[] data) {

                    try {
                        JSONObject jsonObject = new JSONObject(new String(data));
                        Gson gson = new Gson();
                        GetEvent event = gson.fromJson(String.valueOf(jsonObject), GetEvent.class);
                        // A null or non-1 status, or a reply that cannot be parsed, starts the
                        // next poll. Only status 1 resets the counter and falls through to the
                        // refresh below.
                        if (event.getStatus() != null) {
                            if (event.getStatus() == 1) {
                                wait_update_counter = 0;
                            } else {
                                wait_update();
                                return;
                            }
                        } else {
                            wait_update();
                            return;
                        }
                    } catch (Exception e) {
                        wait_update();
                        return;
                    }
                    try {

                        // Stores the raw reply under "event" and the event id, then calls the
                        // fragment's cache_load.
                        UrlCacher.getInstance().add(data, "event", ((EventInfoFragment) parent_fragment).event_id);

                        ((EventInfoFragment) parent_fragment).cache_load();

                        if (hud.isShowing()) {
                            hud.dismiss();
                        }

                        // Refills the fragment's list from saved_event_requests and passes it back
                        // through setItems, which copies it into invitesList and redraws.
                        parent.list.clear();
                        parent.list.addAll(((EventInfoFragment) parent_fragment).saved_event_requests);
                        setItems(parent.list, parent_fragment, parent);

                    } catch (Exception e) {
                        // An exception during the refresh only dismisses the HUD; statuses are not
                        // restored and no error is shown.
                        if (hud.isShowing()) {
                            hud.dismiss();
                        }
                    }

                }

                // A failed poll request counts as an attempt and tries again, up to the limit
                // checked at the top of this method.
                @Override
                public void onFailure() {
                    wait_update();
                }

                @Override
                public void onProgress(double v) {

                }
            });

        }

        /**
         * Shows the error toast at the top of the screen and puts each row's status back from the
         * snapshot taken when the row was tapped.
         */
        private void error(String error) {
            Components.toast(parent_fragment.requireActivity(), error, "error", Gravity.TOP);
            // The loop stops at the shorter of the two lists and restores statuses by index, so
            // rows match only while the list order is the same as at tap time.
            for (int i = 0; i < invitesList.size() && i < temp_list.size(); i++) {
                invitesList.get(i).setStatus(temp_list.get(i).getStatus());
            }
            notifyDataSetChanged();
        }

        /**
         * Opens the tapped avatar's profile through the events fragment's navigation_controller.
         */
        void open_profile(String user_id) {
            UserProfileManager.open(parent.navigation_controller, user_id);
        }

    }

    /**
     * Footer row that holds the empty-list message.
     */
    class FooterViewHolder extends RecyclerView.ViewHolder {

        TextView footerText;

        FooterViewHolder(View view) {
            super(view);
            footerText = view.findViewById(R.id.footer_text);
        }
    }


}

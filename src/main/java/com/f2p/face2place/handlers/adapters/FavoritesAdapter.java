/*
 * Shows the user's favourite events in a RecyclerView list with one extra footer row after them.
 * Each row binds one GetFavoritesEvents record to a card: cover, colours, guest counts, status
 * badge and tag icons. Taps on a row, its owner name or its favourite checkbox open other screens
 * or send a request to the server. All of these paths read and write state held on
 * DelegateControllers.favoriteFragment: its navigation controller, the isInEditing flag, the timer
 * and the shared progress HUD. Every favourite or report request cancels that timer and restarts
 * it with add_timer() or load() when the result arrives.
 */
package com.f2p.face2place.handlers.adapters;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.f2p.face2place.R;
import com.f2p.face2place.classes.Components;
import com.f2p.face2place.classes.Connection;
import com.f2p.face2place.classes.ConnectionListener;
import com.f2p.face2place.classes.DelegateControllers;
import com.f2p.face2place.classes.ProgressView;
import com.f2p.face2place.controllers.other.ActivityInput;
import com.f2p.face2place.handlers.jsonformats.GetFavorites;
import com.f2p.face2place.managers.PlaceInfoManager;
import com.f2p.face2place.managers.ReportManager;
import com.f2p.face2place.managers.event.EventInfoManager;
import com.f2p.face2place.managers.profile.AccountsManager;
import com.f2p.face2place.managers.profile.UserProfileManager;
import com.irozon.alertview.AlertView;
import com.irozon.alertview.enums.AlertActionStyle;
import com.irozon.alertview.enums.AlertStyle;
import com.irozon.alertview.enums.AlertTheme;
import com.irozon.alertview.objects.AlertAction;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.vanniktech.emoji.EmojiTextView;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

import org.json.JSONObject;

/**
 * The adapter has two view types: event rows backed by favoritesList, plus a footer at the index
 * just past the last event.
 */
public class FavoritesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The adapter owns this list; setItems and clearItems replace its contents in place instead of
     * swapping the reference.
     */
    private List<GetFavorites.GetFavoritesEvents> favoritesList = new ArrayList<>();

    /**
     * getItemViewType returns these ids and onCreateViewHolder checks against them, so the two
     * places must stay in step.
     */
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_FOOTER = 0;

    /**
     * Holds one event card; RecyclerView reuses a holder for many events, so bind must reset every
     * view it may have changed.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {

        private ImageView avatar;
        private EmojiTextView date;
        private EmojiTextView title;
        private EmojiTextView time;
        private ProgressView event_progress;
        private EmojiTextView by;
        private EmojiTextView count;
        private LinearLayout status_layout;
        private EmojiTextView status_text;
        private ImageView icon_user;
        private CheckBox favorite;
        private ImageView icon_money;
        private ImageView icon_money_glow;
        private ImageView icon_money_fill;
        private ImageView icon_global;
        private ImageView icon_locked;
        private ImageView icon_unlocked;
        private ImageView icon_online;

        /**
         * Looks up each view once per holder; the progress view is also set up here, not on each
         * bind.
         */
        ItemViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.avatar);
            date = itemView.findViewById(R.id.date);
            title = itemView.findViewById(R.id.title);
            time = itemView.findViewById(R.id.time);
            event_progress = itemView.findViewById(R.id.event_progress);
            event_progress.init("#FF9482","#F869D5","#7D77FF");
            event_progress.withoutAnimation = true;
            by = itemView.findViewById(R.id.by);
            count = itemView.findViewById(R.id.count);
            status_layout = itemView.findViewById(R.id.status_layout);
            status_text = itemView.findViewById(R.id.status_text);
            icon_user = itemView.findViewById(R.id.user_icon);
            favorite = itemView.findViewById(R.id.favorite);
            icon_money = itemView.findViewById(R.id.icon_money);
            icon_money_glow = itemView.findViewById(R.id.icon_money_glow);
            icon_money_fill = itemView.findViewById(R.id.icon_money_fill);
            icon_global = itemView.findViewById(R.id.icon_global);
            icon_locked = itemView.findViewById(R.id.icon_locked);
            icon_unlocked = itemView.findViewById(R.id.icon_unlocked);
            icon_online = itemView.findViewById(R.id.icon_online);
        }

        void bind(GetFavorites.GetFavoritesEvents data) {

            Glide.with(itemView)
                    .load(data.getCover())
                    .into(avatar);

            // Color.parseColor throws on a malformed string; the empty catch leaves the background
            // as it was and binding carries on.
            if(data.getPrimaryColor() != null && !data.getPrimaryColor().isEmpty())
            {
                try
                {
                    avatar.setBackgroundColor(Color.parseColor(data.getPrimaryColor()));
                } catch (Exception ex) {}
            }

            date.setText(data.getDate());

            title.setText(data.getTitle());
            title.post(new Runnable() {
                @Override
                public void run() { int lineCount = title.getLineCount(); }
            });

            time.setText(data.getTimeRange());

            // The processed value is treated as a percentage, so 75 becomes a fraction of 0.75 for
            // the progress view.
            float cur_progress = Float.valueOf(data.getStatus().getProcessed()) / 100f;
            event_progress.set(cur_progress);

            by.setText(data.getOwner().getName());

            // The counter is shown only when the guests object and both of its numbers exist;
            // otherwise the else branch hides it.
            if (data.getGuests() != null && data.getGuests().getTotal() != null && data.getGuests().getNow() != null)
            {
                String NOW_val = String.valueOf(data.getGuests().getNow());
                // The thresholds are strict and later checks overwrite earlier ones, so the
                // largest matching unit wins: 1000 stays "1000", 1500 becomes "1.5k" and 2500000
                // becomes "2.5m".
                if(data.getGuests().getNow() > 1000) NOW_val = String.format("%.1fk", (double)data.getGuests().getNow() / 1000);
                if(data.getGuests().getNow() > 1000000) NOW_val = String.format("%.1fm", (double)data.getGuests().getNow() / 1000000);
                if(data.getGuests().getNow() > 1000000000) NOW_val = String.format("%.1fb", (double)data.getGuests().getNow() / 1000000000);
                // String.format uses the default locale, which may write a comma decimal; these
                // two replaces turn "2,0k" into "2k" and "1,5k" into "1.5k".
                NOW_val = NOW_val.replace(",0", "");
                NOW_val = NOW_val.replace(",", ".");

                // Total is shortened by the same rules as the current count above.
                String TOTAL_val = String.valueOf(data.getGuests().getTotal());
                if(data.getGuests().getTotal() > 1000) TOTAL_val = String.format("%.1fk", (double)data.getGuests().getTotal() / 1000);
                if(data.getGuests().getTotal() > 1000000) TOTAL_val = String.format("%.1fm", (double)data.getGuests().getTotal() / 1000000);
                if(data.getGuests().getTotal() > 1000000000) TOTAL_val = String.format("%.1fb", (double)data.getGuests().getTotal() / 1000000000);
                TOTAL_val = TOTAL_val.replace(",0", "");
                TOTAL_val = TOTAL_val.replace(",", ".");

                count.setVisibility(View.VISIBLE);
                count.setText(String.format("%s/%s", NOW_val, TOTAL_val));
                icon_user.setVisibility(View.VISIBLE);
            }
            else
            {
                // INVISIBLE rather than GONE keeps the counter's space in the layout, and it also
                // hides values left over from the last event this holder showed.
                count.setVisibility(View.INVISIBLE);
                icon_user.setVisibility(View.INVISIBLE);
            }

            // The text colour is reset before the switch because only case 0 sets white; without
            // this, a reused row could keep white text on a different badge.
            status_text.setTextColor(Color.parseColor("#525252"));
            status_text.setText(data.getStatus().getText());

            favorite.setChecked(data.getFavorite());

            // Status colour codes 0 to 3 pick the red, green, yellow or gray badge drawable; any
            // other code leaves the background unchanged.
            switch (data.getStatus().getColor()) {
                case 0:
                    status_text.setTextColor(Color.parseColor("#FFFFFF"));
                    status_layout.setBackgroundResource(R.drawable.main_view_status_red);
                    break;
                case 1:
                    status_layout.setBackgroundResource(R.drawable.main_view_status_green);
                    break;
                case 2:
                    status_layout.setBackgroundResource(R.drawable.main_view_status_yellow);
                    break;
                case 3:
                    status_layout.setBackgroundResource(R.drawable.main_view_status_gray);
                    break;
            }

            // An owner of type "user" opens a profile and one of type "place" opens the place
            // screen; each takes the owner id.
            switch (data.getOwner().getType()) {
                case "user":
                    by.setOnClickListener(v -> UserProfileManager.open(DelegateControllers.favoriteFragment.navigation_controller, data.getOwner().getId()));
                    break;
                case "place":
                    by.setOnClickListener(v -> PlaceInfoManager.open(DelegateControllers.favoriteFragment.navigation_controller, data.getOwner().getId()));
                    break;
            }

            // Every tag icon and the checkbox are hidden first, so only tags of the current event
            // end up visible on a reused row.
            favorite.setVisibility(View.GONE);
            icon_money.setVisibility(View.GONE);
            icon_money_glow.setVisibility(View.GONE);
            icon_money_fill.setVisibility(View.GONE);
            icon_global.setVisibility(View.GONE);
            icon_locked.setVisibility(View.GONE);
            icon_unlocked.setVisibility(View.GONE);
            icon_online.setVisibility(View.GONE);

            if (data.getIconTags() != null && !data.getIconTags().isEmpty()) {
                for (int i = 0; i < data.getIconTags().size(); i++)
                {
                    // Only tags at indices 0 to 3 are handled, so a fifth tag or later never shows
                    // an icon; unknown tag strings are skipped.
                    if(i > 3) break;

                    String icon_tag = data.getIconTags().get(i);
                    switch (icon_tag)
                    {
                        case "lock_open":
                            icon_unlocked.setVisibility(View.VISIBLE);
                            break;
                        case "lock":
                            icon_locked.setVisibility(View.VISIBLE);
                            break;
                        case "global":
                            icon_global.setVisibility(View.VISIBLE);
                            break;
                        case "money":
                            icon_money.setVisibility(View.VISIBLE);
                            break;
                        case "money_glow":
                            icon_money_glow.setVisibility(View.VISIBLE);
                            break;
                        case "money_fill":
                            icon_money_fill.setVisibility(View.VISIBLE);
                            break;
                        case "live":
                            icon_online.setVisibility(View.VISIBLE);
                            break;
                        case "like":
                            favorite.setVisibility(View.VISIBLE);
                            break;
                    }
                }
            }

            // A normal tap opens the event by its id, and a long press opens the action sheet
            // below.
            itemView.setOnClickListener(view -> EventInfoManager.open(DelegateControllers.favoriteFragment.navigation_controller, data.getId()));

            // By the time this listener runs, the CheckBox has already flipped its checked state,
            // so favorite() undoes that flip whenever the server does not confirm the change.
            favorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    favorite(data.getId(), favorite);
                }
            });

            // Returning true consumes the long press, so the click listener set above does not
            // also fire.
            itemView.setOnLongClickListener(v -> {
                open_actions(itemView, data);
                return true;
            });
        }

        /**
         * Builds a dark iOS-style sheet titled with owner, title and date; it has a report action,
         * plus a share action when the event has a link.
         */
        public void open_actions(View view, GetFavorites.GetFavoritesEvents data)
        {
            AlertView alert_view = new AlertView("Выберите действие:", data.getOwner().getName() + ": " + data.getTitle() + ", " + data.getDate(), AlertStyle.IOS);
            alert_view.setTheme(AlertTheme.DARK);

            alert_view.addAction(new AlertAction("Пожаловаться", AlertActionStyle.DEFAULT, action -> {

                ActivityInput activityInput = ActivityInput.newInstance();
                activityInput.title = "Пожаловаться";
                activityInput.text = "Расскажите, что не так с этим событием";

                activityInput.doneClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // An empty message does nothing and keeps the input dialog open; only
                        // non-empty text is sent.
                        String message = activityInput.input.getText().toString();
                        if(!message.isEmpty())
                        {
                            // isInEditing is set and the fragment timer is stopped while the
                            // report is in flight, then restored in onResult whatever the outcome.
                            DelegateControllers.favoriteFragment.isInEditing = true;
                            if(DelegateControllers.favoriteFragment.timer != null) {
                                DelegateControllers.favoriteFragment.timer.cancel();
                                DelegateControllers.favoriteFragment.timer = null;
                            }

                            DelegateControllers.favoriteFragment.hud = KProgressHUD.create(view.getContext())
                                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                    .setBackgroundColor(Color.parseColor("#2B2A2A"))
                                    .setCancellable(false)
                                    .setAnimationSpeed(2)
                                    .setDimAmount(0.5f)
                                    .show();

                            // The report is sent as type "event" with the event id; the shared HUD
                            // field is replaced here and dismissed in the callback.
                            ReportManager.send("event", message, data.getId(), new ReportManager.OnResultReportListener() {
                                @Override
                                public void onResult(Boolean success, String error) {

                                    if (DelegateControllers.favoriteFragment.hud.isShowing())
                                        DelegateControllers.favoriteFragment.hud.dismiss();

                                    DelegateControllers.favoriteFragment.isInEditing = false;
                                    DelegateControllers.favoriteFragment.add_timer();

                                    // When success is true, any error text is shown as a plain
                                    // toast; when success is false, it is shown with the "error"
                                    // style. A fixed message is used when no text comes back.
                                    if (success) {
                                        if (error != null)
                                            Components.toast(DelegateControllers.favoriteFragment.navigation_controller, error);
                                        else Components.toast(DelegateControllers.favoriteFragment.navigation_controller, "Обращение отправлено");
                                    } else {
                                        if (error != null)
                                            Components.toast(DelegateControllers.favoriteFragment.navigation_controller, error, "error");
                                        else Components.toast(DelegateControllers.favoriteFragment.navigation_controller, "Не удалось отправить обращение", "error");
                                    }
                                }
                            });

                            // The input dialog closes right after sending; the result arrives
                            // later through the listener above.
                            activityInput.dismiss();
                        }
                    }
                };
                activityInput.exitClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        activityInput.dismiss();
                    }
                };
                activityInput.show(DelegateControllers.favoriteFragment.navigation_controller.getSupportFragmentManager(), "input");
            }));

            // The share action is offered only for a non-null link; it puts the link as plain text
            // into a system chooser.
            if(data.getLink() != null)
            {
                alert_view.addAction(new AlertAction("Поделиться", AlertActionStyle.DEFAULT, action -> {
                    // Any exception from starting the chooser is swallowed, so a failed share
                    // leaves the sheet closed and shows nothing.
                    try {
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, data.getLink());
                        sendIntent.setType("text/plain");
                        DelegateControllers.favoriteFragment.navigation_controller.startActivity(Intent.createChooser(sendIntent, "Поделиться ссылкой"));
                    } catch (Exception ex) { }

                }));
            }

            alert_view.show(DelegateControllers.favoriteFragment.navigation_controller);
        }

        /**
         * Sends a "touch" request for this event id to the favourites endpoint.
         */
        private void favorite(String id, CheckBox favorite) {

            // isInEditing is the guard: while a favourite or report request is running, further
            // taps return here without sending anything.
            if(DelegateControllers.favoriteFragment.isInEditing) return;
            DelegateControllers.favoriteFragment.isInEditing = true;
            if(DelegateControllers.favoriteFragment.timer != null) DelegateControllers.favoriteFragment.timer.cancel();

            DelegateControllers.favoriteFragment.hud = KProgressHUD.create(favorite.getContext())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setBackgroundColor(Color.parseColor("#2B2A2A"))
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f)
                    .show();

            // The form fields are the account token, action "touch", type "events" and the event
            // id.
            FormBody.Builder show_actions = new FormBody.Builder();
            show_actions.add("token", AccountsManager.getToken());
            show_actions.add("action", "touch");
            show_actions.add("type", "events");
            show_actions.add("id", id);

            // The callbacks dismiss the HUD and clear isInEditing before handling the result;
            // every path ends in either load() or add_timer(), so the paused timer resumes.
            Connection.getInstance().makePostRequest(Connection.Connection_Flags.Favorite, show_actions, new ConnectionListener() {
                @Override
                public void onSuccess(byte[] response) {

                    if(DelegateControllers.favoriteFragment.hud.isShowing()) DelegateControllers.favoriteFragment.hud.dismiss();
                    DelegateControllers.favoriteFragment.isInEditing = false;

                    try {

                        String response_json_str = new String(response);
                        JSONObject response_json = new JSONObject(response_json_str);

                        // Only a JSON reply with status 1 counts as success and reloads the whole
                        // list through load().
                        if(response_json.has("status")) {
                            if(response_json.getInt("status") == 1) {

                                DelegateControllers.favoriteFragment.isInEditing = false;
                                DelegateControllers.favoriteFragment.load();
                            }
                            else
                            {
                                // A reply with another status, a reply with no status, or one that
                                // fails to parse flips the checkbox back to its state before the
                                // tap.
                                favorite.setChecked(!favorite.isChecked());

                                DelegateControllers.favoriteFragment.isInEditing = false;
                                DelegateControllers.favoriteFragment.add_timer();
                            }
                        }
                        else
                        {
                            favorite.setChecked(!favorite.isChecked());

                            DelegateControllers.favoriteFragment.isInEditing = false;
                            DelegateControllers.favoriteFragment.add_timer();
                        }

                    } catch (Exception e) {

                        favorite.setChecked(!favorite.isChecked());

                        DelegateControllers.favoriteFragment.isInEditing = false;
                        DelegateControllers.favoriteFragment.add_timer();
                    }
                }

                @Override
                public void onProgress(double progress) { }

                // A network failure does the same undo and timer restart as a rejected reply;
                // onProgress above is ignored.
                @Override
                public void onFailure() {

                    if(DelegateControllers.favoriteFragment.hud.isShowing()) DelegateControllers.favoriteFragment.hud.dismiss();
                    favorite.setChecked(!favorite.isChecked());
                    DelegateControllers.favoriteFragment.isInEditing = false;
                    DelegateControllers.favoriteFragment.add_timer();
                }
            });
        }
    }

    /**
     * Holds the single row after the events, used to show the empty-list message.
     */
    class FooterViewHolder extends RecyclerView.ViewHolder {

        TextView footerText;

        FooterViewHolder(@NonNull View itemView) {
            super(itemView);
            footerText = itemView.findViewById(R.id.footer_text);
        }
    }

    /**
     * Inflates the event card or the footer layout by view type; null is returned for any other
     * type, which getItemViewType never produces.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == TYPE_ITEM) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.main_events_view, parent, false);
            return new ItemViewHolder(v);
        } else if (viewType == TYPE_FOOTER) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.footer_view, parent, false);
            return new FooterViewHolder(v);
        }
        return null;
    }

    /**
     * Position size() is the footer: with 3 events, positions 0–2 are items and position 3 is the
     * footer.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == favoritesList.size()) return TYPE_FOOTER;
        return TYPE_ITEM;
    }

    /**
     * The instanceof checks choose the binding, so the footer position never indexes
     * favoritesList.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        if(holder instanceof ItemViewHolder) ((ItemViewHolder)holder).bind(favoritesList.get(position));

        if(holder instanceof FooterViewHolder)
        {
            ((FooterViewHolder)holder).footerText.setText("Ваш список избранного сейчас пуст");

            // The message is visible only when there are no events; otherwise the footer stays
            // INVISIBLE but still takes up space.
            if(favoritesList.size() == 0) ((FooterViewHolder)holder).footerText.setVisibility(View.VISIBLE);
            else ((FooterViewHolder)holder).footerText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * One more than the event count to make room for the footer, so an empty list still gives one
     * row.
     */
    @Override
    public int getItemCount() {
        return favoritesList.size() + 1;
    }

    /**
     * Copies the given elements into the adapter's own list and redraws every row, since no
     * per-item change is worked out.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void setItems(List<GetFavorites.GetFavoritesEvents> list) {
        this.favoritesList.clear();
        this.favoritesList.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * After clearing, the footer at position 0 is the only row and shows the empty message.
     */
    public void clearItems() {
        this.favoritesList.clear();
        notifyDataSetChanged();
    }
}

/*
 * Feeds a RecyclerView with a list of event cards followed by one trailing footer row that shows
 * either an empty-list message or a loading spinner. The list is replaced wholesale through
 * setItems or clearItems, and onViewAttachedToWindow asks the main fragment to load more pages
 * near the end or to reset at the top. Each card binds cover, date, guest counts, status colour
 * and tag icons, and wires taps to open the event, the owner, a favourite toggle or a long-press
 * action sheet. The favourite toggle and the report dialog use the main fragment's isInEditing
 * flag, progress hud and refresh timer, which are all reached through DelegateControllers.
 */
package com.f2p.face2place.handlers.adapters.main;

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
import com.f2p.face2place.controllers.filters.MainFiltersFragment;
import com.f2p.face2place.controllers.other.ActivityInput;
import com.f2p.face2place.handlers.jsonformats.GetInfo;
import com.f2p.face2place.managers.PlaceInfoManager;
import com.f2p.face2place.managers.ReportManager;
import com.f2p.face2place.managers.event.EventInfoManager;
import com.f2p.face2place.managers.profile.AccountsManager;
import com.f2p.face2place.managers.profile.ProfileManager;
import com.f2p.face2place.managers.profile.UserProfileManager;
import com.irozon.alertview.AlertView;
import com.irozon.alertview.enums.AlertActionStyle;
import com.irozon.alertview.enums.AlertStyle;
import com.irozon.alertview.enums.AlertTheme;
import com.irozon.alertview.objects.AlertAction;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.vanniktech.emoji.EmojiTextView;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

import org.json.JSONObject;

/**
 * The adapter always reports one more row than there are events. Positions 0 to size-1 are event
 * cards and position size is the footer, so an empty list still shows a single footer row.
 */
public class EventsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType and checked in onCreateViewHolder; only these
     * two values are ever produced.
     */
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_FOOTER = 0;

    /**
     * Backing list owned by the adapter; callers pass in lists whose contents are copied into it,
     * so later changes to the caller's list do not reach the adapter.
     */
    private final List<GetInfo.GetInfoEvents> eventsList = new ArrayList<>();
    /**
     * Whether the footer should show its spinner while events are present; it is read only when
     * the footer is bound.
     */
    private Boolean isLoadingIndicatorEnabled = false;

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view type comes from getItemViewType, so the footer layout is inflated only for the
        // last position.
        if (viewType == TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_events_view, parent, false);
            return new EventsAdapter.ItemViewHolder(view);
        } else if (viewType == TYPE_FOOTER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.footer_view, parent, false);
            return new EventsAdapter.FooterViewHolder(view);
        }
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        // With 3 events, positions 0 to 2 map to TYPE_ITEM and position 3, which equals size, maps
        // to TYPE_FOOTER.
        if (position == eventsList.size()) {
            return TYPE_FOOTER;
        } else {
            return TYPE_ITEM;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Event rows bind the event at the same index; the footer position never reaches
        // eventsList.get, so it cannot go out of range.
        if (holder instanceof ItemViewHolder) {
            ((ItemViewHolder) holder).bind(eventsList.get(position));
        }
        if (holder instanceof FooterViewHolder) {
            EventsAdapter.FooterViewHolder currentHolder = (EventsAdapter.FooterViewHolder) holder;

            currentHolder.footerText.setText("Событий сейчас нет");

            // When the list is empty only the message is shown and the spinner is left in whatever
            // state the view already had. When events exist the message is hidden and the spinner
            // follows isLoadingIndicatorEnabled.
            if (eventsList.size() == 0) {
                currentHolder.footerText.setVisibility(View.VISIBLE);
            } else {
                currentHolder.footerText.setVisibility(View.GONE);

                if (isLoadingIndicatorEnabled) {
                    currentHolder.activityIndicator.setVisibility(View.VISIBLE);
                    currentHolder.activityIndicator.smoothToShow();
                } else {
                    currentHolder.activityIndicator.setVisibility(View.GONE);
                    currentHolder.activityIndicator.hide();
                }
            }
        }
    }

    /**
     * Drives paging: when the row prefetch-index places before the footer comes on screen, the
     * main fragment is asked for more events. When row 0 appears, it is asked to reset instead.
     */
    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);

        // Layout position is read at attach time, so it reflects the row's place after any pending
        // list change has been laid out.
        int position = holder.getLayoutPosition();

        // The count-of-1 check keeps a footer-only list from asking for more. Example: 20 events
        // give 21 items; with a prefetch index of 5, attaching position 21 - 1 - 5 = 15 calls
        // needAdd. Because this branch is tested first, if that target position is 0 the call is
        // needAdd rather than needReset.
        if (getItemCount() != 1 && ((getItemCount() - 1) - ProfileManager.getPrefetchIndex()) == position) {
            DelegateControllers.mainFragment.needAdd();
        } else if (position == 0) {
            DelegateControllers.mainFragment.needReset();
        }
    }

    @Override
    public int getItemCount() {
        // The extra 1 is the footer row.
        return eventsList.size() + 1;
    }

    /**
     * Clears, then refills, then redraws every row, so the displayed list is always exactly
     * newItems.
     */
    public void setItems(List<GetInfo.GetInfoEvents> newItems) {
        eventsList.clear();
        eventsList.addAll(newItems);
        notifyDataSetChanged();
    }

    /**
     * Only enabling forces a redraw. Disabling just stores the flag, and the spinner is hidden the
     * next time the footer is bound.
     */
    public void loadingIndicatorEnable(Boolean val) {
        isLoadingIndicatorEnabled = val;

        if (val) {
            notifyDataSetChanged();
        }
    }

    public void clearItems() {
        eventsList.clear();
        notifyDataSetChanged();
    }

    /**
     * Holds views for one event card. Holders are recycled, so bind resets every piece of state it
     * later changes conditionally.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {

        private final EmojiTextView date, title, time, by, count, status_text;
        private final ProgressView event_progress;
        private final ImageView avatar, icon_money, icon_money_glow, icon_money_fill, icon_global, icon_locked, icon_unlocked, icon_online, icon_user;
        private final CheckBox favorite;
        private final LinearLayout status_layout;

        ItemViewHolder(View itemView) {
            super(itemView);

            avatar = itemView.findViewById(R.id.avatar);

            date = itemView.findViewById(R.id.date);

            title = itemView.findViewById(R.id.title);

            time = itemView.findViewById(R.id.time);

            event_progress = itemView.findViewById(R.id.event_progress);
            // The three colour strings are handed to the progress view once per holder, and
            // animation is turned off so the bar jumps straight to the value set in bind.
            event_progress.init("#FF9482", "#F869D5", "#7D77FF");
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

        @SuppressLint("DefaultLocale")
        void bind(GetInfo.GetInfoEvents events) {
            // Glide ties the cover load to itemView, so a request started for an earlier event is
            // replaced when the holder is rebound.
            Glide.with(itemView).load(events.getCover()).into(avatar);

            // The primary colour is optional. A missing or empty value leaves the avatar
            // background as it was, and any string Color.parseColor rejects is ignored so binding
            // continues.
            if (events.getPrimaryColor() != null && !events.getPrimaryColor().isEmpty()) {
                try {
                    avatar.setBackgroundColor(Color.parseColor(events.getPrimaryColor()));
                } catch (Exception ignore) {
                }
            }

            date.setText(events.getDate());

            title.setText(events.getTitle());

            title.post(new Runnable() {
                @Override
                public void run() {
                    int lineCount = title.getLineCount();
                }
            });

            time.setText(events.getTimeRange());

            // The processed value is treated as a percentage and scaled to a fraction for the
            // progress bar; for example, 45 becomes 0.45.
            float status = Float.valueOf(events.getStatus().getProcessed()) / 100.0f;

            event_progress.set(status);

            by.setText(events.getOwner().getName());

            // Guest counts are shown only when both now and total are present; otherwise the count
            // and the user icon become INVISIBLE, which keeps their space in the layout.
            if ((events.getGuests() != null) &&
                    (events.getGuests().getTotal() != null) &&
                    (events.getGuests().getNow() != null))
            {
                // Counts above a thousand are shortened with one decimal, and each later test
                // overwrites the earlier text, so the largest matching unit wins. For example,
                // 1500 becomes "1.5k", 2500000 becomes "2.5m", and exactly 1000 stays "1000"
                // because the tests are strictly greater than.
                String now = String.valueOf(events.getGuests().getNow());
                if (events.getGuests().getNow() > 1000) {
                    now = String.format("%.1fk", ((double)events.getGuests().getNow() / 1000));
                }
                if (events.getGuests().getNow() > 1000000) {
                    now = String.format("%.1fm", ((double)events.getGuests().getNow() / 1000000));
                }
                if (events.getGuests().getNow() > 1000000000) {
                    now = String.format("%.1fb", ((double)events.getGuests().getNow() / 1000000000));
                }

                // String.format uses the default locale, which may write a comma as the decimal
                // mark. Dropping ",0" first turns "2,0m" into "2m", and the second replace turns
                // "1,5k" into "1.5k".
                now = now.replace(",0", "");
                now = now.replace(",", ".");

                // Total uses the same shortening steps as now, giving text such as "12/1.5k".
                String total = String.valueOf(events.getGuests().getTotal());
                if (events.getGuests().getTotal() > 1000) {
                    total = String.format("%.1fk", ((double)events.getGuests().getTotal() / 1000));
                }
                if (events.getGuests().getTotal() > 1000000) {
                    total = String.format("%.1fm", ((double)events.getGuests().getTotal() / 1000000));
                }
                if (events.getGuests().getTotal() > 1000000000) {
                    total = String.format("%.1fb", ((double)events.getGuests().getTotal() / 1000000000));
                }

                total = total.replace(",0", "");
                total = total.replace(",", ".");

                count.setVisibility(View.VISIBLE);
                count.setText(String.format("%s/%s", now, total));
                icon_user.setVisibility(View.VISIBLE);
            } else {
                count.setVisibility(View.INVISIBLE);
                icon_user.setVisibility(View.INVISIBLE);
            }

            // The text colour is reset to grey before the switch because only the red case changes
            // it. Without this, a recycled card that once showed red status would keep white text.
            status_text.setTextColor(Color.parseColor("#525252"));
            status_text.setText(events.getStatus().getText());

            favorite.setChecked(events.getFavorite());

            // Status colour codes 0 to 3 pick red, green, yellow or grey backgrounds; any other
            // code leaves the background from the holder's previous bind.
            switch (events.getStatus().getColor()) {
                case 3:
                    status_layout.setBackgroundResource(R.drawable.main_view_status_gray);
                    break;
                case 2:
                    status_layout.setBackgroundResource(R.drawable.main_view_status_yellow);
                    break;
                case 1:
                    status_layout.setBackgroundResource(R.drawable.main_view_status_green);
                    break;
                case 0:
                    status_text.setTextColor(Color.WHITE);
                    status_layout.setBackgroundResource(R.drawable.main_view_status_red);
                    break;
            }

            // The owner name opens a user profile or a place page depending on the owner type; for
            // any other type no listener is set here.
            switch (events.getOwner().getType()) {
                case "user": {
                    by.setOnClickListener(view -> UserProfileManager.open(DelegateControllers.mainFragment.navigation_controller, events.getOwner().getId()));
                    break;
                }
                case "place": {
                    by.setOnClickListener(view -> PlaceInfoManager.open(DelegateControllers.mainFragment.navigation_controller, events.getOwner().getId()));
                    break;
                }
            }

            // Every tag icon, including the favourite checkbox, is hidden first so a recycled card
            // shows only the tags of the event now bound.
            favorite.setVisibility(View.GONE);
            icon_money.setVisibility(View.GONE);
            icon_money_glow.setVisibility(View.GONE);
            icon_money_fill.setVisibility(View.GONE);
            icon_global.setVisibility(View.GONE);
            icon_locked.setVisibility(View.GONE);
            icon_unlocked.setVisibility(View.GONE);
            icon_online.setVisibility(View.GONE);

            if (events.getIconTags() != null && !events.getIconTags().isEmpty()) {
                // At most the first four tags are examined, indices 0 to 3. Unknown tags are
                // skipped, and a repeated tag simply shows the same icon again.
                for (int i = 0; (i < events.getIconTags().size()) && (i <= 3); ++i) {
                    switch (events.getIconTags().get(i)) {
                        case "like":
                            favorite.setVisibility(View.VISIBLE);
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

                        case "global":
                            icon_global.setVisibility(View.VISIBLE);
                            break;

                        case "lock":
                            icon_locked.setVisibility(View.VISIBLE);
                            break;

                        case "lock_open":
                            icon_unlocked.setVisibility(View.VISIBLE);
                            break;

                        case "live":
                            icon_online.setVisibility(View.VISIBLE);
                            break;

                        default:
                            break;
                    }
                }
            }

            // A tap on the card opens the event by id through the main fragment's navigation
            // controller.
            itemView.setOnClickListener(view -> EventInfoManager.open(DelegateControllers.mainFragment.navigation_controller, events.getId()));

            // By the time this listener runs, the CheckBox has already toggled its own checked
            // state; favorite() reverses it if the request does not succeed.
            favorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    favorite(events.getId(), favorite);
                }
            });

            // Returning true consumes the long press, so it does not also count as a normal tap on
            // the card.
            itemView.setOnLongClickListener(v -> {
                open_actions(itemView, events);
                return true;
            });
        }

        /**
         * Builds a dark iOS-style action sheet whose message is the optional owner name, then the
         * title and date. The share action is added only when the event has a link; filter and
         * report actions are always present.
         */
        public void open_actions(View v, GetInfo.GetInfoEvents events) {
            String title = "Выберите действие:";
            String message = "";

            // A blank or whitespace-only owner name is left out instead of leaving a dangling
            // separator.
            if (events.getOwner().getName().trim().length() != 0) {
                message += events.getOwner().getName() + ": ";
            }

            message += events.getTitle() + ", " + events.getDate();

            final AlertView alert = new AlertView(title, message, AlertStyle.IOS);
            alert.setTheme(AlertTheme.DARK);

            if (events.getLink() != null) {
                alert.addAction(new AlertAction("Поделиться", AlertActionStyle.DEFAULT, action -> {
                    try {
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, events.getLink());
                        // The chooser is started from the main fragment's navigation controller;
                        // any exception while starting it is swallowed.
                        DelegateControllers.mainFragment.navigation_controller.startActivity(Intent.createChooser(shareIntent, "Поделиться ссылкой"));
                    } catch (Exception e) {
                    }
                }));
            }

            alert.addAction(new AlertAction("Отфильтровать", AlertActionStyle.DEFAULT, action -> {
                MainFiltersFragment filters = MainFiltersFragment.newInstance();
                // The filter sheet is shown on the tab controller's fragment manager under the tag
                // "main_filter".
                filters.show(DelegateControllers.tabController.getSupportFragmentManager(), "main_filter");
            }));

            alert.addAction(new AlertAction("Пожаловаться", AlertActionStyle.DEFAULT, action -> {
                ActivityInput input = ActivityInput.newInstance();

                input.title = "Пожаловаться";
                input.text = "Расскажите, что не так с этим событием";

                input.doneClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Empty input does nothing and leaves the dialog open. Otherwise the
                        // shared editing flag is set and a non-cancellable hud is shown before the
                        // report is sent.
                        String text = input.input.getText().toString();

                        if (!text.isEmpty()) {
                            DelegateControllers.mainFragment.isInEditing = true;

                            DelegateControllers.mainFragment.hud = KProgressHUD.create(view.getContext()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                    .setBackgroundColor(Color.parseColor("#2B2A2A"))
                                    .setCancellable(false)
                                    .setAnimationSpeed(2)
                                    .setDimAmount(0.5f)
                                    .show();

                            ReportManager.send("event", text, events.getId(), new ReportManager.OnResultReportListener() {
                                @Override
                                public void onResult(Boolean status, String str) {
                                    // The hud is dismissed and the editing flag cleared before the
                                    // result is examined, so both happen on success and on
                                    // failure.
                                    if (DelegateControllers.mainFragment.hud.isShowing()) {
                                        DelegateControllers.mainFragment.hud.dismiss();
                                    }

                                    DelegateControllers.mainFragment.isInEditing = false;

                                    // A server-provided message is preferred over the built-in
                                    // text in both branches. Either way, the refresh timer is
                                    // restarted when the main fragment says an update is needed
                                    // and places have loaded.
                                    if (status) {
                                        if (str != null) {
                                            Components.toast(DelegateControllers.mainFragment.navigation_controller, str);
                                        } else {
                                            Components.toast(DelegateControllers.mainFragment.navigation_controller, "Обращение отправлено");
                                        }

                                        if (DelegateControllers.mainFragment.isNeedUpdate(DelegateControllers.mainFragment.isOpenPlaces) && DelegateControllers.mainFragment.isPlacesLoaded) {
                                            DelegateControllers.mainFragment.add_timer();
                                        }
                                    } else {
                                        if (str != null) {
                                            Components.toast(DelegateControllers.mainFragment.navigation_controller, str, "error");
                                        } else {
                                            Components.toast(DelegateControllers.mainFragment.navigation_controller, "Не удалось отправить обращение", "error");
                                        }

                                        if (DelegateControllers.mainFragment.isNeedUpdate(DelegateControllers.mainFragment.isOpenPlaces) && DelegateControllers.mainFragment.isPlacesLoaded) {
                                            DelegateControllers.mainFragment.add_timer();
                                        }
                                    }
                                }
                            });

                            // The dialog closes right after the report is sent, without waiting
                            // for the result callback.
                            input.dismiss();
                        }
                    }
                };

                input.exitClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        input.dismiss();
                    }
                };

                input.show(DelegateControllers.mainFragment.navigation_controller.getSupportFragmentManager(), "input");
            }));

            alert.show(DelegateControllers.mainFragment.navigation_controller);
        }

        /**
         * Toggles the event's favourite state on the server. The shared isInEditing flag stops a
         * second request from starting while one is in flight, and the main fragment's refresh
         * timer is cancelled so no reload runs meanwhile. The hud and flag are cleared on every
         * outcome.
         */
        private void favorite(String event_id, final CheckBox favorite) {
            if (DelegateControllers.mainFragment.isInEditing) {
                return;
            }

            DelegateControllers.mainFragment.isInEditing = true;

            if (DelegateControllers.mainFragment.timer != null) {
                DelegateControllers.mainFragment.timer.cancel();
                DelegateControllers.mainFragment.timer = null;
            }

            DelegateControllers.mainFragment.hud = KProgressHUD.create(favorite.getContext()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setBackgroundColor(Color.parseColor("#2B2A2A"))
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f)
                    .show();

            // Form fields for the request: account token, action "touch", type "events" and the
            // event id.
            FormBody.Builder args = new FormBody.Builder().add("token", AccountsManager.getToken()).add("action", "touch").add("type", "events").add("id", event_id);

            Connection.getInstance().makePostRequest(Connection.Connection_Flags.Favorite, args, new ConnectionListener() {
                @Override
                public void onSuccess(byte[] data) {
                    if (DelegateControllers.mainFragment.hud.isShowing()) {
                        DelegateControllers.mainFragment.hud.dismiss();
                    }

                    DelegateControllers.mainFragment.isInEditing = false;

                    try {
                        JSONObject jsonObject = new JSONObject(new String(data));

                        // Only a status of 1 counts as success. It keeps the checkbox as the user
                        // left it and reloads the current list if an update is needed and events
                        // are loaded; the timer is cancelled again just before reload. Any other
                        // status restores the checkbox and may restart the timer.
                        if (jsonObject.has("status")) {
                            if (jsonObject.getInt("status") == 1) {
                                DelegateControllers.mainFragment.isInEditing = false;

                                if (DelegateControllers.mainFragment.isNeedUpdate(!DelegateControllers.mainFragment.isFirstPlaces) && DelegateControllers.mainFragment.isEventsLoaded) {
                                    if (DelegateControllers.mainFragment.timer != null) {
                                        DelegateControllers.mainFragment.timer.cancel();
                                        DelegateControllers.mainFragment.timer = null;
                                    }

                                    DelegateControllers.mainFragment.load(!DelegateControllers.mainFragment.isFirstPlaces, true);
                                }
                            } else {
                                favorite.setChecked(!favorite.isChecked());

                                DelegateControllers.mainFragment.isInEditing = false;

                                if (DelegateControllers.mainFragment.isNeedUpdate(DelegateControllers.mainFragment.isOpenPlaces) && DelegateControllers.mainFragment.isPlacesLoaded) {
                                    DelegateControllers.mainFragment.add_timer();
                                }
                            }
                        } else {
                            // A reply without a status field is handled like a rejected one.
                            favorite.setChecked(!favorite.isChecked());

                            DelegateControllers.mainFragment.isInEditing = false;

                            if (DelegateControllers.mainFragment.isNeedUpdate(DelegateControllers.mainFragment.isOpenPlaces) && DelegateControllers.mainFragment.isPlacesLoaded) {
                                DelegateControllers.mainFragment.add_timer();
                            }
                        }
                    } catch (Exception e) {
                        // A body that cannot be parsed as JSON also restores the checkbox.
                        favorite.setChecked(!favorite.isChecked());

                        DelegateControllers.mainFragment.isInEditing = false;

                        if (DelegateControllers.mainFragment.isNeedUpdate(DelegateControllers.mainFragment.isOpenPlaces) && DelegateControllers.mainFragment.isPlacesLoaded) {
                            DelegateControllers.mainFragment.add_timer();
                        }
                    }
                }

                @Override
                public void onProgress(double v) {
                }

                @Override
                public void onFailure() {
                    // A network failure takes the same recovery path as a rejected reply: the hud
                    // is dismissed, the checkbox restored, the lock released and the timer
                    // possibly restarted.
                    if (DelegateControllers.mainFragment.hud.isShowing()) {
                        DelegateControllers.mainFragment.hud.dismiss();
                    }

                    favorite.setChecked(!favorite.isChecked());

                    DelegateControllers.mainFragment.isInEditing = false;

                    if (DelegateControllers.mainFragment.isNeedUpdate(DelegateControllers.mainFragment.isOpenPlaces) && DelegateControllers.mainFragment.isPlacesLoaded) {
                        DelegateControllers.mainFragment.add_timer();
                    }
                }
            });
        }
    }

    /**
     * Holds the trailing row's message text and spinner; the adapter's onBindViewHolder decides
     * which of the two is visible.
     */
    class FooterViewHolder extends RecyclerView.ViewHolder {
        TextView footerText;
        AVLoadingIndicatorView activityIndicator;

        FooterViewHolder(View itemView) {
            super(itemView);
            footerText = itemView.findViewById(R.id.footer_text);
            activityIndicator = itemView.findViewById(R.id.activityIndicator);
        }
    }
}

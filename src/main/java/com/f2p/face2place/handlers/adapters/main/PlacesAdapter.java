/*
 * Feeds a RecyclerView with one list built from two sources: check-in advice rows first, then feed
 * rows, then a single footer row that always ends the list. Rows map to positions by offset:
 * advice i sits at i, feed j at advicesList.size() + j, and the footer at the combined size. Taps
 * open place, map, profile or gallery screens through the shared main fragment in
 * DelegateControllers. Long presses open action menus whose server calls go through
 * checkin_actions, ReportManager or CheckinPlacesManager. Each such call sets the fragment's
 * isInEditing flag, shows a progress HUD stored on the fragment, and on finishing clears the HUD
 * or restarts the fragment's refresh timer.
 */
package com.f2p.face2place.handlers.adapters.main;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.blogspot.atifsoftwares.animatoolib.Animatoo;
import com.bumptech.glide.Glide;
import com.f2p.face2place.R;
import com.f2p.face2place.classes.Components;
import com.f2p.face2place.classes.DelegateControllers;
import com.f2p.face2place.controllers.cameras.ActivityCheckinSelectPlace;
import com.f2p.face2place.controllers.filters.MainFiltersFragment;
import com.f2p.face2place.controllers.gallery.ActivityGalleryController;
import com.f2p.face2place.controllers.gallery.GalleryHandler;
import com.f2p.face2place.controllers.other.ActivityInput;
import com.f2p.face2place.handlers.jsonformats.GetCheckinPlace;
import com.f2p.face2place.handlers.jsonformats.GetInfo;
import com.f2p.face2place.managers.PlaceInfoManager;
import com.f2p.face2place.managers.ReportManager;
import com.f2p.face2place.managers.checkin.CheckinManager;
import com.f2p.face2place.managers.checkin.CheckinPlacesManager;
import com.f2p.face2place.managers.debug.DebugOptionsManager;
import com.f2p.face2place.managers.map.MapObjectLocationManager;
import com.f2p.face2place.managers.profile.ProfileManager;
import com.f2p.face2place.managers.profile.UserProfileManager;
import com.irozon.alertview.AlertView;
import com.irozon.alertview.enums.AlertActionStyle;
import com.irozon.alertview.enums.AlertStyle;
import com.irozon.alertview.enums.AlertTheme;
import com.irozon.alertview.objects.AlertAction;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.vanniktech.emoji.EmojiTextView;
import com.varunjohn1990.iosdialogs4android.IOSDialog;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.List;

/**
 * Owns both row lists. They change only through setItems, setManualItems, clearItems and the local
 * edits in checkin_actions, and each of these calls notifyDataSetChanged afterwards.
 */
public class PlacesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes. getItemViewType returns them and onCreateViewHolder matches on them to pick
     * the layout and holder class.
     */
    private static final int TYPE_FOOTER = 0;
    private static final int TYPE_ADVICE = 1;
    private static final int TYPE_FEED = 2;

    /**
     * Advice rows come before the feed. Null entries are allowed and bind as fixed demo rows (see
     * setManualItems).
     */
    private List<GetInfo.GetInfoPlacesAdvices> advicesList;
    /**
     * Feed rows. The index of a feed row inside this list, not its adapter position, is what
     * FeedViewHolder.bind and open_gallery receive.
     */
    private List<GetInfo.GetInfoPlacesFeed> feedList;
    /**
     * Static, so a value set through loadingIndicatorEnable on one adapter is seen by every
     * instance. Only footer binding reads it.
     */
    private static Boolean isLoadingIndicatorEnabled = false;

    /**
     * Starts with both lists empty, so getItemCount is 1 and only the footer, showing its
     * empty-list text, is displayed.
     */
    public PlacesAdapter() {
        this.advicesList = new ArrayList<>();
        this.feedList = new ArrayList<>();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Advice and feed rows inflate the same layout. Each holder's bind makes its own section
        // (R.id.invite or R.id.feed) visible.
        if (viewType == TYPE_ADVICE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_places_view, parent, false);
            return new AdviceViewHolder(view);
        } else if (viewType == TYPE_FEED) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_places_view, parent, false);
            return new FeedViewHolder(view);
        } else if (viewType == TYPE_FOOTER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.footer_view, parent, false);
            return new FooterViewHolder(view);
        }
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        // The footer check comes first because the footer's position equals the combined list
        // size. With 2 advices and 3 feed items, positions 0–1 are advice, 2–4 are feed and 5 is
        // the footer.
        if (position == advicesList.size() + feedList.size()) {
            return TYPE_FOOTER;
        } else if (position < advicesList.size()) {
            return TYPE_ADVICE;
        } else if ((position - advicesList.size()) < feedList.size()) {
            return TYPE_FEED;
        }

        return -1;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Dispatches on holder class rather than view type. Only one of the three instanceof
        // checks can match a given holder.
        if (holder instanceof AdviceViewHolder) {
            // For advice rows the adapter position is the list index directly.
            GetInfo.GetInfoPlacesAdvices advices = advicesList.get(position);
            AdviceViewHolder viewHolder = (AdviceViewHolder) holder;
            viewHolder.bind(advices, position);
        }
        if (holder instanceof FeedViewHolder) {
            // Feed rows subtract the advice count. With 2 advices, position 3 reads feedList index
            // 1 and binds with index 1, which later becomes the gallery start index.
            GetInfo.GetInfoPlacesFeed data = feedList.get(position - advicesList.size());
            FeedViewHolder viewHolder = (FeedViewHolder) holder;
            viewHolder.bind(data, position - advicesList.size());
        }
        if (holder instanceof FooterViewHolder) {
            FooterViewHolder footerHolder = (FooterViewHolder) holder;
            // The "no places found" text is shown only when both lists are empty. Otherwise it is
            // hidden and the spinner follows the static loading flag. In the empty case the
            // spinner's visibility is left as last bound.
            footerHolder.footerText.setText("Места не обнаружены");
            if (advicesList.size() + feedList.size() == 0) {
                footerHolder.footerText.setVisibility(View.VISIBLE);
            } else {
                footerHolder.footerText.setVisibility(View.GONE);
                if (isLoadingIndicatorEnabled) {
                    footerHolder.activityIndicator.setVisibility(View.VISIBLE);
                    footerHolder.activityIndicator.show();
                } else {
                    footerHolder.activityIndicator.setVisibility(View.GONE);
                    footerHolder.activityIndicator.hide();
                }
            }
        }
    }

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);

        // Load-more trigger: when the attached row is getPrefetchIndex() rows before the footer,
        // the main fragment is asked to add more.
        final int position = holder.getLayoutPosition();
        // With 20 data rows (count 21) and a prefetch index of 5, attaching position 15 calls
        // needAdd. When the count is 1 (footer only), needAdd is never called. In that case
        // attaching position 0, like attaching position 0 on any other non-trigger row, calls
        // needReset.
        if (getItemCount() != 1 &&
                (getItemCount() - 1 - ProfileManager.getPrefetchIndex()) == position) {
            DelegateControllers.mainFragment.needAdd();
        } else {
            if (position == 0) {
                DelegateControllers.mainFragment.needReset();
            }
        }
    }

    @Override
    public int getItemCount() {
        // The extra 1 is the footer row, which is always present, even when both lists are empty.
        return (advicesList.size() + feedList.size()) + 1;
    }

    // MARK: Common
    public void setItems(List<GetInfo.GetInfoPlacesAdvices> advices, List<GetInfo.GetInfoPlacesFeed> feed) {
        // Copies the elements into the adapter's own lists, so later changes to the caller's lists
        // are not shown until setItems runs again. Both arguments must be non-null because addAll
        // is called on them.
        advicesList.clear();
        feedList.clear();
        advicesList.addAll(advices);
        feedList.addAll(feed);
        notifyDataSetChanged();
    }

    /**
     * Empties the feed and puts two null advices in place, so getItemCount is 3.
     * AdviceViewHolder.bind then renders its two fixed demo rows for positions 0 and 1.
     */
    public void setManualItems() {
        advicesList.clear();
        feedList.clear();
        advicesList.add(null);
        advicesList.add(null);
        notifyDataSetChanged();
    }

    /**
     * Only enabling forces a redraw. Disabling just stores the flag, so a visible spinner stays
     * until the footer is bound again by some other change.
     */
    public void loadingIndicatorEnable(Boolean enable) {
        isLoadingIndicatorEnabled = enable;
        if (enable) {
            notifyDataSetChanged();
        }
    }

    /**
     * Leaves only the footer, which then shows its empty-list text.
     */
    public void clearItems() {
        advicesList.clear();
        feedList.clear();
        notifyDataSetChanged();
    }

    // MARK: Advice
    @SuppressLint("NonConstantResourceId")
    class AdviceViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout layout;

        private ImageView invite_icon;
        private EmojiTextView place_invite_name;
        private EmojiTextView invite_address;
        private EmojiTextView invite_city;
        private EmojiTextView invite_date;
        private Button confirm;
        private Button reject;
        private ImageView separator;

        /**
         * Looks up each invite-section view once. The same holder is reused for other advices, so
         * bind must reset everything it sets.
         */
        AdviceViewHolder(@NonNull View itemView) {
            super(itemView);
            layout = itemView.findViewById(R.id.invite);

            invite_icon = itemView.findViewById(R.id.invite_icon);
            place_invite_name = itemView.findViewById(R.id.place_invite_name);
            invite_address = itemView.findViewById(R.id.invite_address);
            invite_city = itemView.findViewById(R.id.invite_city);
            invite_date = itemView.findViewById(R.id.invite_date);
            confirm = itemView.findViewById(R.id.confirm);
            reject = itemView.findViewById(R.id.reject);
            separator = itemView.findViewById(R.id.separator);
        }

        @SuppressLint("SetTextI18n")
        void bind(GetInfo.GetInfoPlacesAdvices advices, int position) {
            // Set on every bind because the holder may be recycled.
            layout.setVisibility(View.VISIBLE);

            if (advices == null) {
                // Demo entries shown by setManualItems()
                if (position == 0) {
                    // Position 0 gets the first fixed demo row and every other position gets the
                    // second. Both use the same city text.
                    Glide.with(itemView).load("https://app-assets.example/icons/t_w_service.png").into(invite_icon);
                    place_invite_name.setText("Сервисный центр Apple");
                    invite_address.setText("Ул. Решетникова 29");
                    invite_city.setText("г. Санкт-Петербург");
                    invite_date.setText("2 часа назад");
                } else {
                    Glide.with(itemView).load("https://app-assets.example/icons/t_w_bar.png").into(invite_icon);
                    place_invite_name.setText("Arzon");
                    invite_address.setText("Ул. Елизаровская 34");
                    invite_city.setText("г. Санкт-Петербург");
                    invite_date.setText("5 часов назад");
                }
            } else {

                // separator is shown only after the last advice
                separator.setVisibility(View.GONE);
                // Hidden first because a recycled holder may have been the last row before. With 3
                // advices, only position 2 shows it.
                if (position == advicesList.size() - 1) {
                    separator.setVisibility(View.VISIBLE);
                }

                Glide.with(itemView).load(advices.getIcon()).into(invite_icon);
                place_invite_name.setText(advices.getName());
                invite_address.setText(advices.getAddress());
                invite_city.setText(advices.getCity());
                invite_date.setText(advices.getTimestamp());

                // The name opens the place screen by place id. Address and city both open the map
                // at the advice's latitude and longitude with its point icon.
                place_invite_name.setOnClickListener(view -> PlaceInfoManager.open(DelegateControllers.mainFragment.navigation_controller, advices.getPlaceId()));
                invite_address.setOnClickListener(view -> MapObjectLocationManager.open(DelegateControllers.mainFragment.navigation_controller, advices.getMap().getLocation().getLatitude(), advices.getMap().getLocation().getLongitude(), advices.getMap().getPointIcon()));
                invite_city.setOnClickListener(view -> MapObjectLocationManager.open(DelegateControllers.mainFragment.navigation_controller, advices.getMap().getLocation().getLatitude(), advices.getMap().getLocation().getLongitude(), advices.getMap().getPointIcon()));

                // Confirm and reject both mark the fragment as editing and stop its refresh timer
                // before the request, so the timer cannot fire while the action is pending.
                // checkin_actions clears the flag in its callback.
                confirm.setOnClickListener(v -> {
                    DelegateControllers.mainFragment.isInEditing = true;
                    if (DelegateControllers.mainFragment.timer != null) {
                        DelegateControllers.mainFragment.timer.cancel();
                        DelegateControllers.mainFragment.timer = null;
                    }
                    checkin_actions("confirm", advices.getId(), v);
                });
                reject.setOnClickListener(v -> {
                    DelegateControllers.mainFragment.isInEditing = true;
                    if (DelegateControllers.mainFragment.timer != null) {
                        DelegateControllers.mainFragment.timer.cancel();
                        DelegateControllers.mainFragment.timer = null;
                    }
                    checkin_actions("reject", advices.getId(), v);
                });
                // A long press on reject offers to reject every advice at once through
                // advice_action. Returning true consumes the press, so no click follows.
                reject.setOnLongClickListener(v -> {
                    advice_action(itemView);
                    return true;
                });
            }
        }
    }

    // MARK: Feed
    @SuppressLint("NonConstantResourceId")
    class FeedViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout layout;

        private ImageView user_avatar;
        private ImageView place_icon;
        private EmojiTextView place_name;
        private EmojiTextView user_name;
        private EmojiTextView address;
        private EmojiTextView city;
        private EmojiTextView date;
        private ImageView gallery_preview;

        /**
         * Looks up each feed-section view once. bind replaces every listener, so a recycled holder
         * does not keep the previous item's actions.
         */
        FeedViewHolder(@NonNull View itemView) {
            super(itemView);
            layout = itemView.findViewById(R.id.feed);

            user_avatar = itemView.findViewById(R.id.user_avatar);
            place_icon = itemView.findViewById(R.id.place_icon);
            place_name = itemView.findViewById(R.id.place_name);
            user_name = itemView.findViewById(R.id.user_name);
            address = itemView.findViewById(R.id.address);
            city = itemView.findViewById(R.id.city);
            date = itemView.findViewById(R.id.date);
            gallery_preview = itemView.findViewById(R.id.gallery_preview);
        }

        void bind(GetInfo.GetInfoPlacesFeed data, final Integer position) {
            layout.setVisibility(View.VISIBLE);

            // Avatar, place icon and thumbnail are all loaded through Glide bound to this row's
            // view.
            Glide.with(itemView).load(data.getUser().getAvatar()).into(user_avatar);
            Glide.with(itemView).load(data.getIcon()).into(place_icon);
            place_name.setText(data.getName());
            user_name.setText(data.getUser().getName());
            address.setText(data.getAddress());
            city.setText(data.getCity());
            date.setText(data.getTimestamp());

            Glide.with(itemView).load(data.getThumbnail()).into(gallery_preview);
            // The preview background uses the item's primary colour only when it is a non-empty
            // string. Color.parseColor throws IllegalArgumentException on text it cannot parse,
            // such as "blueish". That exception is swallowed, and the background keeps its
            // previous colour.
            if (data.getPrimaryColor() != null && !data.getPrimaryColor().isEmpty()) {
                try {
                    gallery_preview.setBackgroundColor(Color.parseColor(data.getPrimaryColor()));
                } catch (Exception e) {
                }
            }

            place_name.setOnClickListener(view -> {
                // A user id of "0" turns the tap actions into no-ops. For such items, taps on
                // place name, user name, address and city do nothing, while long presses still
                // open the action menu.
                if (data.getUser().getId().equals("0")) {
                    return;
                }
                PlaceInfoManager.open(DelegateControllers.mainFragment.navigation_controller, data.getPlaceId());
            });
            user_name.setOnClickListener(view -> {
                if (data.getUser().getId().equals("0")) {
                    return;
                }
                PlaceInfoManager.open(DelegateControllers.mainFragment.navigation_controller, data.getPlaceId());
            });
            address.setOnClickListener(view -> {
                if (data.getUser().getId().equals("0")) {
                    return;
                }
                MapObjectLocationManager.open(DelegateControllers.mainFragment.navigation_controller, data.getMap().getLocation().getLatitude(), data.getMap().getLocation().getLongitude(), data.getMap().getPointIcon());
            });
            // Long presses on address, city, both names, avatar, icon and preview all open the
            // same menu through open_actions. Each returns true to consume the press.
            address.setOnLongClickListener(view -> {
                open_actions(itemView, data);
                return true;
            });
            city.setOnClickListener(view -> {
                if (data.getUser().getId().equals("0")) {
                    return;
                }
                MapObjectLocationManager.open(DelegateControllers.mainFragment.navigation_controller, data.getMap().getLocation().getLatitude(), data.getMap().getLocation().getLongitude(), data.getMap().getPointIcon());
            });
            city.setOnLongClickListener(view -> {
                open_actions(itemView, data);
                return true;
            });

            place_name.setOnLongClickListener(view -> {
                open_actions(itemView, data);
                return true;
            });
            user_name.setOnLongClickListener(view -> {
                open_actions(itemView, data);
                return true;
            });
            user_avatar.setOnLongClickListener(view -> {
                PlacesAdapter.this.open_actions(itemView, data);
                return true;
            });
            place_icon.setOnLongClickListener(view -> {
                PlacesAdapter.this.open_actions(itemView, data);
                return true;
            });
            gallery_preview.setOnLongClickListener(view -> {
                PlacesAdapter.this.open_actions(itemView, data);
                return true;
            });

            // Avatar and place icon both open the poster's profile. open_profile ignores the id
            // "0".
            user_avatar.setOnClickListener(view -> {
                open_profile(data.getUser().getId());
            });
            place_icon.setOnClickListener(view -> {
                open_profile(data.getUser().getId());
            });

            // Cleared first so a recycled holder does not keep the previous item's gallery or map
            // tap. Only the content types "gallery" and "map" get a new listener. Any other type
            // leaves the preview without a tap action.
            gallery_preview.setOnClickListener(null);
            switch (data.getContentType()) {
                case "gallery":
                    if (data.getUser().getId().equals("0")) {
                        return;
                    }
                    gallery_preview.setOnClickListener(view -> {
                        // Passes the feed-list index captured at bind time, not the adapter
                        // position, as the gallery's start index.
                        open_gallery(position);
                    });
                    break;
                case "map":
                    if (data.getUser().getId().equals("0")) {
                        return;
                    }
                    gallery_preview.setOnClickListener(view -> {
                        MapObjectLocationManager.open(DelegateControllers.mainFragment.navigation_controller, data.getMap().getLocation().getLatitude(), data.getMap().getLocation().getLongitude(), data.getMap().getPointIcon());
                    });
                    break;
            }

            // Returns false, so the row-level long press is reported as not consumed, unlike the
            // child views' listeners.
            itemView.setOnLongClickListener(view -> {
                open_actions(itemView, data);
                return false;
            });
        }

        /**
         * The gallery gets its data source and starting item through GalleryHandler's static
         * fields. They must be set before startActivity, because the new activity reads them
         * rather than the Intent.
         */
        void open_gallery(Integer start_index) {
            GalleryHandler.array_controller = DelegateControllers.mainFragment;
            GalleryHandler.start_index = start_index;
            final Intent gallery = new Intent(DelegateControllers.mainFragment.navigation_controller, ActivityGalleryController.class);
            DelegateControllers.mainFragment.navigation_controller.startActivity(gallery);
        }

        /**
         * Id "0" opens nothing. Any other id opens that user's profile screen.
         */
        void open_profile(String profile_id) {
            if (profile_id.equals("0")) {
                return;
            }
            UserProfileManager.open(DelegateControllers.mainFragment.navigation_controller, profile_id);
        }
    }

    // MARK: Footer
    class FooterViewHolder extends  RecyclerView.ViewHolder{
        /**
         * Footer views. Their text and visibility are set in onBindViewHolder, not here.
         */
        TextView footerText;
        AVLoadingIndicatorView activityIndicator;
        FooterViewHolder(@NonNull View itemView) {
            super(itemView);
            this.footerText = itemView.findViewById(R.id.footer_text);
            this.activityIndicator = itemView.findViewById(R.id.activityIndicator);
        }
    }

    // MARK: Actions
    public void advice_action(View view) {
        // Does nothing while another edit or dialog is active, so repeated long presses cannot
        // stack reject-all prompts.
        if (DelegateControllers.mainFragment.isInEditing) {
            return;
        }
        DelegateControllers.mainFragment.isInEditing = true;

        // The refresh timer stays stopped while the dialog is up. It is restarted only by the
        // Close button or by the request's callback.
        if (DelegateControllers.mainFragment.timer != null) {
            DelegateControllers.mainFragment.timer.cancel();
            DelegateControllers.mainFragment.timer = null;
        }

        IOSDialog alert2 = new IOSDialog.Builder(DelegateControllers.mainFragment.navigation_controller)
                .title("Отклонить все")
                .message("Вы точно хотите отклонить все предложения чекина?")
                .cancelable(false)
                .positiveButtonTextColor(ColorStateList.valueOf(Color.RED))
                .positiveButtonText("Отклонить")
                .negativeButtonText("Закрыть")
                .positiveClickListener(new IOSDialog.Listener() {
                    @Override
                    public void onClick(@NonNull IOSDialog dialog) {
                        // Confirming leaves isInEditing set. checkin_actions sends "reject_all"
                        // with an empty id and clears the flag when the result arrives.
                        dialog.dismiss();
                        checkin_actions("reject_all", "", view);
                    }
                })
                .negativeClickListener(new IOSDialog.Listener() {
                    @Override
                    public void onClick(@NonNull IOSDialog dialog) {
                        // Closing clears the editing flag. The timer restarts only when the
                        // fragment still needs updates and its places are loaded.
                        dialog.dismiss();
                        DelegateControllers.mainFragment.isInEditing = false;
                        if (DelegateControllers.mainFragment.isNeedUpdate(DelegateControllers.mainFragment.isOpenPlaces) && DelegateControllers.mainFragment.isPlacesLoaded) {
                            DelegateControllers.mainFragment.add_timer();
                        }
                    }
                })
                .build();
        alert2.show();
    }

    public void open_actions(View view, GetInfo.GetInfoPlacesFeed data) {
        // The subtitle joins the poster's name, the place name and the timestamp, e.g. "User:
        // Cafe, 2 hours ago".
        AlertView alert = new AlertView("Выберите действие:", data.getUser().getName() + ": " + data.getName() + ", " + data.getTimestamp(), AlertStyle.IOS);
        alert.setTheme(AlertTheme.DARK);

        // Share appears only when the item has a link and the "gallery_part2" debug option is set.
        // Any exception while launching the chooser is ignored.
        if (data.getLink() != null) {
            if (DebugOptionsManager.contains("gallery_part2")) {
                alert.addAction(new AlertAction("Поделиться", AlertActionStyle.DEFAULT, action -> {
                    try {
                        final Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, data.getLink());
                        DelegateControllers.mainFragment.navigation_controller.startActivity(Intent.createChooser(intent, "Поделиться ссылкой"));
                    } catch (Exception ignored) {
                    }
                }));
            }
        }

        // Filter shows the main filters sheet on the tab controller's fragment manager under the
        // tag "main_filter".
        alert.addAction(new AlertAction("Отфильтровать", AlertActionStyle.DEFAULT, action -> MainFiltersFragment.newInstance().show(DelegateControllers.tabController.getSupportFragmentManager(), "main_filter")));

        String action;
        // The report label depends on ownership: the user's own check-ins get "report an
        // inaccuracy", others get "complain". The same label becomes the input screen's title.
        if (ProfileManager.isMy(data.getUser().getId())) {
            action = "Сообщить о неточности";
        } else {
            action = "Пожаловаться";
        }
        alert.addAction(new AlertAction(action, AlertActionStyle.DEFAULT, action1 -> {
            ActivityInput activityInput = ActivityInput.newInstance();
            activityInput.title = action;
            activityInput.text = "Расскажите, что не так с этим чекином";
            activityInput.doneClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String text = activityInput.input.getText().toString();
                    // Empty input does nothing and leaves the input screen open. Non-empty text
                    // shows the HUD, sends a "checkin" report with this item's id, and closes the
                    // input screen at once without waiting for the result.
                    if (!text.isEmpty()) {
                        DelegateControllers.mainFragment.isInEditing = true;
                        DelegateControllers.mainFragment.hud = KProgressHUD.create(v.getContext())
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setBackgroundColor(Color.parseColor("#2B2A2A"))
                                .setCancellable(false)
                                .setAnimationSpeed(2)
                                .setDimAmount(0.5f)
                                .show();

                        ReportManager.send("checkin", text, data.getId(), new ReportManager.OnResultReportListener() {

                            @Override
                            public void onResult(Boolean success, String message) {
                                // On both success and failure the callback closes the HUD and
                                // clears the editing flag. It toasts the server's message or a
                                // default text (error-styled on failure), then restarts the timer
                                // when updates are needed and places are loaded.
                                if (DelegateControllers.mainFragment.hud.isShowing()) {
                                    DelegateControllers.mainFragment.hud.dismiss();
                                }

                                DelegateControllers.mainFragment.isInEditing = false;
                                if (success) {
                                    if (message != null) {
                                        Components.toast(DelegateControllers.mainFragment.navigation_controller, message);
                                    } else {
                                        Components.toast(DelegateControllers.mainFragment.navigation_controller, "Обращение отправлено");
                                    }

                                    if (DelegateControllers.mainFragment.isNeedUpdate(DelegateControllers.mainFragment.isOpenPlaces) && DelegateControllers.mainFragment.isPlacesLoaded) {
                                        DelegateControllers.mainFragment.add_timer();
                                    }
                                } else {
                                    if (message != null) {
                                        Components.toast(DelegateControllers.mainFragment.navigation_controller, message, "error");
                                    } else {
                                        Components.toast(DelegateControllers.mainFragment.navigation_controller, "Не удалось отправить обращение", "error");
                                    }

                                    if (DelegateControllers.mainFragment.isNeedUpdate(DelegateControllers.mainFragment.isOpenPlaces) && DelegateControllers.mainFragment.isPlacesLoaded) {
                                        DelegateControllers.mainFragment.add_timer();
                                    }
                                }
                            }

                        });
                        activityInput.dismiss();
                    }
                }
            };
            activityInput.exitClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activityInput.dismiss();
                }
            };
            activityInput.show(DelegateControllers.mainFragment.navigation_controller.getSupportFragmentManager(), "input");
        }));

        // Change place is offered only when the item's allowed actions include "place_update". A
        // null list hides it.
        if (data.getAllowedActions() != null && data.getAllowedActions().contains("place_update")) {
            alert.addAction(new AlertAction("Изменить место", AlertActionStyle.DEFAULT, action1 -> {
                DelegateControllers.mainFragment.isInEditing = true;
                if (DelegateControllers.mainFragment.timer != null) {
                    DelegateControllers.mainFragment.timer.cancel();
                    DelegateControllers.mainFragment.timer = null;
                }

                DelegateControllers.mainFragment.hud = KProgressHUD.create(view.getContext())
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setBackgroundColor(Color.parseColor("#2B2A2A"))
                        .setCancellable(false)
                        .setAnimationSpeed(2)
                        .setDimAmount(0.5f)
                        .show();

                // Fetches the candidate places for this check-in. The HUD, the editing flag and
                // the timer are all settled before the result is inspected, so every branch below
                // ends with the HUD closed.
                CheckinPlacesManager.getPlace(data.getId(), new CheckinPlacesManager.OnResultGetPlacesListener() {
                    @Override
                    public void onResult(GetCheckinPlace result) {
                        if (DelegateControllers.mainFragment.hud.isShowing()) {
                            DelegateControllers.mainFragment.hud.dismiss();
                        }

                        DelegateControllers.mainFragment.isInEditing = false;
                        if (DelegateControllers.mainFragment.isNeedUpdate(DelegateControllers.mainFragment.isOpenPlaces) && DelegateControllers.mainFragment.isPlacesLoaded) {
                            DelegateControllers.mainFragment.add_timer();
                        }
                        if (result != null) {
                            if (result.getList() != null) {
                                if (!result.getList().isEmpty()) {
                                    // Only entries with both a name and a place id are appended to
                                    // the shared CheckinPlacesManager.places list.
                                    for (GetCheckinPlace.GetCheckinPlaceList item : result.getList()) {
                                        if (item.getName() != null && item.getPlaceid() != null) {
                                            CheckinPlacesManager.places.add(item);
                                        }
                                    }

                                    if (!CheckinPlacesManager.places.isEmpty()) {
                                        // The picker opens only when more than one place is in the
                                        // list. With 3 valid entries it opens, with 1 a "this is
                                        // the only place" toast shows, and with 0 a "no places to
                                        // choose from" toast shows.
                                        if (CheckinPlacesManager.places.size() > 1) {

                                            // The listener is registered before the picker starts,
                                            // so the chosen place reaches didSelectPlace along
                                            // with this check-in's id and the row's view.
                                            CheckinPlacesManager.setResultListener(new CheckinPlacesManager.OnResultListener() {
                                                @Override
                                                public void onResult(GetCheckinPlace.GetCheckinPlaceList result) {
                                                    didSelectPlace(data.getId(), result, view);
                                                }
                                            });

                                            final Intent intent = new Intent(DelegateControllers.mainFragment.navigation_controller, ActivityCheckinSelectPlace.class);
                                            DelegateControllers.mainFragment.navigation_controller.startActivity(intent);
                                            Animatoo.animateFade(DelegateControllers.mainFragment.navigation_controller);
                                        } else {
                                            Components.toast(DelegateControllers.mainFragment.navigation_controller, "Это единственное место", "error");
                                        }
                                    } else {
                                        Components.toast(DelegateControllers.mainFragment.navigation_controller, "Не найдено мест для выбора", "error");
                                    }
                                } else {
                                    Components.toast(DelegateControllers.mainFragment.navigation_controller, "Не найдено мест для выбора", "error");
                                }
                            } else {
                                // A null list and a null result both end in the same generic
                                // failure toast.
                                Components.toast(DelegateControllers.mainFragment.navigation_controller, "Не удалось", "error");
                            }
                        } else {
                            Components.toast(DelegateControllers.mainFragment.navigation_controller, "Не удалось", "error");
                        }
                    }
                });
            }));
        }

        // Delete appears only for the user's own check-ins and sends "remove" for this item's id.
        if (ProfileManager.isMy(data.getUser().getId())) {
            alert.addAction(new AlertAction("Удалить", AlertActionStyle.NEGATIVE, action1 -> {
                checkin_actions("remove", data.getId(), view);
            }));
        }
        alert.show(DelegateControllers.mainFragment.navigation_controller);
    }

    /**
     * Sends one check-in action ("confirm", "reject", "reject_all" or "remove"), then either hands
     * the reload to the fragment or edits the local lists. The HUD is stored on the fragment so
     * that either this callback or wait_update can close it.
     */
    private void checkin_actions(String action, String id, View view) {
        DelegateControllers.mainFragment.isInEditing = true;
        DelegateControllers.mainFragment.hud = KProgressHUD.create(view.getContext())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setBackgroundColor(Color.parseColor("#2B2A2A"))
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();

        CheckinManager.sendAction(action, id, new CheckinManager.OnResultCheckinActionListener() {
            @Override
            public void onResult(Boolean success) {
                if (success) {
                    DelegateControllers.mainFragment.isInEditing = false;
                    // When the fragment needs updates and places are loaded, the HUD is left up and
                    // wait_update reloads the list. If places are not loaded yet, the HUD is closed.
                    // Otherwise the list is edited locally.
                    if (DelegateControllers.mainFragment.isNeedUpdate(DelegateControllers.mainFragment.isOpenPlaces)) {
                        if (DelegateControllers.mainFragment.isPlacesLoaded) {
                            DelegateControllers.mainFragment.wait_update(DelegateControllers.mainFragment.isOpenPlaces);
                        } else if (DelegateControllers.mainFragment.hud.isShowing()) {
                            DelegateControllers.mainFragment.hud.dismiss();
                        }
                    } else {
                        if (DelegateControllers.mainFragment.hud.isShowing()) {
                            DelegateControllers.mainFragment.hud.dismiss();
                        }

                        // Local edits: "reject_all" clears every advice, "confirm" and "reject"
                        // remove the first advice whose id matches, and "remove" deletes the first
                        // matching feed row. If no id matches, the list is unchanged but is still
                        // redrawn.
                        if (action.equals("reject_all")) {
                            advicesList.clear();
                            notifyDataSetChanged();
                        }

                        if (action.equals("confirm") || action.equals("reject")) {
                            for (int i = 0; i < advicesList.size(); i++) {
                                if (advicesList.get(i).getId().equals(id)) {
                                    advicesList.remove(i);
                                    break;
                                }
                            }
                            notifyDataSetChanged();
                        }

                        if (action.equals("remove")) {
                            for (int i = 0; i < feedList.size(); i++) {
                                if (feedList.get(i).getId().equals(id)) {
                                    feedList.remove(i);
                                    break;
                                }
                            }
                            notifyDataSetChanged();
                        }
                    }
                } else {
                    // On failure the HUD closes with no toast. The timer restarts when updates are
                    // needed and places are loaded.
                    if (DelegateControllers.mainFragment.hud.isShowing()) {
                        DelegateControllers.mainFragment.hud.dismiss();
                    }
                    DelegateControllers.mainFragment.isInEditing = false;
                    if (DelegateControllers.mainFragment.isNeedUpdate(DelegateControllers.mainFragment.isOpenPlaces) && DelegateControllers.mainFragment.isPlacesLoaded) {
                        DelegateControllers.mainFragment.add_timer();
                    }
                }
            }
        });
    }

    /**
     * Marks editing and stops the timer again, because the getPlace callback may have restarted it
     * before the picker returned.
     */
    private void didSelectPlace(String checkin_id, GetCheckinPlace.GetCheckinPlaceList result, View view) {
        DelegateControllers.mainFragment.isInEditing = true;
        if (DelegateControllers.mainFragment.timer != null) {
            DelegateControllers.mainFragment.timer.cancel();
            DelegateControllers.mainFragment.timer = null;
        }

        DelegateControllers.mainFragment.hud = KProgressHUD.create(view.getContext())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setBackgroundColor(Color.parseColor("#2B2A2A"))
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();

        CheckinPlacesManager.updatePlace(checkin_id, result.getPlaceid(), new CheckinPlacesManager.OnResultUpdatePlaceListener() {
            @Override
            public void onResult(Boolean success) {
                // On success the HUD stays up, and wait_update reloads the list when the fragment
                // needs updates and places are loaded. Otherwise the HUD is closed.
                if (success) {
                    DelegateControllers.mainFragment.isInEditing = false;

                    if (DelegateControllers.mainFragment.isNeedUpdate(DelegateControllers.mainFragment.isOpenPlaces) && DelegateControllers.mainFragment.isPlacesLoaded) {
                        DelegateControllers.mainFragment.wait_update(DelegateControllers.mainFragment.isOpenPlaces);
                    } else if (DelegateControllers.mainFragment.hud.isShowing()) {
                        DelegateControllers.mainFragment.hud.dismiss();
                    }
                } else {
                    if (DelegateControllers.mainFragment.hud.isShowing()) {
                        DelegateControllers.mainFragment.hud.dismiss();
                    }

                    // Only the update failure shows a toast here. Success relies on the fragment's
                    // reload, or on just closing the HUD.
                    Components.toast(DelegateControllers.mainFragment.navigation_controller, "Не удалось", "error");

                    DelegateControllers.mainFragment.isInEditing = false;
                    if (DelegateControllers.mainFragment.isNeedUpdate(DelegateControllers.mainFragment.isOpenPlaces) && DelegateControllers.mainFragment.isPlacesLoaded) {
                        DelegateControllers.mainFragment.add_timer();
                    }
                }
            }
        });
    }

}

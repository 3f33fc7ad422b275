/*
 * Shows the event filter settings stored on the server and sends each change back as a form post,
 * then redraws every control from the reply. The load method posts a form with the account token
 * and type "events". Its success handler checks the reply, keeps it in response_value and copies
 * it into the saved_* fields, labels and switches. update compares saved_* with response_value and
 * posts only the fields that differ, and switch_changed posts one switch state directly. Failed or
 * incomplete replies go to add_timer, which retries after 5 seconds. isBusy keeps only one request
 * in flight at a time.
 */
package com.f2p.face2place.controllers.filters;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.f2p.face2place.R;
import com.f2p.face2place.classes.AutoUpdate;
import com.f2p.face2place.classes.Connection;
import com.f2p.face2place.classes.ConnectionListener;
import com.f2p.face2place.classes.DelegateControllers;
import com.f2p.face2place.classes.UniversalFragment;
import com.f2p.face2place.controllers.events.selectors.ActivityEventCategory;
import com.f2p.face2place.controllers.filters.selectors.MainEventFilterSelectDateFragment;
import com.f2p.face2place.controllers.filters.selectors.MainEventFilterSelectPriceFragment;
import com.f2p.face2place.controllers.other.ItemSelectorFragment;
import com.f2p.face2place.handlers.jsonformats.GetFiltersEvents;
import com.f2p.face2place.managers.profile.AccountsManager;
import com.google.gson.Gson;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.suke.widget.SwitchButton;
import com.wang.avi.AVLoadingIndicatorView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.FormBody;

import org.json.JSONObject;

/**
 * parent must be set before the info card is tapped and before any update-mode load, because both
 * use it without a null check.
 */
public class MainEventFilterFragment extends UniversalFragment {
    /**
     * The host sheet: the info card calls its dismiss, and every update-mode load sets its
     * isNeedUpdate flag.
     */
    public MainFiltersFragment parent;

    private View view;
    private ScrollView scroll_view;
    /**
     * isInBackground stops add_timer from scheduling retries, isLoaded tells active whether a full
     * load has already succeeded, and isBusy makes load return at once while a request is pending.
     * isBusy is cleared in onSuccess, in onFailure and on the attempt-limit path.
     */
    private Boolean isInBackground = false, isLoaded = false, isBusy = false;
    private TextView info, filter_price, filter_date;
    private CardView info_card;

    private LinearLayout select_category, select_type, select_format, free_layout, select_date, select_price;
    public TextView filter_category, filter_type, filter_format;
    private SwitchButton free_switch, place_switch, friends_switch, promo_switch;
    private Button reset;
    private AVLoadingIndicatorView activityIndicator;

    /**
     * The last parsed reply. It is assigned before validation, so it can hold a reply that was
     * rejected. update compares against its result and does nothing while it is null.
     */
    GetFiltersEvents response_value;

    /**
     * hud is the blocking overlay for update-mode loads and is reused across retries.
     * load_attempts counts update-mode sends and goes back to 0 on success, on the attempt limit,
     * or when add_timer stops retrying.
     */
    KProgressHUD hud = null;
    Integer load_attempts = 0;

    /**
     * Current filter values, with null meaning unset. Dates are dd-MM-yyyy text and prices are
     * whole-number text. The date and price dialogs are seeded from these fields, and update
     * compares them with the server's reply.
     */
    public String saved_category = null, saved_event_type = null, saved_format = null, saved_date_start = null, saved_date_end = null, saved_price_start = null, saved_price_end = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated with a null root, so the layout's root params are not resolved
        // against container.
        view = inflater.inflate(R.layout.fragment_main_filter_events, null);

        this.scroll_view = view.findViewById(R.id.scroll_view);

        // Info
        this.info_card = view.findViewById(R.id.info_card);
        // Tapping the info card closes the host sheet through parent.
        info_card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parent.dismiss();
            }
        });

        this.info = view.findViewById(R.id.info);

        // Select category
        this.select_category = view.findViewById(R.id.select_category);
        // Opens the category screen with the "filter" extra. No result is read here: in this class
        // saved_category is set only from server replies.
        select_category.setOnClickListener(v -> {
            Intent intent = new Intent(requireActivity(), ActivityEventCategory.class);
            intent.putExtra("filter", true);
            requireActivity().startActivity(intent);
        });

        this.filter_category = view.findViewById(R.id.filter_category);

        // Select type
        this.select_type = view.findViewById(R.id.select_type);
        select_type.setOnClickListener(v -> {
            // withReset is set on the selector. An empty result list is then treated as clearing
            // the type.
            ItemSelectorFragment selector_controller = ItemSelectorFragment.newInstance();
            selector_controller.withReset = true;

            // Each item is preselected when saved_event_type matches its code. Items 0, 1 and 2
            // map to "close", "open" and "private", the same order the result switch below uses.
            selector_controller.items.add(new ItemSelectorFragment.SelectorStruct(ItemSelectorFragment.SelectorContentType.icon, R.drawable.event_type_lock_icon, null, null, "Закрытое", "События, на которые необходимо подать заявку и получить одобрение организатора.", (this.saved_event_type != null) ? this.saved_event_type.equals("close") : false, false));
            selector_controller.items.add(new ItemSelectorFragment.SelectorStruct(ItemSelectorFragment.SelectorContentType.icon, R.drawable.event_type_earth_icon, null, null, "Открытое", "Событие открыто для всех пользователей, необходимо только получить билет.", (this.saved_event_type != null) ? this.saved_event_type.equals("open") : false, false));
            selector_controller.items.add(new ItemSelectorFragment.SelectorStruct(ItemSelectorFragment.SelectorContentType.icon, R.drawable.event_type_invited_icon, null, null, "По приглашениям", "События, на которые у вас есть приглашение или специальный доступ.", (this.saved_event_type != null) ? this.saved_event_type.equals("private") : false, false));

            // An empty list clears the type. Otherwise every selected index overwrites the value,
            // so if several are selected the last one wins. Example: only item 1 selected sets
            // "open" and its label. update("type") then posts e_type only if this differs from the
            // server's value.
            selector_controller.onResultListener = items -> {
                if (items.isEmpty()) {
                    this.saved_event_type = null;
                    this.filter_type.setText("Выбрать тип");
                } else
                    for (Integer i=0;i< items.size();i++)
                        if (items.get(i).getIsSelected())
                            switch(i) {
                                case 0: {
                                    this.saved_event_type = "close";
                                    this.filter_type.setText("Закрытое");
                                    break;
                                }
                                case 1: {
                                    this.saved_event_type = "open";
                                    this.filter_type.setText("Открытое");
                                    break;
                                }
                                case 2: {
                                    this.saved_event_type = "private";
                                    this.filter_type.setText("По приглашениям");
                                    break;
                                }
                            }

                this.update("type");
            };

            selector_controller.show(getChildFragmentManager(), "event_type");
        });

        this.filter_type = view.findViewById(R.id.filter_type);

        // Select format
        this.select_format = view.findViewById(R.id.select_format);
        select_format.setOnClickListener(v -> {
            ItemSelectorFragment selector_controller = ItemSelectorFragment.newInstance();
            selector_controller.withReset = true;

            // Items 0, 1 and 2 map to "live", "online" and "hybrid", matching the result switch
            // below. An item is preselected when saved_format holds its code.
            selector_controller.items.add(new ItemSelectorFragment.SelectorStruct(ItemSelectorFragment.SelectorContentType.icon, R.drawable.icon_live_event, null, null, "Живое событие", "Событие проводится в установленном месте и гости присутствуют на событии лично", (this.saved_format != null) ? this.saved_format.equals("live") : false, false));
            selector_controller.items.add(new ItemSelectorFragment.SelectorStruct(ItemSelectorFragment.SelectorContentType.icon, R.drawable.icon_online_event, null, null, "Онлайн событие", "Событие проводится только в онлайн формате, без возможности личного присутствия гостей", (this.saved_format != null) ? this.saved_format.equals("online") : false, false));
            selector_controller.items.add(new ItemSelectorFragment.SelectorStruct(ItemSelectorFragment.SelectorContentType.icon, R.drawable.icon_hybrid_event, null, null, "Гибридное событие", "Гость получает доступ к онлайн формату и билет на посещение живого события одновременно", (this.saved_format != null) ? this.saved_format.equals("hybrid") : false, false));

            // Same rules as the type selector: an empty list clears the format, and the last
            // selected index wins. update("format") then sends the field only if it changed.
            selector_controller.onResultListener = items -> {
                if (items.isEmpty()) {
                    this.saved_format = null;
                    this.filter_format.setText("Выбрать формат");
                } else
                    for (Integer i=0;i< items.size();i++)
                        if (items.get(i).getIsSelected())
                            switch(i) {
                                case 0: {
                                    this.saved_format = "live";
                                    this.filter_format.setText("Живое событие");
                                    break;
                                }
                                case 1: {
                                    this.saved_format = "online";
                                    this.filter_format.setText("Онлайн событие");
                                    break;
                                }
                                case 2: {
                                    this.saved_format = "hybrid";
                                    this.filter_format.setText("Гибридное событие");
                                    break;
                                }
                            }

                this.update("format");
            };

            selector_controller.show(getChildFragmentManager(), "event_format");
        });

        this.filter_format = view.findViewById(R.id.filter_format);

        // Switch parameters
        this.free_layout = view.findViewById(R.id.free_layout);

        this.free_switch = view.findViewById(R.id.free_switch);
        // All four switches share switch_changed, which tells them apart by comparing the view
        // reference.
        free_switch.setOnCheckedChangeListener(this::switch_changed);

        this.place_switch = view.findViewById(R.id.place_switch);
        place_switch.setOnCheckedChangeListener(this::switch_changed);

        this.friends_switch = view.findViewById(R.id.friends_switch);
        friends_switch.setOnCheckedChangeListener(this::switch_changed);

        this.promo_switch = view.findViewById(R.id.promo_switch);
        promo_switch.setOnCheckedChangeListener(this::switch_changed);

        // Select date
        this.select_date = view.findViewById(R.id.select_date);
        // The date dialog starts from the current saved range, and either end may be null.
        select_date.setOnClickListener(v -> {
            MainEventFilterSelectDateFragment selector_controller = MainEventFilterSelectDateFragment.newInstance();
            selector_controller.saved_date_start = this.saved_date_start;
            selector_controller.saved_date_end = this.saved_date_end;
            selector_controller.show(getChildFragmentManager(), "filter_select_date");
        });

        this.filter_date = view.findViewById(R.id.filter_date);

        // Select price
        this.select_price = view.findViewById(R.id.select_price);
        select_price.setOnClickListener(v -> {
            MainEventFilterSelectPriceFragment selector_controller = MainEventFilterSelectPriceFragment.newInstance();
            // Price values are copied into the dialog only when set, so the dialog keeps its own
            // defaults for unset ends.
            if (this.saved_price_start != null)
                selector_controller.saved_price_start = this.saved_price_start;
            if (this.saved_price_end != null)
                selector_controller.saved_price_end = this.saved_price_end;

            selector_controller.show(getChildFragmentManager(), "filter_select_price");
        });

        this.filter_price = view.findViewById(R.id.filter_price);

        // Other
        this.reset = view.findViewById(R.id.reset);
        // Reset is posted in update mode. The HUD blocks input, and the reply redraws every
        // control from the server's cleared state.
        reset.setOnClickListener(v -> {
            // Prepare
            FormBody.Builder form_builder = new FormBody.Builder();
            form_builder.add("reset", "true");

            // Send
            this.load(form_builder, true);
        });

        // The indicator must be looked up before the first load, because load makes it visible
        // straight away.
        this.activityIndicator = view.findViewById(R.id.activityIndicator);

        // Load
        this.load(new FormBody.Builder(), false);

        return view;
    }

    /**
     * true means the screen became active: if no full load has succeeded yet, it starts one, then
     * clears the background flag. false marks the screen as background, so failed requests are not
     * retried.
     */
    @Override
    public void active(Boolean event) {
        if (event) {
            if (!this.isLoaded)
                this.load(new FormBody.Builder(), false);

            this.isInBackground = false;
        } else {
            this.isInBackground = true;
        }
    }

    /**
     * Retries the same request once after 5000 ms. load() touches views, so it is posted to the
     * main looper. Nothing is scheduled unless AutoUpdate.isStarted is set and the screen is
     * active; otherwise the request is dropped and a pending update HUD is closed, and isBusy has
     * already been cleared by the caller.
     */
    private void add_timer(FormBody.Builder formBuilder, Boolean update) {
        if (AutoUpdate.isStarted && !this.isInBackground) {
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            load(formBuilder, update);
                        }
                    });
                }
            };

            // Each retry makes a new one-shot Timer with its own thread, and its task runs once
            // after the delay.
            Timer timer = new Timer(false);
            timer.schedule(task, 5000);
        } else if (update && this.hud != null) {
            this.load_attempts = 0;
            if (this.hud.isShowing())
                this.hud.dismiss();
            this.hud = null;
        }
    }

    /**
     * update=false is the full-screen load: it shows the spinner, and on success hides it, fades
     * the content in and sets isLoaded. update=true sends a change made with a control: it sets
     * the parent flag, shows a blocking HUD and counts the attempt. Both modes redraw all controls
     * from the reply.
     */
    public void load(FormBody.Builder formBuilder, Boolean update) {
        // A call made while a request is pending is dropped, not queued, so a change made during
        // that time is not sent.
        if (this.isBusy)
            return;
        this.isBusy = true;

        if (!update) {
            if (activityIndicator.getVisibility() != View.VISIBLE) {
                activityIndicator.setVisibility(View.VISIBLE);
                activityIndicator.smoothToShow();
            }
        } else {
            // The flag is set before any send or fallback, so the host sees it even when every
            // attempt fails.
            this.parent.isNeedUpdate = true;

            // Attempt limit. Each update send raises load_attempts, so five sends take it from 0
            // to 5, and the sixth call lands here. The content fades out and, when the animation
            // ends, a full load runs with the same builder. The pending change is still posted,
            // but now behind the spinner.
            if (this.load_attempts == 5) {
                this.load_attempts = 0;
                if (this.hud.isShowing()) {
                    this.hud.dismiss();
                    this.hud = null;
                }

                scroll_view.animate().alpha(0.0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        isLoaded = false;
                        load(formBuilder, false);
                    }
                });

                // isBusy is cleared before returning, because the full load started when the fade
                // ends would otherwise be dropped.
                this.isBusy = false;
                return;
            }
        }

        // Prepare
        formBuilder.add("token", AccountsManager.getToken());
        // The token and type are added to the caller's builder. A retry therefore reuses a builder
        // that already holds these fields.
        formBuilder.add("type", "events");

        if (update) {
            // The HUD is created only on the first attempt of a sequence and is attached to
            // DelegateControllers.tabController. Retries keep the same overlay on screen.
            if (this.hud == null)
                this.hud = KProgressHUD.create(DelegateControllers.tabController)
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setBackgroundColor(Color.parseColor("#2B2A2A"))
                        .setCancellable(false)
                        .setAnimationSpeed(2)
                        .setDimAmount(0.5f)
                        .show();

            this.load_attempts++;
        }

        // Send
        Connection.getInstance().makePostRequest(Connection.Connection_Flags.Filters, formBuilder, new ConnectionListener() {
            @Override
            public void onSuccess(byte[] data) {
                // isBusy is cleared before parsing, so retries from add_timer and later user
                // changes are not dropped.
                isBusy = false;

                try {
                    // The bytes go through JSONObject and back to text before Gson maps them. A
                    // body that is not JSON throws into the catch below, which schedules a retry.
                    response_value = new Gson().fromJson(String.valueOf(new JSONObject(new String(data))), GetFiltersEvents.class);

                    // A reply without label or result is not drawn. It is treated like a failure
                    // and retried.
                    if (response_value.getLabel() == null || response_value.getResult() == null) {
                        add_timer(formBuilder, update);
                        return;
                    }

                    // The four switch values must be present, since they are unboxed into the
                    // switches below. Any null one sends the reply to the retry path.
                    if (response_value.getResult().getFree() == null || response_value.getResult().getOwner() == null || response_value.getResult().getHidePromo() == null || response_value.getResult().getWithFriends() == null) {
                        add_timer(formBuilder, update);
                        return;
                    }

                    // An empty owner is also rejected, because the place switch is derived from
                    // it.
                    if (response_value.getResult().getOwner().isEmpty()) {
                        add_timer(formBuilder, update);
                        return;
                    }

                    info.setText(response_value.getLabel());

                    // An empty category string counts as unset: the saved value is cleared and the
                    // placeholder label is shown.
                    if (response_value.getResult().getCategory() != null && !response_value.getResult().getCategory().isEmpty()) {
                        saved_category = response_value.getResult().getCategory();
                        filter_category.setText(response_value.getResult().getCategory());
                    } else {
                        saved_category = null;
                        filter_category.setText("Выбрать категорию");
                    }

                    // The code is stored as given. A value outside the three known codes leaves
                    // the type label unchanged.
                    if (response_value.getResult().getEType() != null && !response_value.getResult().getEType().isEmpty()) {
                        saved_event_type = response_value.getResult().getEType();

                        switch (saved_event_type) {
                            case "close": {
                                filter_type.setText("Закрытое");
                                break;
                            }
                            case "open": {
                                filter_type.setText("Открытое");
                                break;
                            }
                            case "private": {
                                filter_type.setText("По приглашениям");
                                break;
                            }
                        }
                    } else {
                        saved_event_type = null;
                        filter_type.setText("Выбрать тип");
                    }

                    if (response_value.getResult().getFormat() != null && !response_value.getResult().getFormat().isEmpty()) {
                        saved_format = response_value.getResult().getFormat();

                        switch (saved_format) {
                            case "live": {
                                filter_format.setText("Живое событие");
                                break;
                            }
                            case "online": {
                                filter_format.setText("Онлайн событие");
                                break;
                            }
                            case "hybrid": {
                                filter_format.setText("Гибридное событие");
                                break;
                            }
                        }
                    } else {
                        saved_format = null;
                        filter_format.setText("Выбрать формат");
                    }

                    // A free filter hides the price row, because a price range does not apply to
                    // free events.
                    free_switch.setOn(response_value.getResult().getFree());
                    if (response_value.getResult().getFree())
                        select_price.setVisibility(View.GONE);
                    else
                        select_price.setVisibility(View.VISIBLE);

                    // Only owner "place" turns the place switch on. Any other value, including
                    // "all", turns it off.
                    place_switch.setOn(response_value.getResult().getOwner().equals("place"));
                    friends_switch.setOn(response_value.getResult().getWithFriends());
                    promo_switch.setOn(response_value.getResult().getHidePromo());

                    // Both dates and the label are reset first, so a date missing from the reply
                    // is also cleared here. Only a date that parses is stored.
                    saved_date_start = null;
                    saved_date_end = null;
                    filter_date.setText("Выбрать дату");

                    // Dates arrive as dd-MM-yyyy and are shown as "dd MMMM yyyy" in Russian. Both
                    // ends parsed give "start - end", only the start gives "От start", and only
                    // the end gives "До end". If the start does not parse, the end is tried on its
                    // own.
                    if (response_value.getResult().getDateFrom() != null && !response_value.getResult().getDateFrom().isEmpty()) {
                        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", new Locale("ru", "RU"));
                        Calendar calendar_start = Calendar.getInstance();
                        boolean isStartParsed = false;

                        try {
                            calendar_start.setTime(sdf.parse(response_value.getResult().getDateFrom()));
                            saved_date_start = response_value.getResult().getDateFrom();
                            isStartParsed = true;
                        } catch (ParseException ex) {
                            // An unreadable start date leaves only the end date to show
                        }

                        if (isStartParsed) {
                            if (response_value.getResult().getDateTo() != null && !response_value.getResult().getDateTo().isEmpty()) {
                                Calendar calendar_end = Calendar.getInstance();

                                try {
                                    calendar_end.setTime(sdf.parse(response_value.getResult().getDateTo()));
                                    saved_date_end = response_value.getResult().getDateTo();

                                    sdf = new SimpleDateFormat("dd MMMM yyyy", new Locale("ru", "RU"));
                                    filter_date.setText(String.format("%s - %s", sdf.format(calendar_start.getTime()), sdf.format(calendar_end.getTime())));
                                } catch (ParseException ex) {
                                    sdf = new SimpleDateFormat("dd MMMM yyyy", new Locale("ru", "RU"));
                                    filter_date.setText(String.format("От %s", sdf.format(calendar_start.getTime())));
                                }
                            } else {
                                sdf = new SimpleDateFormat("dd MMMM yyyy", new Locale("ru", "RU"));
                                filter_date.setText(String.format("От %s", sdf.format(calendar_start.getTime())));
                            }
                        } else if (response_value.getResult().getDateTo() != null && !response_value.getResult().getDateTo().isEmpty()) {
                            Calendar calendar_end = Calendar.getInstance();

                            try {
                                calendar_end.setTime(sdf.parse(response_value.getResult().getDateTo()));
                                saved_date_end = response_value.getResult().getDateTo();

                                sdf = new SimpleDateFormat("dd MMMM yyyy", new Locale("ru", "RU"));
                                filter_date.setText(String.format("До %s", sdf.format(calendar_end.getTime())));
                            } catch (Exception ex) {
                                // An unreadable end date leaves the date filter unset
                            }
                        }
                    } else if (response_value.getResult().getDateTo() != null && !response_value.getResult().getDateTo().isEmpty()) {
                        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", new Locale("ru", "RU"));
                        Calendar calendar_end = Calendar.getInstance();

                        try {
                            calendar_end.setTime(sdf.parse(response_value.getResult().getDateTo()));
                            saved_date_end = response_value.getResult().getDateTo();

                            sdf = new SimpleDateFormat("dd MMMM yyyy", new Locale("ru", "RU"));
                            filter_date.setText(String.format("До %s", sdf.format(calendar_end.getTime())));
                        } catch (Exception ex) {
                            // An unreadable end date leaves the date filter unset
                        }
                    }

                    // Price state is reset before reading, so a reply without prices clears the
                    // previous values.
                    filter_price.setText("Указать стоимость");
                    saved_price_start = null;
                    saved_price_end = null;

                    // Only a start above 0 is stored. Example: from 500 to 1500 stores both and
                    // shows "500₽ - 1500₽", and from 500 with no end shows "От 500₽". An end that
                    // is not above 0 or not above the start is not stored, and no range label is
                    // written.
                    if (response_value.getResult().getPriceFrom() != null) {
                        if (response_value.getResult().getPriceFrom() > 0) {
                            saved_price_start = String.valueOf(response_value.getResult().getPriceFrom());

                            if (response_value.getResult().getPriceTo() != null) {
                                if (response_value.getResult().getPriceTo() > 0 && response_value.getResult().getPriceTo() > response_value.getResult().getPriceFrom()) {
                                    saved_price_end = String.valueOf(response_value.getResult().getPriceTo());
                                    filter_price.setText(String.format("%s₽ - %s₽", saved_price_start, saved_price_end));
                                }
                            } else {
                                filter_price.setText(String.format("От %s₽", saved_price_start));
                            }
                        }
                    } else if (response_value.getResult().getPriceTo() != null) {
                        // With no start, an end above 0 is stored and shown as "До N₽". Zero or
                        // negative values leave the price unset.
                        if (response_value.getResult().getPriceTo() > 0) {
                            saved_price_end = String.valueOf(response_value.getResult().getPriceTo());
                            filter_price.setText(String.format("До %s₽", saved_price_end));
                        }
                    }

                    // The free switch row is shown only when the price row is visible and no price
                    // is set. While free is on, the price row is gone and the free row is left as
                    // it is.
                    if (select_price.getVisibility() != View.GONE) {
                        if (saved_price_start == null && saved_price_end == null)
                            free_layout.setVisibility(View.VISIBLE);
                        else
                            free_layout.setVisibility(View.GONE);
                    }

                    // A full load ends by hiding the spinner, marking the data loaded and fading
                    // the content in. An update load ends by resetting the attempt count and
                    // closing the HUD.
                    if (!update) {
                        if (activityIndicator.getVisibility() != View.GONE) {
                            activityIndicator.hide();
                            activityIndicator.setVisibility(View.GONE);
                        }

                        isLoaded = true;

                        scroll_view.animate().alpha(1.0f).setDuration(300);
                    } else {
                        load_attempts = 0;
                        if (hud.isShowing()) {
                            hud.dismiss();
                            hud = null;
                        }
                    }
                } catch (Exception ex) {
                    // Any exception while drawing, such as a parse error, leads to the same retry
                    // path as a failed request.
                    add_timer(formBuilder, update);
                }
            }

            @Override
            public void onFailure() {
                // isBusy is cleared before the retry is scheduled, so the retry is not dropped by
                // the busy check.
                isBusy = false;
                add_timer(formBuilder, update);
            }

            @Override
            public void onProgress(double progress) {}
        });
    }

    /**
     * Sends only the switch that changed, in update mode. Example: turning the place switch on
     * posts owner=place, and turning it off posts owner=all. The free switch also hides or shows
     * the price row at once, before the reply arrives.
     */
    private void switch_changed(SwitchButton view, boolean isChecked) {
        // Prepare
        FormBody.Builder form_builder = new FormBody.Builder();

        if (view == free_switch) {
            form_builder.add("free", String.valueOf(isChecked));
            if (isChecked)
                select_price.setVisibility(View.GONE);
            else
                select_price.setVisibility(View.VISIBLE);
        } else if (view == place_switch) {
            form_builder.add("owner", (isChecked) ? "place" : "all");
        } else if (view == friends_switch) {
            form_builder.add("with_friends", String.valueOf(isChecked));
        } else if (view == promo_switch) {
            form_builder.add("hide_promo", String.valueOf(isChecked));
        }

        // Send
        this.load(form_builder, true);
    }

    /**
     * type is one of dates, prices, category, type or format. For dates and prices the label is
     * refreshed first. The field is then sent only when it differs from the last response, and an
     * empty string asks the server to clear it. Any other type sends nothing. Nothing happens
     * while no response with a result is available.
     */
    public void update(String type) {
        if (response_value == null || response_value.getResult() == null)
            return;
        // Prepare
        FormBody.Builder form_builder = new FormBody.Builder();
        // A local flag, separate from parent.isNeedUpdate. It decides whether anything is posted
        // at all.
        boolean isNeedUpdate = false;

        switch (type) {
            case "dates": {
                // sdf builds the visible label, while compare_sdf reads and matches the stored
                // dd-MM-yyyy text the server uses.
                SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy", new Locale("ru", "RU"));
                SimpleDateFormat compare_sdf = new SimpleDateFormat("dd-MM-yyyy", new Locale("ru", "RU"));

                Calendar calendar_start = Calendar.getInstance();
                Calendar calendar_end = Calendar.getInstance();

                // The label is rebuilt from the saved dates. If any saved date fails to parse,
                // both dates are cleared and the placeholder is shown, so the compare step below
                // then asks the server to clear its values.
                if (this.saved_date_start != null) {
                    if (this.saved_date_end != null) {
                        try {
                            calendar_start.setTime(compare_sdf.parse(this.saved_date_start));
                            calendar_end.setTime(compare_sdf.parse(this.saved_date_end));

                            filter_date.setText(String.format("%s - %s", sdf.format(calendar_start.getTime()), sdf.format(calendar_end.getTime())));
                        } catch (ParseException ex) {
                            saved_date_start = null;
                            saved_date_end = null;
                            filter_date.setText("Выбрать дату");
                        }
                    } else {
                        try {
                            calendar_start.setTime(compare_sdf.parse(this.saved_date_start));
                            filter_date.setText(String.format("От %s", sdf.format(calendar_start.getTime())));
                        } catch (ParseException ex) {
                            saved_date_start = null;
                            saved_date_end = null;
                            filter_date.setText("Выбрать дату");
                        }
                    }
                } else if (this.saved_date_end != null) {
                    try {
                        calendar_end.setTime(compare_sdf.parse(this.saved_date_end));
                        filter_date.setText(String.format("До %s", sdf.format(calendar_end.getTime())));
                    } catch (ParseException ex) {
                        saved_date_start = null;
                        saved_date_end = null;
                        filter_date.setText("Выбрать дату");
                    }
                } else {
                    filter_date.setText("Выбрать дату");
                }

                // Three cases lead to a send: set locally but absent on the server, absent locally
                // but set on the server (sent as "" to clear), or both set but different. Equal
                // values add nothing.
                if (this.saved_date_start != null && response_value.getResult().getDateFrom() == null) {
                    form_builder.add("date_from", this.saved_date_start);
                    isNeedUpdate = true;
                } else if (this.saved_date_start == null && response_value.getResult().getDateFrom() != null) {
                    form_builder.add("date_from", "");
                    isNeedUpdate = true;
                } else if (this.saved_date_start != null && response_value.getResult().getDateFrom() != null && !this.saved_date_start.equals(response_value.getResult().getDateFrom())) {
                    form_builder.add("date_from", (this.saved_date_start != null) ? this.saved_date_start : "");
                    isNeedUpdate = true;
                }

                if (this.saved_date_end != null && response_value.getResult().getDateTo() == null) {
                    form_builder.add("date_to", this.saved_date_end);
                    isNeedUpdate = true;
                } else if (this.saved_date_end == null && response_value.getResult().getDateTo() != null) {
                    form_builder.add("date_to", "");
                    isNeedUpdate = true;
                } else if (this.saved_date_end != null && response_value.getResult().getDateTo() != null && !this.saved_date_end.equals(response_value.getResult().getDateTo())) {
                    form_builder.add("date_to", (this.saved_date_end != null) ? this.saved_date_end : "");
                    isNeedUpdate = true;
                }
                break;
            }
            // The label follows the same range, "От" and "До" forms that load writes from a reply.
            case "prices": {
                if (this.saved_price_start != null && this.saved_price_end != null)
                    filter_price.setText(String.format("%s₽ - %s₽", saved_price_start, saved_price_end));
                else if (this.saved_price_start != null)
                    filter_price.setText(String.format("От %s₽", saved_price_start));
                else if (this.saved_price_end != null)
                    filter_price.setText(String.format("До %s₽", saved_price_end));
                else
                    filter_price.setText("Указать стоимость");

                // The free switch row is offered only while no price bound is set, because a price
                // and a free filter exclude each other.
                if (this.saved_price_start == null && this.saved_price_end == null)
                    free_layout.setVisibility(View.VISIBLE);
                else
                    free_layout.setVisibility(View.GONE);

                // Prices are compared as text against String.valueOf of the server number.
                // Example: saved "1500" against server 1000 posts price_from=1500, while saved
                // "1000" against 1000 posts nothing.
                if (this.saved_price_start != null && response_value.getResult().getPriceFrom() == null) {
                    form_builder.add("price_from", this.saved_price_start);
                    isNeedUpdate = true;
                } else if (this.saved_price_start == null && response_value.getResult().getPriceFrom() != null) {
                    form_builder.add("price_from", "");
                    isNeedUpdate = true;
                } else if (this.saved_price_start != null && response_value.getResult().getPriceFrom() != null && !this.saved_price_start.equals(String.valueOf(response_value.getResult().getPriceFrom()))) {
                    form_builder.add("price_from", (this.saved_price_start != null) ? this.saved_price_start : "");
                    isNeedUpdate = true;
                }

                if (this.saved_price_end != null && response_value.getResult().getPriceTo() == null) {
                    form_builder.add("price_to", this.saved_price_end);
                    isNeedUpdate = true;
                } else if (this.saved_price_end == null && response_value.getResult().getPriceTo() != null) {
                    form_builder.add("price_to", "");
                    isNeedUpdate = true;
                } else if (this.saved_price_end != null && response_value.getResult().getPriceTo() != null && !this.saved_price_end.equals(String.valueOf(response_value.getResult().getPriceTo()))) {
                    form_builder.add("price_to", (this.saved_price_end != null) ? this.saved_price_end : "");
                    isNeedUpdate = true;
                }
                break;
            }
            // The category uses the same three-way diff. saved_category is set only from replies
            // in this class, so a send here needs that field to be set from elsewhere.
            case "category": {
                if (this.saved_category != null && response_value.getResult().getCategory() == null) {
                    form_builder.add("category", this.saved_category);
                    isNeedUpdate = true;
                } else if (this.saved_category == null && response_value.getResult().getCategory() != null) {
                    form_builder.add("category", "");
                    isNeedUpdate = true;
                } else if (this.saved_category != null && response_value.getResult().getCategory() != null && !this.saved_category.equals(response_value.getResult().getCategory())) {
                    form_builder.add("category", (this.saved_category != null) ? this.saved_category : "");
                    isNeedUpdate = true;
                }
                break;
            }
            // Sends e_type when the selector's choice differs from the server's. Example: saved
            // "open" against server "close" posts e_type=open, and a cleared choice against
            // "close" posts an empty value.
            case "type": {
                if (this.saved_event_type != null && response_value.getResult().getEType() == null) {
                    form_builder.add("e_type", this.saved_event_type);
                    isNeedUpdate = true;
                } else if (this.saved_event_type == null && response_value.getResult().getEType() != null) {
                    form_builder.add("e_type", "");
                    isNeedUpdate = true;
                } else if (this.saved_event_type != null && response_value.getResult().getEType() != null && !this.saved_event_type.equals(response_value.getResult().getEType())) {
                    form_builder.add("e_type", (this.saved_event_type != null) ? this.saved_event_type : "");
                    isNeedUpdate = true;
                }
                break;
            }
            // Same comparison for the event format, posted under the form key "format".
            case "format": {
                if (this.saved_format != null && response_value.getResult().getFormat() == null) {
                    form_builder.add("format", this.saved_format);
                    isNeedUpdate = true;
                } else if (this.saved_format == null && response_value.getResult().getFormat() != null) {
                    form_builder.add("format", "");
                    isNeedUpdate = true;
                } else if (this.saved_format != null && response_value.getResult().getFormat() != null && !this.saved_format.equals(response_value.getResult().getFormat())) {
                    form_builder.add("format", (this.saved_format != null) ? this.saved_format : "");
                    isNeedUpdate = true;
                }
                break;
            }
        }

        // Send
        if (isNeedUpdate)
            this.load(form_builder, true);
    }
}

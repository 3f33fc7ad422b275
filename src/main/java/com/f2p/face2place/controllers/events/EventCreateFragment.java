/*
 * Runs one form that creates a new event, edits an existing one, or creates a repeat of one, then
 * posts it as a multipart request. onCreateView binds the controls and wires each choice button to
 * an ItemSelectorFragment sheet, which writes a code into a saved_* field. When isEdit or
 * isEditWithRepeat is set, it also prefills those fields from parent.event and disables the fields
 * named in getProhibitedChanges. Dates come back from ActivityDateSelector through the static
 * DateSelectorManager.listener into didSelect. A meeting URL requested in f2p_meet_changed arrives
 * through the socket listener that active() registers. save() validates in a fixed order and sends
 * either the changed fields or the whole form.
 */
package com.f2p.face2place.controllers.events;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.text.HtmlCompat;

import com.blogspot.atifsoftwares.animatoolib.Animatoo;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.f2p.face2place.R;
import com.f2p.face2place.classes.AutoUpdate;
import com.f2p.face2place.classes.Components;
import com.f2p.face2place.classes.Connection;
import com.f2p.face2place.classes.ConnectionListener;
import com.f2p.face2place.classes.CustomScrollView;
import com.f2p.face2place.classes.DelegateControllers;
import com.f2p.face2place.classes.SocketConnection;
import com.f2p.face2place.classes.UniversalFragment;
import com.f2p.face2place.controllers.MenuTabController;
import com.f2p.face2place.controllers.events.selectors.ActivityEventCategory;
import com.f2p.face2place.controllers.facestat.InfoAlertFragment;
import com.f2p.face2place.controllers.other.ActivityDateSelector;
import com.f2p.face2place.controllers.other.EditTextFragment;
import com.f2p.face2place.controllers.other.ItemSelectorFragment;
import com.f2p.face2place.handlers.jsonformats.GetEventManagment;
import com.f2p.face2place.managers.DateSelectorManager;
import com.f2p.face2place.managers.debug.DebugOptionsManager;
import com.f2p.face2place.managers.profile.AccountsManager;
import com.f2p.face2place.managers.system.ImagePickerManager;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.suke.widget.SwitchButton;

import io.socket.emitter.Emitter;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.json.JSONObject;

/**
 * The saved_* fields hold the form's real values. Buttons only mirror them as labels, and save()
 * reads the fields, not the button text. Public fields must be set before the view is built. The
 * management and location screens get this instance through parent_fragment or parentFragment.
 */
public class EventCreateFragment extends UniversalFragment {
    private View view;
    private ImageView save_button;
    private TextView title;
    private ImageView avatar;
    private EditText name;
    public Button category;
    public Button event_type;
    private Button date;
    public LinearLayout online_layout;
    public LinearLayout f2p_meet_layout;
    public Button f2p_meet_info;
    private SwitchButton f2p_meet;
    private LinearLayout price_layout;
    private EditText people_count;
    private TextView description;
    public Button format;
    public Button payment_type;
    private EditText price;
    public Button commission;
    private CustomScrollView scrollView;
    private SwitchButton price_status;
    private LinearLayout invited_layout;
    private LinearLayout anpublish_layout;
    private LinearLayout administrations_layout;
    private LinearLayout tickets_layout;
    private SwitchButton anpublish_status;
    private EditText online_url;
    public Button anpublish_info;
    private TextView admins_value;
    private TextView tickets_value;
    private TextView invited_value;

    public LinearLayout location_layout;

    /**
     * Start and end are stored as "yyyy-MM-dd HH:mm" strings in the device locale. They stay null
     * until didSelect runs, and save() treats null as a missing date. When editing, they are
     * seeded from the event and compared as plain strings with getStartDate and getEndDate.
     */
    private String saved_date_start;
    private String saved_date_end;

    /**
     * Must be set whenever isEdit or isEditWithRepeat is true. onCreateView reads parent.event and
     * the parent's three management lists, and save() reads parent.event_id when editing.
     */
    public EventInfoFragment parent;

    /**
     * isEdit updates an existing event and sends only the fields that differ. isEditWithRepeat
     * prefills from the parent, but save() then takes the create branch with action create. With
     * both false the form starts empty.
     */
    public Boolean isEdit = false;
    public Boolean isEditWithRepeat = false;
    /**
     * Sent as template_id only when creating, and only if non-empty.
     */
    public String template_id = "";
    /**
     * Defaults to owner, so a new paid event already passes the commission check in save().
     * clean() restores this same default.
     */
    public String saved_commission_from = "owner";
    public String saved_event_type = "";
    public String saved_format = "";
    public String saved_payment_type = "";
    public String saved_category = "";
    /**
     * Users picked on the management screens. active(true) shows their counts. On create, their
     * ids are joined with commas into admins, ushers and invited.
     */
    public List<GetEventManagment> saved_event_administrations = new ArrayList<>();
    public List<GetEventManagment> saved_event_moderation_tickets = new ArrayList<>();
    public List<GetEventManagment> saved_event_invites = new ArrayList<>();
    /**
     * A coordinate equal to 0.0 means no location was chosen. save() rejects that for live and
     * hybrid events. For online events it is sent as is, for example "0.0,0.0".
     */
    public Double saved_location_latitude = 0.00;
    public Double saved_location_longitude = 0.00;
    public String saved_location_description = "";

    /**
     * Bitmap uploaded as the cover. It is set by the image picker, or by the Glide load of the
     * existing cover in edit and repeat modes, and cleared by clean(). save() refuses to continue
     * while it is null.
     */
    private Bitmap avatar_bitmap = null;

    /**
     * Becomes true when getProhibitedChanges contains location_description in plain edit mode. It
     * is public so the location screen can reach it.
     */
    public Boolean isLocationDescriptionLock = false;

    /**
     * Timeout for a meeting URL request. It is cancelled and nulled either by the socket reply in
     * active() or by its own task when AutoUpdate.isStarted is false.
     */
    Timer f2p_meet_timer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated again each time onCreateView runs, so all the binding and prefill
        // below runs again as well.
        view = inflater.inflate(R.layout.fragment_event_create,null);

        save_button = view.findViewById(R.id.save_button);
        // The toolbar save button acts only in edit and repeat modes; in create mode this click
        // does nothing.
        save_button.setOnClickListener(view -> {
            if (isEdit || isEditWithRepeat) {
                save();
            }
        });

        // The save button is shown only when the hosting activity is not a MenuTabController.
        if (!(navigation_controller instanceof MenuTabController)) {
            save_button.setVisibility(View.VISIBLE);
        }

        title = view.findViewById(R.id.title);

        avatar = view.findViewById(R.id.avatar);
        // The avatar tag records cover state: 0 means none chosen, 1 means the existing cover is
        // unchanged, 2 means a new or repeat cover. save() rejects 0, and when editing it uploads
        // the cover only if the tag is not 1.
        avatar.setTag(0);
        view.findViewById(R.id.avatar).setOnClickListener(this::change_avatar);

        name = view.findViewById(R.id.name);

        scrollView = view.findViewById(R.id.scrollView);

        category = view.findViewById(R.id.category);
        // This listener only launches ActivityEventCategory. In this class, saved_category is
        // written only by the edit prefill and by clean().
        category.setOnClickListener(view -> {
            Intent intent = new Intent(navigation_controller, ActivityEventCategory.class);
            navigation_controller.startActivity(intent);
        });

        event_type = view.findViewById(R.id.event_type);
        // Each item's selected flag comes from saved_event_type, so the sheet opens with the
        // current type marked. The list order fixes the index-to-code mapping in the result
        // listener below.
        event_type.setOnClickListener(view -> {
            ItemSelectorFragment fragment = ItemSelectorFragment.newInstance();
            fragment.items.add(new ItemSelectorFragment.SelectorStruct(
                    ItemSelectorFragment.SelectorContentType.icon,
                    R.drawable.event_type_lock_icon,
                    null,
                    null,
                    "Закрытое",
                    "Могут участвовать отобранные вами люди\nСобытие будет отображаться в открытом поиске.",
                    saved_event_type.equals("close"),
                    false
            ));
            fragment.items.add(new ItemSelectorFragment.SelectorStruct(
                    ItemSelectorFragment.SelectorContentType.icon,
                    R.drawable.event_type_earth_icon,
                    null,
                    null,
                    "Открытое",
                    "Могут участвовать все желающие\nСобытие будет отображаться в открытом поиске.",
                    saved_event_type.equals("open"),
                    false
            ));
            fragment.items.add(new ItemSelectorFragment.SelectorStruct(
                    ItemSelectorFragment.SelectorContentType.icon,
                    R.drawable.event_type_invited_icon,
                    null,
                    null,
                    "По приглашениям",
                    "Могут участвовать только те, кого вы пригласите\nСобытие будет скрыто в поиске.",
                    saved_event_type.equals("private"),
                    false
            ));
            // Maps positions to codes: index 0 is close, 1 is open, 2 is private. Choosing only
            // the third item leaves current_index at 2 when its flag is seen, so saved_event_type
            // becomes private and the button shows the matching label. If several items came back
            // selected, the last one wins.
            fragment.onResultListener = list -> {
                int current_index = 0;
                for (ItemSelectorFragment.SelectorStruct item : list) {
                    if (item.getIsSelected()) {
                        switch (current_index) {
                            case 0:
                                saved_event_type = "close";
                                event_type.setText("Закрытое");
                                break;
                            case 1:
                                saved_event_type = "open";
                                event_type.setText("Открытое");
                                break;
                            case 2:
                                saved_event_type = "private";
                                event_type.setText("По приглашениям");
                                break;
                        }
                    }

                    current_index++;
                }
            };
            fragment.show(getChildFragmentManager(), "event_type");
        });

        date = view.findViewById(R.id.date);

        online_layout = view.findViewById(R.id.online_layout);

        f2p_meet_layout = view.findViewById(R.id.f2p_meet_layout);

        f2p_meet_info = view.findViewById(R.id.f2p_meet_info);
        // Shows an information alert about the meeting service. It changes no form state.
        f2p_meet_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InfoAlertFragment fragment = InfoAlertFragment.newInstance();
                fragment.a_title = "📢";
                fragment.a_text = "Проводи онлайн события в сервисе для общения от FaceToPlace" + "\n\n" +
                        "Играй 🎮  Работай 💼  Общайся 💬  Отдыхай 🍃" + "\n" +
                        "Присоединиться в голосовую комнату может любой участник, у которого есть ссылка, даже тот, у кого пока еще не установлено приложение FaceToPlace";
                fragment.b_text = "Закрыть";
                fragment.show(navigation_controller.getSupportFragmentManager(), "f2p_meet_info");
            }
        });

        f2p_meet = view.findViewById(R.id.f2p_meet);
        // Switching this on requests a generated meeting URL; see f2p_meet_changed.
        f2p_meet.setOnCheckedChangeListener(this::f2p_meet_changed);

        price_layout = view.findViewById(R.id.price_layout);

        commission = view.findViewById(R.id.commission);
        // Same selector pattern with two options, owner and member. Their order must match the
        // indices checked in the result listener.
        commission.setOnClickListener(view -> {
            ItemSelectorFragment fragment = ItemSelectorFragment.newInstance();
            fragment.items.add(new ItemSelectorFragment.SelectorStruct(
                    ItemSelectorFragment.SelectorContentType.icon,
                    R.drawable.event_commisson_owner_icon,
                    null,
                    null,
                    "Оплачивает организатор",
                    "Комиссия за вывод средств и за покупку билетов оплачивается создателем события",
                    saved_commission_from.equals("owner"),
                    false
            ));
            fragment.items.add(new ItemSelectorFragment.SelectorStruct(
                    ItemSelectorFragment.SelectorContentType.icon,
                    R.drawable.event_commisson_tax_icon,
                    null,
                    null,
                    "Оплачивают гости",
                    "Комиссия за вывод средств и комиссия за покупку билета включается в стоимость билета",
                    saved_commission_from.equals("member"),
                    false
            ));
            // Index 0 sets owner and index 1 sets member. If nothing is selected, the previous
            // value and label stay.
            fragment.onResultListener = list -> {
                int current_index = 0;
                for (ItemSelectorFragment.SelectorStruct item : list) {
                    if (item.getIsSelected()) {
                        switch (current_index) {
                            case 0:
                                saved_commission_from = "owner";
                                commission.setText("Оплачивает организатор");
                                break;
                            case 1:
                                saved_commission_from = "member";
                                commission.setText("Оплачивают гости");
                                break;
                        }
                    }

                    current_index++;
                }
            };
            fragment.show(getChildFragmentManager(), "event_comission_from");
        });

        date.setOnClickListener(view -> {
            // The callback is stored in a static field before the activity starts, and the date
            // activity reports back through it into didSelect. A later screen that assigns
            // DateSelectorManager.listener replaces this one.
            DateSelectorManager.listener = new DateSelectorManager.OnDateSelectorListener() {
                @Override
                public void onDateResult(Date start, Date end) {
                    didSelect(start, end);
                }
            };

            Intent intent = new Intent(navigation_controller, ActivityDateSelector.class);
            // Saved dates are handed over as epoch milliseconds so the selector opens on them. If
            // parsing fails, it only logs and the selector opens without them.
            if (saved_date_start != null && saved_date_end != null) {
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy'-'MM'-'dd HH':'mm", Locale.getDefault());
                    Date start = sdf.parse(saved_date_start);
                    Date end = sdf.parse(saved_date_end);

                    if (start != null && end != null) {
                        intent.putExtra("start_date", start.getTime());
                        intent.putExtra("end_date", end.getTime());
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            // Tells the selector which end is locked. If start_date is prohibited this sends
            // start; only when start_date is absent and end_date is present does it send end. An
            // empty string locks nothing.
            String no_edit = "";

            // Checked only in plain edit mode, so repeat mode always leaves both ends open.
            if (isEdit && parent.event.getResult().getProhibitedChanges() != null && !parent.event.getResult().getProhibitedChanges().isEmpty()) {
                if (parent.event.getResult().getProhibitedChanges().contains("start_date")) {
                    no_edit = "start";
                } else if (parent.event.getResult().getProhibitedChanges().contains("end_date")) {
                    no_edit = "end";
                }
            }

            intent.putExtra("no_edit", no_edit);

            navigation_controller.startActivity(intent);
            Animatoo.animateFade(navigation_controller);
        });

        people_count = view.findViewById(R.id.people_count);
        // Rejects any edit that is not numeric or starts with 0 by restoring before_changed_text.
        // Typing 0 into an empty field gives "0", which starts with 0, so the field goes back to
        // empty. The restoring setText runs this watcher again with the earlier text, which stops
        // the loop.
        people_count.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int i, int i1, int i2) {
                // before_changed_text is one field shared by the people_count, online_url and
                // price watchers. Each watcher overwrites it just before its own change.
                before_changed_text = text.toString();
            }

            @Override
            public void onTextChanged(CharSequence text, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String text = editable.toString();

                if (!Components.isNumber(text) && !text.isEmpty()) {
                    people_count.setText(before_changed_text);
                    return;
                }

                if (!text.isEmpty() && text.startsWith("0")) {
                    people_count.setText(before_changed_text);

                    return;
                }
            }
        });

        description = view.findViewById(R.id.description);
        description.setMovementMethod(new ScrollingMovementMethod());

        // A one-element array so the anonymous listener can update it. It holds the description's
        // scroll offset at touch-down, which touch-up compares against.
        final   float[] prevY = {0f};

        // Lets the description scroll inside the outer scroll view. Touch-down and move ask the
        // parent not to intercept, and touch-up releases it. Returning false leaves the TextView's
        // own scrolling in place.
        description.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        view.getParent().requestDisallowInterceptTouchEvent(true);
                        prevY[0] = description.getScrollY();
                        break;
                    case MotionEvent.ACTION_UP:
                        view.getParent().requestDisallowInterceptTouchEvent(false);

                        // A tap without scrolling opens the description editor.
                        if (prevY[0] == description.getScrollY()) {
                            EditTextFragment edit_text_fragment = EditTextFragment.newInstance();
                            edit_text_fragment.title = "Описание";
                            edit_text_fragment.placeholder = "Введите описание...";
                            // The editor starts from editor_result, not from the TextView.
                            // editor_result may hold HTML when the new_text_editor debug option is
                            // on, and save() sends that raw value.
                            edit_text_fragment.text = editor_result;
                            edit_text_fragment.exitClickListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    editor_result = edit_text_fragment.getResult();

                                    // With the debug option on, the result is parsed as legacy
                                    // HTML and only the rendered form is displayed; otherwise the
                                    // text is shown as entered.
                                    if (DebugOptionsManager.contains("new_text_editor")) {
                                        SpannableStringBuilder text = new SpannableStringBuilder(HtmlCompat.fromHtml(editor_result, HtmlCompat.FROM_HTML_MODE_LEGACY));
                                        description.setText(text);
                                    } else {
                                        description.setText(editor_result);
                                    }

                                    edit_text_fragment.dismiss();
                                }
                            };

                            edit_text_fragment.show(navigation_controller.getSupportFragmentManager(), "edit_text");
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Keep the parent from intercepting while the text scrolls.
                        view.getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                }
                return false;
            }
        });

        // The price switch shows or hides the paid section through price_changed. Plain edit can
        // detach this listener when payment_scheme is prohibited.
        price_status = view.findViewById(R.id.price_status);
        price_status.setOnCheckedChangeListener(this::price_changed);

        // The anpublish switch is read only on create and sent as "true" or "false". Plain edit
        // hides this row.
        anpublish_layout  = view.findViewById(R.id.anpublish_layout);
        anpublish_status = view.findViewById(R.id.anpublish_status);
        anpublish_info = view.findViewById(R.id.anpublish_info);
        anpublish_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InfoAlertFragment fragment = InfoAlertFragment.newInstance();
                fragment.a_title = "📢";
                fragment.a_text = "Вы можете рассказать о планируемом событии, не становясь при этом его организатором.";
                fragment.b_text = "Закрыть";
                fragment.show(navigation_controller.getSupportFragmentManager(), "anpublish_info");
            }
        });

        // Offers three formats, live, online and hybrid, in that index order, each marked from
        // saved_format.
        format = view.findViewById(R.id.format);
        format.setOnClickListener(view -> {
            ItemSelectorFragment fragment = ItemSelectorFragment.newInstance();
            fragment.items.add(new ItemSelectorFragment.SelectorStruct(
                    ItemSelectorFragment.SelectorContentType.icon,
                    R.drawable.icon_live_event,
                    null,
                    null,
                    "Живое событие",
                    "Событие проводится в установленном месте и гости присутствуют на событии лично",
                    saved_format.equals("live"),
                    false
            ));
            fragment.items.add(new ItemSelectorFragment.SelectorStruct(
                    ItemSelectorFragment.SelectorContentType.icon,
                    R.drawable.icon_online_event,
                    null,
                    null,
                    "Онлайн событие",
                    "Событие проводится только в онлайн формате, без возможности личного присутствия гостей",
                    saved_format.equals("online"),
                    false
            ));
            fragment.items.add(new ItemSelectorFragment.SelectorStruct(
                    ItemSelectorFragment.SelectorContentType.icon,
                    R.drawable.icon_hybrid_event,
                    null,
                    null,
                    "Гибридное событие",
                    "Гость получает доступ к онлайн формату и билет на посещение живого события одновременно",
                    saved_format.equals("hybrid"),
                    false
            ));
            // Every selection first resets to the live layout: online section hidden, location
            // shown, URL cleared, meeting switch off and enabled. Index 1 then hides the location
            // and shows the URL row. Index 2 shows both rows, because hybrid needs a place and a
            // link.
            fragment.onResultListener = list -> {
                int current_index = 0;
                for (ItemSelectorFragment.SelectorStruct item : list) {
                    if (item.getIsSelected()) {
                        online_layout.setVisibility(View.GONE);
                        location_layout.setVisibility(View.VISIBLE);
                        online_url.setText("");
                        f2p_meet.setOn(false);
                        f2p_meet.setEnabled(true);

                        switch (current_index) {
                            case 0:
                                saved_format = "live";
                                format.setText("Живое событие");
                                break;
                            case 1:
                                saved_format = "online";
                                format.setText("Онлайн событие");
                                online_layout.setVisibility(View.VISIBLE);
                                location_layout.setVisibility(View.GONE);
                                break;
                            case 2:
                                saved_format = "hybrid";
                                format.setText("Гибридное событие");
                                online_layout.setVisibility(View.VISIBLE);
                                break;
                        }
                    }

                    current_index++;
                }
            };
            fragment.show(getChildFragmentManager(), "event_format");
        });

        // The online_url field holds either a typed link or one generated by the meeting request.
        online_url = view.findViewById(R.id.online_url);
        // Only user edits are checked: the field must be focused and system_text false. While the
        // meeting switch is on, the generated link owns the field, so user edits are reverted.
        // Typing a link with the meeting host substring turns the switch on, which through
        // f2p_meet_changed clears the field and requests a new link. Changes made by code fall
        // into the else branch, which clears system_text again.
        online_url.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int i, int i1, int i2) {
                before_changed_text = text.toString();
            }

            @Override
            public void onTextChanged(CharSequence text, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (online_url.isFocused() && !system_text) {
                    String text = editable.toString();

                    Log.e("text", text);

                    if (f2p_meet.isChecked()) {
                        system_text = true;
                        online_url.setText(before_changed_text);
                    } else if (text.contains("meet.facetoplace")) {
                        f2p_meet.setChecked(true);
                    }
                } else {
                    system_text = false;
                }

            }
        });

        payment_type = view.findViewById(R.id.payment_type);
        // Three payment schemes in index order: now, when_come and half. Each item is marked from
        // saved_payment_type.
        payment_type.setOnClickListener(view -> {
            ItemSelectorFragment fragment = ItemSelectorFragment.newInstance();
            fragment.items.add(new ItemSelectorFragment.SelectorStruct(
                    ItemSelectorFragment.SelectorContentType.icon,
                    R.drawable.event_payment_type_moment_money,
                    null,
                    null,
                    "Оплата сразу",
                    "Гость оплачивает полную стоимость билетов сразу при регистрации на событие.",
                    saved_payment_type.equals("now"),
                    false
            ));
            fragment.items.add(new ItemSelectorFragment.SelectorStruct(
                    ItemSelectorFragment.SelectorContentType.icon,
                    R.drawable.event_payment_type_paypass_icon,
                    null,
                    null,
                    "Оплата на месте",
                    "Гость получает билет, но оплата происходит в момент проверки билета на входе.",
                    saved_payment_type.equals("when_come"),
                    false
            ));
            fragment.items.add(new ItemSelectorFragment.SelectorStruct(
                    ItemSelectorFragment.SelectorContentType.icon,
                    R.drawable.event_payment_type_percent_icon,
                    null,
                    null,
                    "50/50",
                    "Половина стоимости оплачивается сразу, вторая при проверке билета на входе.",
                    saved_payment_type.equals("half"),
                    false
            ));
            // Index 0 sets now, 1 sets when_come, 2 sets half. The code, not the label, is what
            // save() compares and sends as payment_scheme.
            fragment.onResultListener = list -> {
                int current_index = 0;
                for (ItemSelectorFragment.SelectorStruct item : list) {
                    if (item.getIsSelected()) {
                        switch (current_index) {
                            case 0:
                                saved_payment_type = "now";
                                payment_type.setText("Оплата сразу");
                                break;
                            case 1:
                                saved_payment_type = "when_come";
                                payment_type.setText("Оплата на месте");
                                break;
                            case 2:
                                saved_payment_type = "half";
                                payment_type.setText("50/50");
                                break;
                        }
                    }

                    current_index++;
                }
            };
            fragment.show(getChildFragmentManager(), "event_payment_type");
        });

        price = view.findViewById(R.id.price);
        // Same guard as people_count. A value that is not numeric or has a leading zero is
        // replaced by the text from before the edit, so "0" on an empty field becomes empty again.
        price.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int i, int i1, int i2) {
                before_changed_text = text.toString();
            }

            @Override
            public void onTextChanged(CharSequence text, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String text = editable.toString();

                if (!Components.isNumber(text) && !text.isEmpty()) {
                    price.setText(before_changed_text);
                    return;
                }

                if (!text.isEmpty() && text.startsWith("0")) {
                    price.setText(before_changed_text);

                    return;
                }
            }
        });

        // The three management rows each push an EventManagmentFragment with type roles, tickets
        // or invites, passing this fragment as parent_fragment. The counts beside them are redrawn
        // in active(true).
        administrations_layout = view.findViewById(R.id.administrations_layout);
        administrations_layout.setOnClickListener(view -> {
            EventManagmentFragment fragment = new EventManagmentFragment();
            fragment.type = "roles";
            fragment.parent_fragment = this;
            DelegateControllers.tabController.push(fragment, "event_managment_roles");
        });

        tickets_layout = view.findViewById(R.id.tickets_layout);
        tickets_layout.setOnClickListener(view -> {
            EventManagmentFragment fragment = new EventManagmentFragment();
            fragment.type = "tickets";
            fragment.parent_fragment = this;
            DelegateControllers.tabController.push(fragment, "event_managment_tickets");
        });

        invited_layout = view.findViewById(R.id.invited_layout);
        invited_layout.setOnClickListener(view -> {
            EventManagmentFragment fragment = new EventManagmentFragment();
            fragment.type = "invites";
            fragment.parent_fragment = this;
            DelegateControllers.tabController.push(fragment, "event_managment_invites");
        });

        location_layout = view.findViewById(R.id.location_layout);
        // Pushes the location screen with this fragment as parentFragment. The location
        // coordinates and description fields are public.
        location_layout.setOnClickListener(view -> {
            EventLocationFragment fragment = new EventLocationFragment();
            fragment.parentFragment = this;
            DelegateControllers.tabController.push(fragment, "event_location");
        });

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);

        // Prefill runs only in edit or repeat mode and reads everything from
        // parent.event.getResult(). Most values are copied only when present and non-empty, so a
        // missing value keeps the field's default.
        if (isEdit || isEditWithRepeat) {
            if (isEditWithRepeat) {
                title.setText("Повторить событие");

                // Repeat mode carries the parent's admins, ushers and invites into the new event.
                // Plain edit hides these rows and anpublish, because save() sends them only on
                // create.
                saved_event_administrations.addAll(parent.saved_event_administrations);
                saved_event_moderation_tickets.addAll(parent.saved_event_moderation_tickets);
                saved_event_invites.addAll(parent.saved_event_invites);
            } else {
                title.setText("Редактирование события");

                administrations_layout.setVisibility(View.GONE);
                tickets_layout.setVisibility(View.GONE);
                invited_layout.setVisibility(View.GONE);
                anpublish_layout.setVisibility(View.GONE);
            }

            // The existing cover is loaded as a bitmap so save() has bytes to compress. Until the
            // load finishes, avatar_bitmap stays null and save() reports the cover as missing.
            Glide.with(requireContext())
                    .asBitmap()
                    .priority(Priority.HIGH)
                    .load(parent.event.getResult().getCover())
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            avatar_bitmap = resource;
                            Glide.with(view).load(resource).into(avatar);
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {
                        }
                    });
            // Plain edit ends with tag 1, so an untouched cover is not re-uploaded. Repeat uses 2,
            // although the create branch that repeat goes through uploads the cover anyway.
            avatar.setTag(1);

            if (isEditWithRepeat) {
                avatar.setTag(2);
            } else {
                avatar.setTag(1);
            }

            name.setText(parent.event.getResult().getTitle());

            if (parent.event.getResult().getCategory() != null && !parent.event.getResult().getCategory().isEmpty()) {
                category.setText(parent.event.getResult().getCategory());
                saved_category = parent.event.getResult().getCategory();
            }

            // The stored code is kept even if it matches none of the three labels; in that case
            // only the button text stays unset.
            if (parent.event.getResult().getType() != null && !parent.event.getResult().getType().isEmpty()) {
                saved_event_type = parent.event.getResult().getType();

                switch (saved_event_type) {
                    case "close":
                        event_type.setText("Закрытое");
                        break;
                    case "open":
                        event_type.setText("Открытое");
                        break;
                    case "private":
                        event_type.setText("По приглашениям");
                        break;
                }
            }

            // Dates are copied as strings here. setupDates at the end of onCreateView parses them
            // and fills the date button.
            if (parent.event.getResult().getStartDate() != null && !parent.event.getResult().getStartDate().isEmpty()) {
                saved_date_start = parent.event.getResult().getStartDate();
            }

            if (parent.event.getResult().getEndDate() != null && !parent.event.getResult().getEndDate().isEmpty()) {
                saved_date_end = parent.event.getResult().getEndDate();
            }

            if (parent.event.getResult().getGuests() != null && parent.event.getResult().getGuests().getTotal() != null) {
                people_count.setText(String.valueOf(parent.event.getResult().getGuests().getTotal()));
            }

            // editor_result receives the stored description. save() compares it with
            // getDescription to decide whether to send description.
            editor_result = parent.event.getResult().getDescription();

            if (DebugOptionsManager.contains("new_text_editor")) {
                SpannableStringBuilder text = new SpannableStringBuilder(HtmlCompat.fromHtml(editor_result, HtmlCompat.FROM_HTML_MODE_LEGACY));
                description.setText(text);
            } else {
                description.setText(editor_result);
            }

            // Format defaults to live before the event is read, so an event without a format is
            // shown as live. When editing, live is then sent because it differs from the missing
            // value.
            format.setText("Живое событие");
            saved_format = "live";

            if (parent.event.getResult().getFormat() != null && !parent.event.getResult().getFormat().isEmpty()) {
                saved_format = parent.event.getResult().getFormat();

                switch (saved_format) {
                    case "live":
                        format.setText("Живое событие");
                        break;
                    case "online":
                        format.setText("Онлайн событие");
                        location_layout.setVisibility(View.GONE);
                        online_layout.setVisibility(View.VISIBLE);

                        if (parent.event.getResult().getOnlineUrl() != null && !parent.event.getResult().getOnlineUrl().isEmpty()) {
                            online_url.setText(parent.event.getResult().getOnlineUrl());

                            // A stored link with the meeting host substring turns the switch on
                            // through setOn. The URL watcher ignores this change because the field
                            // is not focused.
                            if (online_url.getText().toString().contains("meet.facetoplace")) {
                                f2p_meet.setOn(true);
                            }
                        }
                        break;
                    case "hybrid":
                        format.setText("Гибридное событие");
                        online_layout.setVisibility(View.VISIBLE);

                        if (parent.event.getResult().getOnlineUrl() != null && !parent.event.getResult().getOnlineUrl().isEmpty()) {
                            online_url.setText(parent.event.getResult().getOnlineUrl());

                            if (online_url.getText().toString().contains("meet.facetoplace")) {
                                f2p_meet.setOn(true);
                            }
                        }
                        break;
                }
            }

            // The paid section opens only when price is above 0 and a payment scheme is present. A
            // price of 0 with scheme now stays free, and the section stays hidden.
            if (parent.event.getResult().getPrice() != null && parent.event.getResult().getPaymentScheme() != null && parent.event.getResult().getPrice().intValue() > 0 && !parent.event.getResult().getPaymentScheme().isEmpty()) {
                price_status.setChecked(true);
                price_layout.setVisibility(View.VISIBLE);
                price.setText(String.valueOf(parent.event.getResult().getPrice()));

                saved_payment_type = parent.event.getResult().getPaymentScheme();

                switch (saved_payment_type) {
                    case "now":
                        payment_type.setText("Оплата сразу");
                        break;
                    case "when_come":
                        payment_type.setText("Оплата на месте");
                        break;
                    case "half":
                        payment_type.setText("50/50");
                        break;
                }

                if (parent.event.getResult().getCommissionFrom() != null && !parent.event.getResult().getCommissionFrom().isEmpty()) {
                    saved_commission_from = parent.event.getResult().getCommissionFrom();

                    // Once the event has a commission payer, the commission button is disabled in
                    // both edit and repeat mode, whatever getProhibitedChanges says.
                    commission.setEnabled(false);

                    switch (saved_commission_from) {
                        case "owner":
                            commission.setText("Оплачивает организатор");
                            break;
                        case "member":
                            commission.setText("Оплачивают гости");
                            break;
                    }
                }
            }

            // Coordinates are copied only when both are present, so a half-filled location leaves
            // 0.0, which save() treats as unset.
            if (parent.event.getResult().getLocation() != null && parent.event.getResult().getLocation().getLatitude() != null && parent.event.getResult().getLocation().getLongitude() != null) {
                saved_location_latitude = parent.event.getResult().getLocation().getLatitude();
                saved_location_longitude = parent.event.getResult().getLocation().getLongitude();
            }

            if (parent.event.getResult().getLocation() != null && parent.event.getResult().getLocation().getLocationDescription() != null && !parent.event.getResult().getLocation().getLocationDescription().isEmpty()) {
                saved_location_description = parent.event.getResult().getLocation().getLocationDescription();
            }

            // Only edit and repeat modes install this toolbar as the action bar. Its up arrow goes
            // back.
            navigation_controller.setSupportActionBar(toolbar);
            Objects.requireNonNull(navigation_controller.getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
            Objects.requireNonNull(navigation_controller.getSupportActionBar()).setDisplayShowTitleEnabled(false);

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    navigation_controller.onBackPressed();
                }
            });

            // Locks apply only in plain edit. Each listed field's row is disabled and dimmed to
            // half opacity, and so are its direct children. Names not handled below are ignored.
            if (!isEditWithRepeat && parent.event.getResult().getProhibitedChanges() != null && !parent.event.getResult().getProhibitedChanges().isEmpty()) {

                // The date row is locked only when both ends are prohibited. With only one end
                // listed, the selector gets the no_edit extra instead.
                if (parent.event.getResult().getProhibitedChanges().contains("start_date") && parent.event.getResult().getProhibitedChanges().contains("end_date")) {
                    ViewGroup date_layout = view.findViewById(R.id.date_layout);
                    date_layout.setEnabled(false);
                    date_layout.setAlpha(0.5f);

                    for (int i = 0; i < date_layout.getChildCount(); i++) {
                        View child = date_layout.getChildAt(i);
                        child.setEnabled(false);
                    }
                }

                for (String item : parent.event.getResult().getProhibitedChanges()) {
                    switch (item) {
                        case "type":
                            ViewGroup event_type_layout = view.findViewById(R.id.event_type_layout);
                            event_type_layout.setEnabled(false);
                            event_type_layout.setAlpha(0.5f);

                            for (int i = 0; i < event_type_layout.getChildCount(); i++) {
                                View child = event_type_layout.getChildAt(i);
                                child.setEnabled(false);
                            }
                            break;
                        case "category":
                            ViewGroup category_layout = view.findViewById(R.id.category_layout);
                            category_layout.setEnabled(false);
                            category_layout.setAlpha(0.5f);

                            for (int i = 0; i < category_layout.getChildCount(); i++) {
                                View child = category_layout.getChildAt(i);
                                child.setEnabled(false);
                            }
                            break;
                        // For location only the container is disabled and dimmed; its children are
                        // not touched.
                        case "location":
                            location_layout.setEnabled(false);
                            location_layout.setAlpha(0.5f);
                            break;
                        case "location_description":
                            isLocationDescriptionLock = true;
                            break;
                        case "format":
                            ViewGroup format_select_layout = view.findViewById(R.id.format_select_layout);
                            format_select_layout.setEnabled(false);
                            format_select_layout.setAlpha(0.5f);

                            for (int i = 0; i < format_select_layout.getChildCount(); i++) {
                                View child = format_select_layout.getChildAt(i);
                                child.setEnabled(false);
                            }
                            break;
                        case "payment_scheme":
                            ViewGroup payment_type_layout = view.findViewById(R.id.payment_type_layout);
                            payment_type_layout.setEnabled(false);
                            payment_type_layout.setAlpha(0.5f);

                            for (int i = 0; i < payment_type_layout.getChildCount(); i++) {
                                View child = payment_type_layout.getChildAt(i);
                                child.setEnabled(false);
                            }

                            // Locking payment_scheme also freezes the price switch and detaches
                            // its listener, so price_layout keeps the visibility the prefill gave
                            // it.
                            price_status.setOnCheckedChangeListener(null);
                            price_status.setEnabled(false);
                            price_status.setAlpha(0.5f);
                            break;
                    }
                }
            }
        }

        // Runs in every mode, pushing the toolbar below the system inset.
        toolbar.setPadding(0, Components.getTopInset(navigation_controller), 0 , 0);

        admins_value = view.findViewById(R.id.admins_value);
        tickets_value = view.findViewById(R.id.tickets_value);
        invited_value = view.findViewById(R.id.invited_value);

        // Runs last, after the date button is bound, because didSelect writes into it.
        setupDates();

        return view;
    }

    /**
     * A one-shot flag telling the online_url watcher that the next text change comes from code.
     * The watcher's else branch resets it.
     */
    boolean system_text = false;
    String before_changed_text = "";

    /**
     * Created anew on each active(true). active(false) removes only the current instance.
     */
    Emitter.Listener socket_listener = null;

    /**
     * Switching on clears the URL and disables the switch, then emits user_action asking the
     * meeting tool for a new URL and arms a 15-second timeout. The reply, handled by
     * socket_listener in active(), cancels the timeout and fills the field. Switching off only
     * clears the URL. Any error while building or emitting is swallowed, leaving the timeout to
     * reset the switch.
     */
    private void f2p_meet_changed(SwitchButton view, boolean isChecked) {
        if (isChecked) {
            system_text = true;
            online_url.setText("");
            view.setEnabled(false);

            try {
                JSONObject user_action = new JSONObject();
                user_action.put("type", "meeting_tool");
                user_action.put("action", "get_new_url");

                SocketConnection.getInstance().emit("user_action", user_action);
            } catch (Exception e) {

            }

            // A non-daemon timer. Its task runs on the timer thread, so the view work is posted to
            // the main looper.
            f2p_meet_timer = new Timer(false);
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    // run on UI thread
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // When AutoUpdate.isStarted is false at timeout, the timer is dropped
                            // and the switch keeps its current state.
                            if (!AutoUpdate.isStarted) {
                                if (f2p_meet_timer != null) {
                                    f2p_meet_timer.cancel();
                                    f2p_meet_timer = null;
                                }

                                return;
                            }

                            // Otherwise no URL arrived within 15 seconds, so the switch is enabled
                            // again and turned off.
                            view.setEnabled(true);
                            view.setOn(false);
                        }
                    });
                }
            };

            f2p_meet_timer.schedule(task, 15000);
        } else {
            // system_text marks the clearing as done by code, so the watcher neither reverts it
            // nor inspects it.
            system_text = true;
            online_url.setText("");
        }
    }

    /**
     * Only shows or hides the paid section. The payment, price and commission values are kept, and
     * save() ignores them while the switch is off.
     */
    private void price_changed(SwitchButton view, boolean isChecked) {
        if (isChecked) {
            price_layout.setVisibility(View.VISIBLE);
        } else {
            price_layout.setVisibility(View.GONE);
        }
    }

    /**
     * Parses the prefilled strings and hands them to didSelect so the date button shows them; new
     * and repeat events use the same path. Parse errors only log, and the button stays empty.
     */
    private void setupDates() {

        if ((isEdit || isEditWithRepeat) && saved_date_start != null && saved_date_end != null) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy'-'MM'-'dd HH':'mm", Locale.getDefault());
                Date start = sdf.parse(saved_date_start);
                Date end = sdf.parse(saved_date_end);

                if (start != null && end != null) {
                    didSelect(start, end);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    public String editor_result = "";

    /**
     * Days.daysBetween counts whole days, so when the dates are less than 24 hours apart the end
     * shows only its time. A start at 23:00 and an end at 01:00 the next morning give days 0, so
     * the label reads the full start, then " - 01:00". At a day or more apart, both ends are shown
     * in full.
     */
    void didSelect(Date start, Date end) {
        String date_text_start;
        String date_text_end;
        String result;

        DateTime dateTime_start = new DateTime(start);
        DateTime dateTime_end = new DateTime(end);

        int days = Days.daysBetween(dateTime_start, dateTime_end).getDays();

        if (days != 0) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH':'mm", Locale.getDefault());
            date_text_start = sdf.format(start);
            date_text_end = sdf.format(end);
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH':'mm", Locale.getDefault());
            date_text_start = sdf.format(start);

            sdf = new SimpleDateFormat("HH':'mm", Locale.getDefault());
            date_text_end = sdf.format(end);
        }

        result = String.format("%s - %s", date_text_start, date_text_end);

        date.setText(result);

        // The stored form uses the same pattern that the date click and setupDates parse. save()
        // compares it with the event's date strings.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy'-'MM'-'dd HH':'mm", Locale.getDefault());
        saved_date_start = sdf.format(start);
        saved_date_end = sdf.format(end);
    }

    /**
     * With true: highlights CreateEvent in the tab bar, sets pan input mode, redraws the three
     * management counts and listens for app_action replies. With false: turns off input adjustment
     * and removes that listener. Registering is what lets a meeting URL request finish, so
     * f2p_meet_changed depends on this page being active.
     */
    @Override
    public void active(Boolean status) {
        if (status) {
            DelegateControllers.tabController.changeCenterIndicator("CreateEvent");
            navigation_controller.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

            admins_value.setText(String.valueOf(saved_event_administrations.size()));
            tickets_value.setText(String.valueOf(saved_event_moderation_tickets.size()));
            invited_value.setText(String.valueOf(saved_event_invites.size()));

            socket_listener = new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Any reply on app_action cancels the pending timeout, whether or
                                // not it carries a URL.
                                if (f2p_meet_timer != null) {
                                    f2p_meet_timer.cancel();
                                    f2p_meet_timer = null;
                                }

                                f2p_meet.setEnabled(true);
                                // The first argument is cast to a JSONObject. A cast failure, a
                                // missing meeting_url or any other exception ends with the switch
                                // off.
                                JSONObject e = (JSONObject) args[0];

                                if (e.has("meeting_url")) {
                                    String url = e.getString("meeting_url");

                                    // If the user switched the meeting off in the meantime, the
                                    // link is discarded. Otherwise system_text stops the watcher
                                    // from reverting the inserted link.
                                    if (f2p_meet.isChecked()) {
                                        system_text = true;
                                        online_url.setText(url);
                                    } else {
                                        f2p_meet.setOn(false);
                                    }
                                } else {
                                    f2p_meet.setOn(false);
                                }
                            } catch (Exception exception) {
                                f2p_meet.setOn(false);
                            }
                        }
                    });
                }
            };

            // Registered on the shared socket instance; active(false) removes it with the same
            // reference.
            SocketConnection.getInstance().socket.on("app_action", socket_listener);
        } else {
            navigation_controller.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

            if (socket_listener != null) {
                SocketConnection.getInstance().socket.off("app_action", socket_listener);
            }
        }
    }

    /**
     * Offers five sources with a 4/3 crop. The cropped bitmap becomes the cover, and tag 2 makes
     * an edit upload it. A reset from the picker changes nothing.
     */
    public void change_avatar(View view) {
        ImagePickerManager.getInstance().pickImage(new ArrayList<>(Arrays.asList("camera", "gallery", "unsplash", "paste", "url")), "4/3", new ImagePickerManager.OnImagePickedListener() {
            @Override
            public void onPicked(Bitmap original, Bitmap cropped) {
                avatar_bitmap = cropped;
                Glide.with(requireContext()).load(avatar_bitmap).into(avatar);

                avatar.setTag(2);
            }

            @Override
            public void onPickedReset() {

            }
        });
    }

    /**
     * Checks fields in a fixed order and stops at the first failure, using save_error to scroll
     * there and warn. It then builds a multipart form: the changed fields for an edit, or every
     * field for a create or repeat. Token, action and id are added, and the form is posted with a
     * blocking progress HUD.
     */
    public void save() {
        // The tag check and the null check fail with the same message. The null case covers an
        // edit whose cover has not finished loading.
        if ((int) avatar.getTag() == 0) {
            save_error(avatar, "Не заполнена обложка");
            return;
        }

        if (avatar_bitmap == null) {
            save_error(avatar, "Не заполнена обложка");
            return;
        }

        // JPEG at quality 100. The bytes are used only when the cover goes into the form.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        avatar_bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        byte[] bytes = stream.toByteArray();

        if (name.getText().toString().isEmpty()) {
            save_error(name, "Не заполнено название");
            return;
        }

        if (saved_category.equals("")) {
            save_error(category, "Не выбрана категория");
            return;
        }

        if (saved_event_type.equals("")) {
            save_error(event_type, "Не выбран тип");
            return;
        }

        if (saved_date_start == null ) {
            save_error(date, "Дата проведения не заполнена");
            return;
        }

        if (saved_date_end == null ) {
            save_error(date, "Дата проведения не заполнена");
            return;
        }

        if (people_count.getText().toString().isEmpty()) {
            save_error(people_count, "Количество человек не заполнено");
            return;
        }

        // Runs after the empty check, so substring(0, 1) always has a character to read.
        if (people_count.getText().toString().substring(0, 1).equals("0")) {
            save_error(people_count, "Количество человек заполнено не верно");
            return;
        }

        if (!Components.isNumber(people_count.getText().toString())) {
            save_error(people_count, "Количество человек заполнено не верно");
            return;
        }

        if (editor_result.isEmpty()) {
            save_error(description, "Описание не заполнено");
            return;
        }

        // Format, URL and description errors all scroll to the description field.
        if (saved_format.equals("")) {
            save_error(description, "Не выбран формат события");
            return;
        }

        // Online and hybrid events need a non-empty link that passes Components.isValidURL. Live
        // events skip both checks.
        if (saved_format.equals("online") || saved_format.equals("hybrid")) {
            if (online_url.getText().toString().isEmpty()) {
                save_error(description, "Не заполнена ссылка для участников");
                return;
            }

            if (!Components.isValidURL(online_url.getText().toString())) {
                save_error(description, "Cсылка для участников заполнена не верно");
                return;
            }
        }

        // Payment details are validated only while the price switch is on, since only then are
        // they sent.
        if (price_status.isChecked()) {
            if (saved_payment_type.equals("")) {
                save_error(payment_type, "Не выбран тип оплаты");
                return;
            }

            if (price.getText().toString().isEmpty()) {
                save_error(payment_type, "Стомость билета не заполнена");
                return;
            }

            if (!Components.isNumber(price.getText().toString())) {
                save_error(payment_type, "Стомость билета заполнена не верно");
                return;
            }

            if (saved_commission_from.equals("")) {
                save_error(commission, "Выберите, кто будет оплачивать коммиссию");
                return;
            }
        }

        // Live and hybrid events need both coordinates non-zero. With latitude set but longitude
        // still 0.0, this fails. Online events skip the check.
        if (!saved_format.equals("online")) {
            if (saved_location_latitude == 0 || saved_location_longitude == 0) {
                save_error(location_layout, "Местоположение не выбрано");
                return;
            }
        }

        MultipartBody.Builder requestBuilder = new MultipartBody.Builder();
        requestBuilder.setType(MultipartBody.FORM);

        // Each addFormDataPart in the edit branch below sets this flag, and the existing note
        // before the return relies on that.
        Boolean isChanges = false;

        if (isEdit) {
            // Tag 2, from a picker or repeat mode, means a new cover to upload; tag 1 means the
            // old one is kept.
            if ((int) avatar.getTag() != 1) {
                isChanges = true;
                requestBuilder.addFormDataPart("cover", "cover.jpg", RequestBody.create(bytes, MediaType.parse("image/jpg")));
            }

            if (!name.getText().toString().equals(parent.event.getResult().getTitle())) {
                isChanges = true;
                requestBuilder.addFormDataPart("title", name.getText().toString());
            }

            // The category guard is always true here, because validation already rejected an empty
            // category.
            if (!saved_category.equals("")) {
                if (!saved_category.equals(parent.event.getResult().getCategory())) {
                    isChanges = true;
                    requestBuilder.addFormDataPart("category", saved_category);
                }
            }

            if (!saved_event_type.equals(parent.event.getResult().getType())) {
                isChanges = true;
                requestBuilder.addFormDataPart("type", saved_event_type);
            }

            if (!saved_date_start.equals(parent.event.getResult().getStartDate())) {
                isChanges = true;
                requestBuilder.addFormDataPart("start_date", saved_date_start);
            }

            if (!saved_date_end.equals(parent.event.getResult().getEndDate())) {
                isChanges = true;
                requestBuilder.addFormDataPart("end_date", saved_date_end);
            }

            // guest_count is sent when the text differs from the stored total. It is also sent
            // whenever guests is null, or any of its total, men or women is null.
            if (parent.event.getResult().getGuests() != null) {
                if (parent.event.getResult().getGuests().getTotal() != null && parent.event.getResult().getGuests().getMen() != null && parent.event.getResult().getGuests().getWomen() != null) {
                    if (!people_count.getText().toString().equals(String.valueOf(parent.event.getResult().getGuests().getTotal()))) {
                        isChanges = true;
                        requestBuilder.addFormDataPart("guest_count", people_count.getText().toString());
                    }
                } else {
                    isChanges = true;
                    requestBuilder.addFormDataPart("guest_count", people_count.getText().toString());
                }
            } else {
                isChanges = true;
                requestBuilder.addFormDataPart("guest_count", people_count.getText().toString());
            }

            if (!editor_result.equals(parent.event.getResult().getDescription())) {
                isChanges = true;
                requestBuilder.addFormDataPart("description", editor_result);
            }

            if (!saved_format.equals(parent.event.getResult().getFormat())) {
                isChanges = true;
                requestBuilder.addFormDataPart("format", saved_format);
            }

            // For online and hybrid, the link is sent when it differs from the stored one or none
            // is stored. For live, any stored link is cleared by sending an empty online_url.
            if (saved_format.equals("online") || saved_format.equals("hybrid")) {
                if (parent.event.getResult().getOnlineUrl() != null) {
                    if (!online_url.getText().toString().equals(parent.event.getResult().getOnlineUrl())) {
                        isChanges = true;
                        requestBuilder.addFormDataPart("online_url", online_url.getText().toString());
                    }
                } else {
                    isChanges = true;
                    requestBuilder.addFormDataPart("online_url", online_url.getText().toString());
                }
            } else {
                if (parent.event.getResult().getOnlineUrl() != null) {
                    isChanges = true;
                    requestBuilder.addFormDataPart("online_url", "");
                }
            }

            // When paid: if the event already had price and scheme, only the values that changed
            // go; otherwise both are sent. The commission payer is sent when it differs or none is
            // stored. When free: price "0" is sent unless the stored price already prints as "0".
            if (price_status.isChecked()) {
                if (parent.event.getResult().getPrice() != null && parent.event.getResult().getPaymentScheme() != null) {
                    if (!saved_payment_type.equals(parent.event.getResult().getPaymentScheme())) {
                        isChanges = true;
                        requestBuilder.addFormDataPart("payment_scheme", saved_payment_type);
                    }

                    if (!price.getText().toString().equals(String.valueOf(parent.event.getResult().getPrice()))) {
                        isChanges = true;
                        requestBuilder.addFormDataPart("price", price.getText().toString());
                    }
                } else {
                    isChanges = true;
                    requestBuilder.addFormDataPart("payment_scheme", saved_payment_type);
                    requestBuilder.addFormDataPart("price", price.getText().toString());
                }

                if (parent.event.getResult().getCommissionFrom() != null) {
                    if (!saved_commission_from.equals(parent.event.getResult().getCommissionFrom())) {
                        isChanges = true;
                        requestBuilder.addFormDataPart("commission_from", saved_commission_from);
                    }
                } else {
                    isChanges = true;
                    requestBuilder.addFormDataPart("commission_from", saved_commission_from);
                }
            } else {
                if (parent.event.getResult().getPrice() != null) {
                    if (!"0".equals(String.valueOf(parent.event.getResult().getPrice()))) {
                        isChanges = true;
                        requestBuilder.addFormDataPart("price", "0");
                    }
                } else {
                    isChanges = true;
                    requestBuilder.addFormDataPart("price", "0");
                }
            }

            // Coordinates go as "lat,lon", joined from the Double values. They are always sent
            // when the stored location or either stored coordinate is missing.
            if (parent.event.getResult().getLocation() != null) {
                if (parent.event.getResult().getLocation().getLatitude() != null && parent.event.getResult().getLocation().getLongitude() != null) {
                    if (!saved_location_latitude.equals(parent.event.getResult().getLocation().getLatitude()) && !saved_location_longitude.equals(parent.event.getResult().getLocation().getLongitude())) {
                        isChanges = true;
                        requestBuilder.addFormDataPart("location", saved_location_latitude + "," + saved_location_longitude);
                    }
                } else {
                    isChanges = true;
                    requestBuilder.addFormDataPart("location", saved_location_latitude + "," + saved_location_longitude);
                }
            } else {
                isChanges = true;
                requestBuilder.addFormDataPart("location", saved_location_latitude + "," + saved_location_longitude);
            }

            // An empty description is never sent. A non-empty one is sent when the event has no
            // location or its stored description differs.
            if (!saved_location_description.equals("") && !saved_location_description.isEmpty()) {
                if (parent.event.getResult().getLocation() == null || !saved_location_description.equals(parent.event.getResult().getLocation().getLocationDescription())) {
                    isChanges = true;
                    requestBuilder.addFormDataPart("location_description", saved_location_description);
                }
            }

            // Every field added to the request above sets isChanges.
            // When none of those differ, save() returns here with no request and no message.
            if (!isChanges) {
                return;
            }
        } else {
            // Repeat mode also arrives here, so a repeat is created as a new event with the
            // current cover and the copied management lists.
            requestBuilder.addFormDataPart("cover", "cover.jpg", RequestBody.create(bytes, MediaType.parse("image/jpg")));
            requestBuilder.addFormDataPart("title", name.getText().toString());

            if (!saved_category.equals("")) {
                requestBuilder.addFormDataPart("category", saved_category);
            }

            requestBuilder.addFormDataPart("type", saved_event_type);
            requestBuilder.addFormDataPart("start_date", saved_date_start);
            requestBuilder.addFormDataPart("end_date", saved_date_end);
            requestBuilder.addFormDataPart("guest_count", people_count.getText().toString());
            requestBuilder.addFormDataPart("description", editor_result);
            requestBuilder.addFormDataPart("format", saved_format);

            if (saved_format.equals("online") || saved_format.equals("hybrid")) {
                requestBuilder.addFormDataPart("online_url", online_url.getText().toString());
            }

            if (price_status.isChecked()) {
                requestBuilder.addFormDataPart("payment_scheme", saved_payment_type);
                requestBuilder.addFormDataPart("price", price.getText().toString());
                requestBuilder.addFormDataPart("commission_from", saved_commission_from);
            }

            // Sent as the text "true" or "false" from the switch.
            requestBuilder.addFormDataPart("anpublish", String.valueOf(anpublish_status.isChecked()));

            // A single ids list is reused: it is cleared before each of the three joins, so each
            // part holds only its own users.
            List<String> ids = new ArrayList<>();

            if (!saved_event_administrations.isEmpty()) {
                for (GetEventManagment user : saved_event_administrations) {
                    ids.add(user.getId());
                }

                requestBuilder.addFormDataPart("admins", TextUtils.join(",", ids));
            }

            if (!saved_event_moderation_tickets.isEmpty()) {
                ids.clear();
                for (GetEventManagment user : saved_event_moderation_tickets) {
                    ids.add(user.getId());
                }

                requestBuilder.addFormDataPart("ushers", TextUtils.join(",", ids));
            }

            if (!saved_event_invites.isEmpty()) {
                ids.clear();
                for (GetEventManagment user : saved_event_invites) {
                    ids.add(user.getId());
                }

                requestBuilder.addFormDataPart("invited", TextUtils.join(",", ids));
            }

            // Always sent on create. An online event without a chosen place sends "0.0,0.0".
            requestBuilder.addFormDataPart("location", saved_location_latitude + "," + saved_location_longitude);

            if (!saved_location_description.equals("") && !saved_location_description.isEmpty()) {
                requestBuilder.addFormDataPart("location_description", saved_location_description);
            }
        }

        // Every request carries the account token from AccountsManager.
        requestBuilder.addFormDataPart("token", AccountsManager.getToken());

        // Only plain edit sends action edit with the parent's event_id. Repeat and new events both
        // send create, plus template_id when one is set.
        if (isEdit) {
            requestBuilder.addFormDataPart("action", "edit");
            requestBuilder.addFormDataPart("id", parent.event_id);
        } else {
            requestBuilder.addFormDataPart("action", "create");
            if (!template_id.isEmpty()) {
                requestBuilder.addFormDataPart("template_id", template_id);
            }
        }

        // The HUD cannot be cancelled, so both onSuccess and onFailure must dismiss it.
        KProgressHUD hud = KProgressHUD.create(requireContext())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setBackgroundColor(Color.parseColor("#2B2A2A"))
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();

        // The fallback message depends on the mode: edit, repeat or create.
        String error_text = isEdit ? "Не удалось изменить событие." : (isEditWithRepeat ? "Не удалось создать повторное событие" : "Не удалось создать событие");

        Connection.getInstance().makePostRequest(Connection.Connection_Flags.Event,
                requestBuilder,
                new ConnectionListener() {
                    // Status 1 means success. Creating then resets the form with clean() and
                    // switches to the Main tab; edit and repeat go back. Any other status shows
                    // the response's non-empty error text, or error_text if there is none. A
                    // missing status or a parse failure also shows error_text.
                    @Override
                    public void onSuccess(byte[] data) {
                        if (hud.isShowing()) {
                            hud.dismiss();
                        }

                        try {
                            JSONObject json = new JSONObject(new String(data));

                            if (json.has("status")) {
                                if (json.getInt("status") == 1) {
                                    if (!isEdit && !isEditWithRepeat) {
                                        clean();

                                        DelegateControllers.tabController.changePage("Main");
                                    } else {
                                        navigation_controller.onBackPressed();
                                    }
                                } else {
                                    if (json.has("error")) {
                                        if (!json.getString("error").isEmpty()) {
                                            Components.toast(navigation_controller, json.getString("error"), "error");
                                        } else {
                                            Components.toast(navigation_controller, error_text, "error");
                                        }
                                    } else {
                                        Components.toast(navigation_controller, error_text, "error");
                                    }
                                }
                            } else {
                                Components.toast(navigation_controller, error_text, "error");
                            }
                        } catch (Exception e) {
                            Components.toast(navigation_controller, error_text, "error");
                        }
                    }

                    @Override
                    public void onFailure() {
                        if (hud.isShowing()) {
                            hud.dismiss();
                        }

                        Components.toast(navigation_controller, error_text, "error");
                    }

                    @Override
                    public void onProgress(double progress) {

                    }
                });
    }

    /**
     * The scroll is posted so it runs after pending layout, and the form is moved to the field's
     * top offset. The warning toast is shown right away.
     */
    void save_error(View field, String text) {
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, field.getTop());
            }
        });
        Components.toast(navigation_controller, text, "warning");
    }

    /**
     * Runs after a successful create. It empties the lists, codes, location and cover, sets the
     * commission back to owner, clears the visible fields, returns to the live layout with the
     * paid section hidden, and scrolls to the cover.
     */
    void clean() {
        saved_event_administrations.clear();
        saved_event_moderation_tickets.clear();
        saved_event_invites.clear();

        saved_category = "";
        saved_event_type = "";
        saved_format = "";
        saved_payment_type = "";
        saved_commission_from = "owner";

        saved_location_latitude = 0.00;
        saved_location_longitude = 0.00;
        saved_location_description = "";

        avatar_bitmap = null;
        // Clearing Glide's request and setting the placeholder background shows the empty-cover
        // image again.
        Glide.with(requireContext()).clear(avatar);
        avatar.setBackgroundResource(R.drawable.event_create_photo);

        name.setText("");
        category.setText("");
        event_type.setText("");
        date.setText("");
        people_count.setText("");
        description.setText("");
        format.setText("");
        online_url.setText("");
        online_layout.setVisibility(View.GONE);
        location_layout.setVisibility(View.VISIBLE);
        payment_type.setText("");
        price.setText("");
        commission.setText("Оплачивает организатор");
        price_status.setChecked(false);
        price_layout.setVisibility(View.GONE);

        scrollView.post(new Runnable() {
            public void run() {
                scrollView.scrollTo(0, avatar.getTop());
            }
        });
    }
}

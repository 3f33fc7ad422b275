/*
 * Lets the user pick a start and an end date-time over a blurred, dimmed copy of another window,
 * then hands the pair to the listener held in DateSelectorManager when applied. Which end is being
 * edited is stored only as segment_1's card background colour. isStartSelected reads it, and the
 * segment buttons, handle_dates_segment and handle_clear write it. Edits from the calendar, the
 * spinner DatePicker and the TimePicker all go through dateChanged. It merges the day with the
 * shared hour and minute fields, updates date_start or date_end and their labels, and then
 * refreshes the title, time and range. calculateRange enables or disables apply, and every exit
 * goes through onBackPressed, which clears the static listener.
 */
package com.f2p.face2place.controllers.other;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.cardview.widget.CardView;

import com.blogspot.atifsoftwares.animatoolib.Animatoo;
import com.f2p.face2place.R;
import com.f2p.face2place.classes.DelegateControllers;
import com.f2p.face2place.classes.UniversalActivity;
import com.f2p.face2place.managers.DateSelectorManager;

import eightbitlab.com.blurview.BlurView;
import eightbitlab.com.blurview.RenderScriptBlur;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

import org.joda.time.DurationFieldType;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.format.PeriodFormat;

public class ActivityDateSelector extends UniversalActivity {

    private RelativeLayout main_view;
    private RelativeLayout time_picker_view;
    private RelativeLayout date_picker_view;
    private TextView date_picker_value;
    private TextView time;

    private DatePicker date_picker;
    private TimePicker time_picker;
    private CalendarView calendarView;

    /**
     * The range being built; null means that end is not chosen. dateChanged can null one end when
     * the other is moved past it.
     */
    Date date_start, date_end;

    private Button clear;
    private Button close;
    private Button apply;

    private CardView segment_1;
    private Button segment_1_button;

    private CardView segment_2;
    private Button segment_2_button;

    private CardView sliding_tabs;

    private LinearLayout range_layout;
    private TextView range_date_value;

    private TextView start_date_value;
    private TextView end_date_value;

    private BlurView blurView;

    /**
     * Time of day applied to every date that dateChanged and timeChanged build, so a day tapped on
     * the calendar keeps the current time. Both methods unbox these, so they must be set before
     * either runs; segment switches reload them from the date being shown.
     */
    Integer hour, minute;

    /**
     * Empty when both ends are editable. "start" locks the start so only the end is edited, and
     * "end" locks the end; handle_clear then clears only the unlocked end.
     */
    String no_edit = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_date_selector);

        // start_date and end_date are read as epoch-millisecond longs and set only when their key
        // is present. The prefill below needs both of them.
        Bundle extras = getIntent().getExtras();
        if(extras != null && extras.size() > 0)
        {
            try
            {
                if(extras.get("start_date") != null)
                {
                    date_start = new Date();
                    date_start.setTime(extras.getLong("start_date"));
                }

                if(extras.get("end_date") != null)
                {
                    date_end = new Date();
                    date_end.setTime(extras.getLong("end_date"));
                }

                if(extras.get("no_edit") != null)
                {
                    no_edit = extras.getString("no_edit");
                }
            }
            catch (Exception ex){}
        }

        // From API 28 the window may draw into the display cutout on short edges; with the
        // fullscreen layout flags below, the blur can cover the whole screen.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        // The blur samples the content view of the window returned by
        // DelegateControllers.tabController, not this activity's, so the selector sits over that
        // screen. Auto-update is off, so the blurred image is not redrawn every frame. The overlay
        // is black at alpha 190 of 255.
        blurView = (BlurView) findViewById(R.id.blurView);
        View decorView = DelegateControllers.tabController.getWindow().getDecorView();
        ViewGroup rootView = (ViewGroup) decorView.findViewById(android.R.id.content);
        Drawable windowBackground = decorView.getBackground();

        blurView.setupWith(rootView)
            .setFrameClearDrawable(windowBackground)
            .setBlurAlgorithm(new RenderScriptBlur(this))
            .setBlurRadius(20f)
            .setBlurAutoUpdate(false)
            .setOverlayColor(Color.argb(190, 0, 0 ,0))
            .setHasFixedTransformationMatrix(true);

        time_picker_view = (RelativeLayout) findViewById(R.id.time_picker_view);
        date_picker_view = (RelativeLayout) findViewById(R.id.date_picker_view);
        main_view = (RelativeLayout) findViewById(R.id.main_view);

        calendarView = (CalendarView) findViewById(R.id.calendar_view);
        // Calendar taps update the spinner first so both show the same day. cal starts from now,
        // so only year, month and day come from the tap; dateChanged then replaces hour and minute
        // with the fields.
        calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.YEAR, year);
                cal.set(Calendar.MONTH, month);
                cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                date_picker.updateDate(year, month, dayOfMonth);
                dateChanged(cal.getTime());
            }
        });

        // The spinner listener is attached only while its panel is open. Each close path detaches
        // it again, so updateDate calls made from code while the panel is closed do not re-enter
        // dateChanged.
        findViewById(R.id.click_selector).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                main_view.setVisibility(View.GONE);
                date_picker_view.setVisibility(View.VISIBLE);

                date_picker.setOnDateChangedListener(new DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(DatePicker view, int year, int month, int dayOfMonth) {
                        Calendar cal = Calendar.getInstance();
                        cal.set(Calendar.YEAR, year);
                        cal.set(Calendar.MONTH, month);
                        cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        // Mirrors the spinner day into the calendar, which is hidden while the
                        // spinner panel is open, so both stay in step when the panel closes.
                        calendarView.setDate(cal.getTime().getTime());
                        dateChanged(cal.getTime());
                    }
                });
            }
        });

        date_picker = (DatePicker) findViewById(R.id.date_picker);
        date_picker_value = (TextView) findViewById(R.id.date_picker_value);
        // Tapping the title and tapping the panel background close the spinner panel the same way:
        // hide it, detach the listener, show the main view.
        date_picker_value.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                date_picker_view.setVisibility(View.GONE);
                date_picker.setOnDateChangedListener(null);
                main_view.setVisibility(View.VISIBLE);
            }
        });

        date_picker_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                date_picker_view.setVisibility(View.GONE);
                date_picker.setOnDateChangedListener(null);
                main_view.setVisibility(View.VISIBLE);
            }
        });

        time_picker = (TimePicker) findViewById(R.id.time_picker);
        // The 24-hour view matches the HH patterns used for every label.
        time_picker.setIs24HourView(true);

        // Tapping the dim area around the time picker closes it, just as a second tap on the time
        // label does, and restores the label's white colour.
        time_picker_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                time.setTextColor(Color.parseColor("#ffffff"));
                time_picker_view.setVisibility(View.GONE);
                time_picker.setOnTimeChangedListener(null);
                main_view.setVisibility(View.VISIBLE);
            }
        });

        clear = (Button) findViewById(R.id.clear);
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handle_clear();
            }
        });

        close = (Button) findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handle_close();
            }
        });

        apply = (Button) findViewById(R.id.apply);
        apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handle_apply();
            }
        });

        sliding_tabs = (CardView) findViewById(R.id.sliding_tabs);
        segment_1 = (CardView) findViewById(R.id.segment_1);
        segment_2 = (CardView) findViewById(R.id.segment_2);
        segment_1_button = (Button) findViewById(R.id.segment_1_button);
        // The buttons only repaint the two backgrounds. handle_dates_segment then reads the new
        // choice through isStartSelected and loads that end's date into the pickers.
        segment_1_button.setOnClickListener(v -> {
            segment_1.setCardBackgroundColor(Color.parseColor("#9954586A"));
            segment_2.setCardBackgroundColor(Color.TRANSPARENT);
            handle_dates_segment();
        });


        segment_2_button = (Button) findViewById(R.id.segment_2_button);
        segment_2_button.setOnClickListener(v -> {
            segment_1.setCardBackgroundColor(Color.TRANSPARENT);
            segment_2.setCardBackgroundColor(Color.parseColor("#9954586A"));
            handle_dates_segment();
        });

        range_layout = (LinearLayout) findViewById(R.id.range_layout);
        range_date_value = (TextView) findViewById(R.id.range_date_value);

        start_date_value = (TextView) findViewById(R.id.start_date_value);
        end_date_value = (TextView) findViewById(R.id.end_date_value);

        time = findViewById(R.id.time);
        time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The time label toggles the time panel. Opening it also closes the spinner panel
                // and detaches its listener, so only one picker is active at a time.
                if(time_picker_view.getVisibility() == View.GONE) {
                    time.setTextColor(Color.parseColor("#ff2d55"));
                    date_picker_view.setVisibility(View.GONE);
                    date_picker.setOnDateChangedListener(null);
                    main_view.setVisibility(View.GONE);
                    time_picker_view.setVisibility(View.VISIBLE);
                    time_picker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                        @Override
                        public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                            // Base day for the picked time. The start segment uses date_start or
                            // today. The end segment falls back from date_end to date_start and
                            // then to today, so the first end time lands on the start's day.
                            Calendar cal = Calendar.getInstance();
                            if (isStartSelected()) {
                                if (date_start != null)
                                    cal.setTime(date_start);
                            } else {
                                if (date_end != null)
                                    cal.setTime(date_end);
                                else if(date_start != null)
                                    cal.setTime(date_start);
                            }
                            cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                            cal.set(Calendar.MINUTE, minute);
                            cal.set(Calendar.SECOND, 0);
                            cal.set(Calendar.MILLISECOND, 0);

                            // The end date may not be moved into the past
                            if(!isStartSelected() && cal.getTime().getTime() < new Date().getTime())
                            {
                                // The picker is snapped back to the current hour and minute and no
                                // state changes. For example, an end today at 09:00 picked at
                                // 14:30 puts the picker back to 14:30.
                                time_picker.setHour(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
                                time_picker.setMinute(Calendar.getInstance().get(Calendar.MINUTE));
                                return;
                            }

                            // Stored before dateChanged because dateChanged overwrites the day's
                            // hour and minute from these fields; without this the picked time
                            // would be lost.
                            ActivityDateSelector.this.hour = hourOfDay;
                            ActivityDateSelector.this.minute = minute;
                            dateChanged(cal.getTime());
                        }
                    });
                } else {
                    time.setTextColor(Color.parseColor("#ffffff"));
                    time_picker_view.setVisibility(View.GONE);
                    time_picker.setOnTimeChangedListener(null);
                    main_view.setVisibility(View.VISIBLE);
                }
            }
        });

        // Prefill only when both dates arrived. The calendar focuses the start unless the start is
        // locked, in which case it focuses the end.
        if(date_start != null && date_end != null) {
            // Both ends are editable here, so the segment colours and buttons are left untouched
            // and the start is shown.
            if(no_edit.isEmpty()) {
                calendarView.setDate(date_start.getTime());
                Calendar cal_s = Calendar.getInstance();
                cal_s.setTime(date_start);
                hour = cal_s.get(Calendar.HOUR_OF_DAY);
                minute = cal_s.get(Calendar.MINUTE);
                date_picker.updateDate(cal_s.get(Calendar.YEAR),cal_s.get(Calendar.MONTH),cal_s.get(Calendar.DATE));
                timeChanged(cal_s.getTime());
                titleChanged(cal_s.getTime());
            } else {
                // Start locked: show the end, highlight segment 2 and disable both segment buttons
                // so the user cannot switch back. The half alpha shows the tabs as inactive.
                if(no_edit.equals("start")) {
                    calendarView.setDate(date_end.getTime());
                    Calendar cal_s = Calendar.getInstance();
                    cal_s.setTime(date_end);
                    hour = cal_s.get(Calendar.HOUR_OF_DAY);
                    minute = cal_s.get(Calendar.MINUTE);
                    date_picker.updateDate(cal_s.get(Calendar.YEAR), cal_s.get(Calendar.MONTH), cal_s.get(Calendar.DATE));

                    segment_1.setCardBackgroundColor(Color.TRANSPARENT);
                    segment_2.setCardBackgroundColor(Color.parseColor("#9954586A"));
                    sliding_tabs.setAlpha(0.5f);
                    segment_1_button.setEnabled(false);
                    segment_2_button.setEnabled(false);
                    timeChanged(cal_s.getTime());
                    titleChanged(cal_s.getTime());
                } else if(no_edit.equals("end")){
                    calendarView.setDate(date_start.getTime());
                    Calendar cal_s = Calendar.getInstance();
                    cal_s.setTime(date_start);
                    hour = cal_s.get(Calendar.HOUR_OF_DAY);
                    minute = cal_s.get(Calendar.MINUTE);
                    date_picker.updateDate(cal_s.get(Calendar.YEAR),cal_s.get(Calendar.MONTH),cal_s.get(Calendar.DATE));

                    sliding_tabs.setAlpha(0.5f);
                    segment_1_button.setEnabled(false);
                    segment_2_button.setEnabled(false);
                    timeChanged(cal_s.getTime());
                    titleChanged(cal_s.getTime());
                }
            }

            // Same pattern as dateChanged's labels. calculateRange then shows the duration and
            // decides whether apply is enabled.
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy - HH':'mm");

            start_date_value.setText(sdf.format(date_start));
            end_date_value.setText(sdf.format(date_end));
            calculateRange();
        } else {
            // Without both dates the lock still applies, but nothing is prefilled. A single
            // supplied date stays in its field without its label being filled in.
            if (Objects.equals(no_edit, "start")) {
                segment_1.setCardBackgroundColor(Color.TRANSPARENT);
                segment_2.setCardBackgroundColor(Color.parseColor("#9954586A"));
                sliding_tabs.setAlpha(0.5f);
                segment_1_button.setEnabled(false);
                segment_2_button.setEnabled(false);

            } else if (Objects.equals(no_edit, "end")) {
                sliding_tabs.setAlpha(0.5f);
                segment_1_button.setEnabled(false);
                segment_2_button.setEnabled(false);

            }
            // The picker's current value seeds hour and minute, so the first timeChanged call has
            // non-null fields to unbox.
            hour = time_picker.getHour();
            minute = time_picker.getMinute();
            timeChanged(new Date());
            titleChanged(new Date());
        }
    }

    /**
     * Shows the month and year in the default locale. Non-Latin characters in the pattern are
     * copied to the output literally.
     */
    void titleChanged(Date date)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("MMM yyyy г.");
        date_picker_value.setText(sdf.format(date));
    }

    /**
     * The label text is formatted from the date argument, while the picker is set from the hour
     * and minute fields. Callers therefore pass a date whose time matches those fields.
     */
    void timeChanged(Date date)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        SimpleDateFormat sdf = new SimpleDateFormat("HH':'mm");
        String localTime = sdf.format(date);

        time.setText(localTime);
        time_picker.setHour(hour);
        time_picker.setMinute(minute);
    }

    /**
     * Central merge point for every edit. The day comes from date, hour and minute come from the
     * fields, and seconds and milliseconds are zeroed so later comparisons and durations work on
     * whole minutes.
     */
    void dateChanged(Date date)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy - HH':'mm");

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        // Mutates the caller's Date in place; the stored start or end is that same object. Callers
        // pass a fresh cal.getTime(), so nothing else shares it.
        date.setTime(cal.getTime().getTime());

        if(isStartSelected())
        {
            if(date_end != null)
            {
                // Shift the end date so the selected duration is kept
                Date date_start_actual = date_start==null?(new Date()):date_start;
                // Current length in seconds, measured from now when there is no start. For
                // example, start 10:00 and end 12:00 give 7200; moving the start to 10:00 the next
                // day moves the end to 12:00 the next day. If the shifted end would be before now,
                // the end is left as it was.
                int diff = (int) ((date_end.getTime() - date_start_actual.getTime()) / 1000);
                Calendar cal_end = Calendar.getInstance();
                try {
                    cal_end.setTime(date);
                    cal_end.add(Calendar.SECOND, diff);
                    if (cal_end.getTime().getTime() >= new Date().getTime()) {
                        Date new_d = new Date();
                        new_d.setTime(cal_end.getTime().getTime());
                        end_date_value.setText(sdf.format(new_d));
                        date_end = new_d;
                    }
                } catch (Exception ex) {}
            }
            // The start is accepted even when it lies in the past; only the end is checked against
            // now.
            start_date_value.setText(sdf.format(date));
            date_start = date;
        }
        else {
            // An end in the past is cleared rather than clamped. The calendar, spinner, hour and
            // minute reset to now, and date is reassigned so the title and time below show the
            // current moment.
            if(date.getTime() < new Date().getTime())
            {
                date_end = null;
                end_date_value.setText("Не выбрано");
                date = new Date();
                calendarView.setDate(date.getTime(), true, true);
                Calendar cal_s = Calendar.getInstance();
                cal_s.setTime(date);
                hour = cal_s.get(Calendar.HOUR_OF_DAY);
                minute = cal_s.get(Calendar.MINUTE);
                date_picker.updateDate(cal_s.get(Calendar.YEAR),cal_s.get(Calendar.MONTH),cal_s.get(Calendar.DATE));
            } else {
                end_date_value.setText(sdf.format(date));
                date_end = date;
                // An end placed before the existing start clears the start, so this branch never
                // leaves a reversed pair.
                if(date_start!=null && date_start.getTime() > date.getTime())
                {
                    start_date_value.setText("Не выбрано");
                    date_start = null;
                }
            }
        }

        // Refreshes using the possibly adjusted date. timeChanged also writes hour and minute back
        // into the time picker.
        titleChanged(date);
        timeChanged(date);

        calculateRange();
    }

    /**
     * Closes an open time panel, then loads the selected end's date into the calendar, spinner,
     * title and time. The start segment removes the minimum date by setting it to 0 (the epoch).
     * The end segment sets the minimum to now, so past days cannot be chosen for the end.
     */
    void handle_dates_segment()
    {
        if(time_picker_view.getVisibility() == View.VISIBLE) {
            time.setTextColor(Color.parseColor("#ffffff"));
            time_picker_view.setVisibility(View.GONE);
            time_picker.setOnTimeChangedListener(null);
            main_view.setVisibility(View.VISIBLE);
        }

        if(isStartSelected())
        {
            calendarView.setMinDate(0);
            date_picker.setMinDate(0);
            if(date_start != null) {
                Calendar cal_s = Calendar.getInstance();
                cal_s.setTime(date_start);
                hour = cal_s.get(Calendar.HOUR_OF_DAY);
                minute = cal_s.get(Calendar.MINUTE);
                calendarView.setDate(date_start.getTime(),true, true);
                date_picker.updateDate(cal_s.get(Calendar.YEAR),cal_s.get(Calendar.MONTH),cal_s.get(Calendar.DATE));
                titleChanged(date_start);
                timeChanged(date_start);
            }

            segment_1.setCardBackgroundColor(Color.parseColor("#9954586A"));
            segment_2.setCardBackgroundColor(Color.TRANSPARENT);
        }
        else {
            if(date_end != null)
            {
                calendarView.setDate(date_end.getTime(),true, true);
                Calendar cal_e = Calendar.getInstance();
                cal_e.setTime(date_end);
                hour = cal_e.get(Calendar.HOUR_OF_DAY);
                minute = cal_e.get(Calendar.MINUTE);
                date_picker.updateDate(cal_e.get(Calendar.YEAR),cal_e.get(Calendar.MONTH),cal_e.get(Calendar.DATE));
                titleChanged(date_end);
                timeChanged(date_end);
            } else if(date_start != null) {
                // With no end yet, a start in the past would fall below the minimum date set
                // below, so today is shown instead; otherwise the start's day is shown.
                if(date_start.getTime() < new Date().getTime())
                {
                    calendarView.setDate(new Date().getTime(),true, true);
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(new Date());
                    hour = cal.get(Calendar.HOUR_OF_DAY);
                    minute = cal.get(Calendar.MINUTE);
                    date_picker.updateDate(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DATE));
                    titleChanged(new Date());
                    timeChanged(new Date());
                } else {
                    calendarView.setDate(date_start.getTime(),true, true);
                    Calendar cal_s = Calendar.getInstance();
                    cal_s.setTime(date_start);
                    hour = cal_s.get(Calendar.HOUR_OF_DAY);
                    minute = cal_s.get(Calendar.MINUTE);
                    date_picker.updateDate(cal_s.get(Calendar.YEAR),cal_s.get(Calendar.MONTH),cal_s.get(Calendar.DATE));
                    titleChanged(date_start);
                    timeChanged(date_start);
                }
            } else {
                calendarView.setDate(new Date().getTime(),true, true);
                Calendar cal = Calendar.getInstance();
                cal.setTime(new Date());
                hour = cal.get(Calendar.HOUR_OF_DAY);
                minute = cal.get(Calendar.MINUTE);
                date_picker.updateDate(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DATE));
                titleChanged(new Date());
                timeChanged(new Date());
            }
            calendarView.setMinDate(new Date().getTime());
            date_picker.setMinDate(new Date().getTime());
        }
    }

    void handle_close()
    {
        onBackPressed();
    }

    /**
     * apply is enabled only by calculateRange, which requires both dates. onBackPressed then
     * clears the listener, so it is called at most once per press.
     */
    void handle_apply()
    {
        if(DateSelectorManager.listener != null) {
            DateSelectorManager.listener.onDateResult(date_start, date_end);
        }
        onBackPressed();
    }

    /**
     * First resets the pickers, hour and minute to now, then clears according to the lock. A
     * locked start keeps date_start and clears the end, and a locked end keeps date_end. With no
     * lock both are cleared, segment 1 is reselected, and handle_dates_segment lifts the minimum
     * date. Finally every panel is closed and listeners are detached.
     */
    void handle_clear()
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        hour = cal.get(Calendar.HOUR_OF_DAY);
        minute = cal.get(Calendar.MINUTE);
        date_picker.updateDate(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DATE));
        calendarView.setDate(new Date().getTime(), true, true);

        if (Objects.equals(no_edit, "start")) {
            date_end = null;
            end_date_value.setText("Не выбрано");

        } else if (Objects.equals(no_edit, "end")) {
            date_start = null;
            start_date_value.setText("Не выбрано");
        } else{
            date_start = null;
            date_end = null;
            end_date_value.setText("Не выбрано");
            start_date_value.setText("Не выбрано");
            segment_1.setCardBackgroundColor(Color.parseColor("#9954586A"));
            segment_2.setCardBackgroundColor(Color.TRANSPARENT);
            handle_dates_segment();
        }

        calculateRange();
        titleChanged(new Date());
        timeChanged(new Date());
        time.setTextColor(Color.parseColor("#ffffff"));
        time_picker_view.setVisibility(View.GONE);
        time_picker.setOnTimeChangedListener(null);
        main_view.setVisibility(View.VISIBLE);

        date_picker_view.setVisibility(View.GONE);
        date_picker.setOnDateChangedListener(null);
    }

    /**
     * True whenever segment_1 has any non-transparent colour. This colour is the only record of
     * the selected end, so any code that switches segments must repaint segment_1.
     */
    Boolean isStartSelected()
    {
        return segment_1.getCardBackgroundColor().getDefaultColor() != Color.TRANSPARENT;
    }

    /**
     * apply is enabled only when both dates exist, the end is not before now, and the start is
     * strictly earlier than the end. For example, start and end both at 10:00 leave it disabled.
     * clear is hidden only when both dates are null.
     */
    void calculateRange()
    {
        if(date_start != null && date_end != null)
        {
            String range = getDateDuration(date_start, date_end);
            range_date_value.setText(range);

            if(date_end.getTime() >= new Date().getTime() && date_start.getTime() <= date_end.getTime() && date_start.getTime() != date_end.getTime())
            {
                apply.setTextColor(Color.parseColor("#ff2d55"));
                apply.setEnabled(true);
            } else {
                apply.setTextColor(Color.DKGRAY);
                apply.setEnabled(false);
            }

            range_layout.setVisibility(View.VISIBLE);
        } else {
            range_layout.setVisibility(View.GONE);
            range_date_value.setText(" ");
            apply.setTextColor(Color.DKGRAY);
            apply.setEnabled(false);
        }
        if(date_start == null && date_end == null)
            clear.setVisibility(View.INVISIBLE);
        else
            clear.setVisibility(View.VISIBLE);
    }

    /**
     * Breaks the span between the two millisecond values into years, months, weeks, days, hours,
     * minutes and seconds using Joda-Time. It renders them with Joda's word-based formatter; any
     * leftover milliseconds are dropped because that field is not in the period type.
     */
    public String getDateDuration(Date date1, Date date2) {
        DurationFieldType[] suportedDuration = {
                DurationFieldType.years(),
                DurationFieldType.months(),
                DurationFieldType.weeks(),
                DurationFieldType.days(),
                DurationFieldType.hours(),
                DurationFieldType.minutes(),
                DurationFieldType.seconds() };
        Period period = new Period(date1.getTime(), date2.getTime(), PeriodType.forFields(suportedDuration));

        return PeriodFormat.wordBased().print(period);

    }

    /**
     * close, apply and the system back button all pass through here. Nulling the static listener
     * means a later selector launch must register its own, and the fade sets the exit transition.
     */
    @Override
    public void onBackPressed() {
        DateSelectorManager.listener = null;
        Animatoo.animateFade(this);
        super.onBackPressed();
    }
}

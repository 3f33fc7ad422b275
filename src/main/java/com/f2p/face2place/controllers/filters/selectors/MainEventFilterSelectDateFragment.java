/*
 * Bottom sheet where the user picks a start date and an end date for an event filter, and which
 * hands both back to the parent filter fragment when dismissed. Each date is kept in two forms. A
 * Calendar seeds the DatePickerDialog and receives the picked date, and a dd-MM-yyyy string
 * saved_date_start/end is what the parent reads. The parent may preset the strings before the
 * dialog is built; setupDialog then parses them into the calendars and shows them as dd MMMM yyyy
 * in Russian. Picking a start clears any chosen end, and the end picker's minimum is the later of
 * the current moment and the start calendar.
 */
package com.f2p.face2place.controllers.filters.selectors;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.f2p.face2place.R;
import com.f2p.face2place.controllers.filters.MainEventFilterFragment;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MainEventFilterSelectDateFragment extends BottomSheetDialogFragment {

    private View view;
    private BottomSheetBehavior<View> behavior;

    private EditText date_from, date_to;
    private TextView reset_start, reset_end;

    // STATIC

    public static MainEventFilterSelectDateFragment newInstance() {
        return new MainEventFilterSelectDateFragment();
    }

    // SWAP VALUES

    public String saved_date_start = null;
    /**
     * Both strings use the dd-MM-yyyy form, and null means no bound. They are public so the parent
     * can preset them before the dialog is shown, and onDismiss copies them back.
     */
    public String saved_date_end = null;

    /**
     * Both start at the current moment, so an unused picker opens on today. They keep their time
     * of day, because onDateSet replaces only year, month and day.
     */
    public Calendar calendar_date_start = Calendar.getInstance();
    public Calendar calendar_date_end = Calendar.getInstance();

    @Override
    public void setupDialog(Dialog dialog, int style) {
        // Inflated without a parent because setContentView attaches it. The sheet container
        // reached below through getParent exists only after that call.
        view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_main_event_filter_select_date, null);
        dialog.setContentView(view);

        reset_start = view.findViewById(R.id.reset_start);
        // Reset clears the string and the text but not the calendar, so a reopened picker still
        // starts on the last picked day.
        reset_start.setOnClickListener(view -> {
            saved_date_start = null;
            date_from.setText("");
            reset_start.setVisibility(View.INVISIBLE);
        });

        reset_end = view.findViewById(R.id.reset_end);
        reset_end.setOnClickListener(view -> {
            saved_date_end = null;
            date_to.setText("");
            reset_end.setVisibility(View.INVISIBLE);
        });

        // The month arrives zero-based from DatePicker, the same as Calendar.MONTH, so it is
        // stored as is: March comes in as 2.
        DatePickerDialog.OnDateSetListener date_start = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month_of_year, int day_of_month) {
                calendar_date_start.set(Calendar.YEAR, year);
                calendar_date_start.set(Calendar.MONTH, month_of_year);
                calendar_date_start.set(Calendar.DAY_OF_MONTH, day_of_month);
                set_date(true);
            }
        };

        DatePickerDialog.OnDateSetListener date_end = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month_of_year, int day_of_month) {
                calendar_date_end.set(Calendar.YEAR, year);
                calendar_date_end.set(Calendar.MONTH, month_of_year);
                calendar_date_end.set(Calendar.DAY_OF_MONTH, day_of_month);
                set_date(false);
            }
        };

        // START
        date_from = view.findViewById(R.id.date_from);
        date_from.setOnClickListener(view -> {
            DatePickerDialog startPicker = new DatePickerDialog(requireContext(), date_start, calendar_date_start.get(Calendar.YEAR), calendar_date_start.get(Calendar.MONTH), calendar_date_start.get(Calendar.DAY_OF_MONTH));
            // The minimum is the current moment, so days before today are disabled.
            startPicker.getDatePicker().setMinDate(new Date().getTime());
            startPicker.show();
        });

        // Runs only when the parent preset a start. The dd-MM-yyyy string is parsed into the
        // calendar so the picker opens on it, then shown with the month written out in Russian.
        // Any parse exception is ignored.
        if(saved_date_start != null){
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", new Locale("ru", "RU"));
            try {
                reset_start.setVisibility(View.VISIBLE);
                Date saved = sdf.parse(saved_date_start);
                calendar_date_start.setTime(saved);
                SimpleDateFormat sdf2 = new SimpleDateFormat("dd MMMM yyyy", new Locale("ru", "RU"));
                date_from.setText(sdf2.format(calendar_date_start.getTime()));
            } catch (Exception exception) {}
        }

        // END
        date_to = view.findViewById(R.id.date_to);
        date_to.setOnClickListener(view -> {
            DatePickerDialog endPicker = new DatePickerDialog(requireContext(), date_end, calendar_date_end.get(Calendar.YEAR), calendar_date_end.get(Calendar.MONTH), calendar_date_end.get(Calendar.DAY_OF_MONTH));
            endPicker.getDatePicker().setMinDate(new Date().getTime());
            // Raises the minimum to the start calendar's moment when that lies in the future, so
            // the end cannot come before a chosen start; otherwise today stays the minimum.
            if(calendar_date_start.getTime().after(new Date()))
                endPicker.getDatePicker().setMinDate(calendar_date_start.getTime().getTime());
            endPicker.show();
        });

        // Restores a preset end the same way as the start above.
        if(saved_date_end != null){
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", new Locale("ru", "RU"));
            try {
                reset_end.setVisibility(View.VISIBLE);
                Date saved = sdf.parse(saved_date_end);
                calendar_date_end.setTime(saved);
                SimpleDateFormat sdf2 = new SimpleDateFormat("dd MMMM yyyy", new Locale("ru", "RU"));
                date_to.setText(sdf2.format(calendar_date_end.getTime()));
            } catch (Exception exception) {}
        }

        behavior = BottomSheetBehavior.from((View) (view.getParent()));
        // The inflated view's parent is the sheet container; it is expanded fully on open and its
        // background is made transparent.
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        ((View) (view.getParent())).setBackgroundColor(ContextCompat.getColor(requireContext(), android.R.color.transparent));
    }

    /**
     * Writes the picked calendar in both forms: sdf_2 gives the dd-MM-yyyy string kept for the
     * parent, and sdf_1 gives the dd MMMM yyyy text shown in the field. A start of true handles
     * the start field.
     */
    private void set_date(Boolean start){
        String save = "dd MMMM yyyy";
        String send = "dd-MM-yyyy";
        SimpleDateFormat sdf_1 = new SimpleDateFormat(save, new Locale("ru", "RU"));
        SimpleDateFormat sdf_2 = new SimpleDateFormat(send, new Locale("ru", "RU"));

        if(start) {
            reset_start.setVisibility(View.VISIBLE);

            saved_date_start = sdf_2.format(calendar_date_start.getTime());
            date_from.setText(sdf_1.format(calendar_date_start.getTime()));

            // A new start clears the end, so an end chosen earlier cannot be left before it.
            date_to.setText("");
            saved_date_end = null;
            reset_end.setVisibility(View.INVISIBLE);
        }
        else {
            reset_end.setVisibility(View.VISIBLE);
            saved_date_end = sdf_2.format(calendar_date_end.getTime());
            date_to.setText(sdf_1.format(calendar_date_end.getTime()));
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);

        // Runs only when the sheet is shown as a child fragment, and the parent is cast to
        // MainEventFilterFragment. Both strings, null when unset, are copied before
        // update("dates") so the parent reads the new values.
        if(getParentFragment() != null){
            ((MainEventFilterFragment)getParentFragment()).saved_date_start = saved_date_start;
            ((MainEventFilterFragment)getParentFragment()).saved_date_end = saved_date_end;
            ((MainEventFilterFragment)getParentFragment()).update("dates");
        }
    }
}

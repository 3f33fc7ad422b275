/*
 * Bottom sheet with two fields for a minimum and a maximum price, which are returned to the parent
 * filter fragment on dismiss. The parent may preset saved_price_start/end, and a numeric preset is
 * shown with a trailing ₽ sign. While the user types, each field's watcher strips the sign and
 * appends it again, keeping the caret before it. On dismiss the sign is removed, an upper bound
 * not greater than the lower one is dropped, and empty fields are sent as null.
 */
package com.f2p.face2place.controllers.filters.selectors;

import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.f2p.face2place.R;
import com.f2p.face2place.classes.Components;
import com.f2p.face2place.controllers.filters.MainEventFilterFragment;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.math.BigInteger;

public class MainEventFilterSelectPriceFragment extends BottomSheetDialogFragment {

    private View view;
    private BottomSheetBehavior<View> behavior;

    private EditText price_from, price_to;

    // STATIC

    public static MainEventFilterSelectPriceFragment newInstance() {
        return new MainEventFilterSelectPriceFragment();
    }

    // FOR NUM REFERENCE

    public String saved_price_start = "";
    public String saved_price_end = "";

    @Override
    public void setupDialog(Dialog dialog, int style) {
        // INFLATE XML

        view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_main_event_filter_select_price, null);
        dialog.setContentView(view);

        // PRICE FROM

        price_from = view.findViewById(R.id.price_from);
        // A preset is shown only when it is non-empty and Components.isNumber accepts it, so "500"
        // appears as "500₽".
        if(!saved_price_start.isEmpty() && Components.isNumber(saved_price_start))
            price_from.setText(String.format("%s₽", saved_price_start));

        // onTextChanged strips every ₽ and afterTextChanged adds one back at the end. The watcher
        // is detached around each setText, because setText would otherwise call this same watcher
        // again from inside itself.
        price_from.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                price_from.removeTextChangedListener(this);
                price_from.setText(price_from.getText().toString().replace("₽", ""));
                price_from.addTextChangedListener(this);
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Empty text gets no sign, so clearing the field leaves it blank rather than
                // showing a lone ₽.
                if(price_from.getText().toString().isEmpty()) return;
                price_from.removeTextChangedListener(this);
                price_from.setText(String.format("%s₽", price_from.getText().toString()));
                price_from.addTextChangedListener(this);
                // Puts the caret just before the sign: after typing "12" the text is "12₽", its
                // length is 3 and the caret sits at 2, so the next digit lands before ₽.
                price_from.setSelection(price_from.getText().length() - 1);
            }
        });

        // PRICE TO

        price_to = view.findViewById(R.id.price_to);
        if(!saved_price_end.isEmpty() && Components.isNumber(saved_price_end))
            price_to.setText(String.format("%s₽", saved_price_end));

        // Same sign handling as price_from.
        price_to.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                price_to.removeTextChangedListener(this);
                price_to.setText(price_to.getText().toString().replace("₽", ""));
                price_to.addTextChangedListener(this);
            }
            @Override
            public void afterTextChanged(Editable s) {
                if(price_to.getText().toString().isEmpty()) return;
                price_to.removeTextChangedListener(this);
                price_to.setText(String.format("%s₽", price_to.getText().toString()));
                price_to.addTextChangedListener(this);
                price_to.setSelection(price_to.getText().length() - 1);
            }
        });

        // BOTTOM SHEET BEHAVIOR

        behavior = BottomSheetBehavior.from((View) (view.getParent()));
        // Expands the sheet fully on open and makes its container transparent.
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        ((View) (view.getParent())).setBackgroundColor(ContextCompat.getColor(requireContext(), android.R.color.transparent));
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);

        // Runs only when the sheet is hosted as a child of a MainEventFilterFragment. Empty bounds
        // are passed as null, and update("prices") runs after both fields are set.
        if(getParentFragment() != null){
            String start = this.price_from.getText().toString().replace("₽", "");
            String end = this.price_to.getText().toString().replace("₽", "");

            // An end that is not above the start is discarded: a start of 500 with an end of 300
            // or 500 keeps only the start. BigInteger compares numbers of any length without
            // overflow.
            if(!start.isEmpty() && !end.isEmpty() && new BigInteger(end).compareTo(new BigInteger(start)) <= 0) end = "";

            ((MainEventFilterFragment)getParentFragment()).saved_price_start = start.isEmpty() ? null : start;
            ((MainEventFilterFragment)getParentFragment()).saved_price_end = end.isEmpty() ? null : end;

            ((MainEventFilterFragment)getParentFragment()).update("prices");
        }
    }
}

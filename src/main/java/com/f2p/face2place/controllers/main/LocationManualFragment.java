/*
 * Shows activity_location_manual as a bottom sheet that stays fully expanded, with no dimming and
 * a transparent sheet background. Its settings button sets isNeedActionLocationManualAccepted on
 * the main fragment held by DelegateControllers, then dismisses the sheet. MainPlacesFragment
 * opens this sheet when places are shown before manual location has been accepted.
 */
package com.f2p.face2place.controllers.main;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.f2p.face2place.R;
import com.f2p.face2place.classes.DelegateControllers;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class LocationManualFragment extends BottomSheetDialogFragment {
    public static LocationManualFragment newInstance() {
        return new LocationManualFragment();
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void setupDialog(Dialog dialog, int style) {
        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.activity_location_manual, null);

        //setup the content
        dialog.setContentView(contentView);

        //skip the dim dialog
        dialog.getWindow().setDimAmount(0);

        //retrieve the wrapping layout from parent container
        View parent = (View) contentView.getParent();

        // The behavior has to come from the dialog's wrapping container, not from contentView.
        // That container exists only after the setContentView call above.
        final BottomSheetBehavior behavior = BottomSheetBehavior.from(parent);

        //set the bottomsheet behavior properties
        behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                //override state you don't want the user to change by swipe like collapsed by swipe
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) { }
        });

        // The sheet opens expanded at once, and the callback above answers every state change by
        // expanding it again, so swipes cannot collapse or hide it.
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        dialog.setOnShowListener(dialogInterface -> {});

        //remove shadows from the background
        ((View)contentView.getParent()).
                setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));

        contentView.findViewById(R.id.settings_button).setOnClickListener(v -> {
            // Only this button sets the flag; closing the sheet any other way leaves it as it was.
            DelegateControllers.mainFragment.isNeedActionLocationManualAccepted = true;
            dismiss();
        });
    }
}

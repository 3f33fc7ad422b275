/*
 * Shows a one-shot message as a bottom sheet: a_title in an emoji-capable view, a_text below it,
 * and a button labelled b_text that dismisses it. Callers set these public fields after
 * newInstance and before show, because setupDialog reads them once while building the dialog.
 */
package com.f2p.face2place.controllers.facestat;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.f2p.face2place.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.vanniktech.emoji.EmojiTextView;

public class InfoAlertFragment extends BottomSheetDialogFragment {

    private View view;

    private EmojiTextView emoji;
    public TextView text;
    public Button close;

    public String a_title = "";
    public String a_text = "";
    public String b_text = "Закрыть";

    public static InfoAlertFragment newInstance() {
        return new InfoAlertFragment();
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        view = LayoutInflater.from(requireActivity()).inflate(R.layout.fragment_info_alert, null);
        dialog.setContentView(view);

        // Background transparent
        ((View) view.getParent()).setBackgroundColor(ContextCompat.getColor(requireContext(), android.R.color.transparent));

        // Back and outside taps are disabled, so the close button is the only way to dismiss the
        // sheet.
        setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        emoji = view.findViewById(R.id.emoji);
        text = view.findViewById(R.id.text);
        close = view.findViewById(R.id.close);
        close.setOnClickListener(click -> {
            dismiss();
        });

        emoji.setText(a_title);
        text.setText(a_text);
        close.setText(b_text);
    }
}

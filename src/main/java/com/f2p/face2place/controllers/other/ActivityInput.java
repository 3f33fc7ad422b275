/*
 * Shows a bottom sheet with a title, one text field, and close and done buttons, opened at full
 * height. The caller sets the title, hint, starting text and button listeners as public fields
 * before the dialog is built. setupDialog inflates the layout, wires the buttons, and ties the
 * sheet's dragging to the field's scroll position. A downward drag while the field sits at its top
 * moves the sheet and can dismiss it; other drags scroll the text. On dismissal the event is
 * passed to the hosting activity or, failing that, the parent fragment.
 */
package com.f2p.face2place.controllers.other;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.f2p.face2place.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class ActivityInput extends BottomSheetDialogFragment {

    private View view;
    public String title = "";
    public String text = "";
    /**
     * Becomes the field's starting content, while text only becomes its hint.
     */
    public String pasted_text = "";

    public EditText input;
    public ImageView close;
    public ImageView done;

    public View.OnClickListener exitClickListener;
    /**
     * Attached to the done button as is; when null, the button has no click handler.
     */
    public View.OnClickListener doneClickListener;

    private BottomSheetBehavior<View> behavior;

    public static ActivityInput newInstance() {
        return new ActivityInput();
    }

    @Override
    public void setupDialog(@NonNull Dialog dialog, int style) {
        view = LayoutInflater.from(getActivity()).inflate(R.layout.activity_input, null);
        dialog.setContentView(view);

        ((TextView) view.findViewById(R.id.title)).setText(title);
        input = view.findViewById(R.id.input);
        input.setHint(text);
        input.setText(pasted_text);
        close = view.findViewById(R.id.close);
        // A null exitClickListener falls back to plain dismissal, so the close button always does
        // something.
        if (exitClickListener == null) {
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        } else {
            close.setOnClickListener(exitClickListener);
        }
        done = view.findViewById(R.id.done);
        done.setOnClickListener(doneClickListener);

        // Works only after setContentView, which places the view inside the dialog's sheet
        // container.
        behavior = BottomSheetBehavior.from((View) view.getParent());

        double heightRatio = 0.9;
        // Peek height is 90% of the screen height, so a 2000 px tall screen gives 1800 px.
        int minimumHeight = (int) (requireActivity().getResources().getDisplayMetrics().heightPixels * heightRatio);

        behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // Any scroll offset other than zero forces the sheet back to expanded, so a state
                // change can't collapse it while the text is scrolled.
                if (input.getScrollY() < 0 || input.getScrollY() > 0) {
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                if (input.getScrollY() >= 0 && input.getScrollY() <= 0) {
                    // slideOffset goes from 0 at the peek height toward -1 when hidden, so -0.5
                    // means dragged halfway toward hidden, which dismisses; landing exactly on 0
                    // snaps back to expanded.
                    if (slideOffset <= -0.5 ) {
                        dismiss();
                    } else if (slideOffset == 0) {
                        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                } else {
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        });

        behavior.setPeekHeight(minimumHeight);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);

        final float[] startY = {0};

        // Let the sheet take the gesture only when dragging down with the input scrolled to the top
        input.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startY[0] = event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    boolean disallowIntercept = event.getY() > startY[0] && input.getScrollY() == 0;
                    v.getParent().requestDisallowInterceptTouchEvent(!disallowIntercept);
                    break;
                case MotionEvent.ACTION_UP:
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    break;
            }
            // Returning false leaves the event to the field's own handling, so typing, cursor
            // placement and scrolling keep working.
            return false;
        });

        ((View) view.getParent()).setBackgroundColor(ContextCompat.getColor(requireContext(), android.R.color.transparent));
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);

        final FragmentActivity activity = getActivity();
        // Only one receiver is told; the activity wins when both implement the listener.
        if (activity instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) activity).onDismiss(dialog);
        } else if (getParentFragment() instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener)getParentFragment()).onDismiss(dialog);
        }
    }

}

/*
 * Shows a bottom sheet text editor that loads the caller's text, lets the user style selections,
 * and returns the result as a string. With the "new_text_editor" debug option on, incoming text is
 * parsed from HTML into spans and a horizontal toolbar of formatting types is shown. In that mode
 * getResult turns bold, italic, monospace, underline and strikethrough spans back into HTML tags
 * around escaped text; with the option off, text goes in and out plain. Each toggle method
 * rebuilds the field's content with one span kind added or removed over the current selection.
 * Sheet dragging stays tied to the field's scroll position, and every dismissal not taken by the
 * activity also clicks the close button.
 */
package com.f2p.face2place.controllers.other;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;

import com.f2p.face2place.R;
import com.f2p.face2place.classes.Components;
import com.f2p.face2place.handlers.adapters.EditTextTypesAdapter;
import com.f2p.face2place.managers.debug.DebugOptionsManager;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class EditTextFragment extends BottomSheetDialogFragment {

    private View view;
    public String title = "";
    public String placeholder = "";
    public String text = "";
    /**
     * Rebuilt on every getResult call; before the first call it holds the empty starting value.
     */
    public StringBuffer result = new StringBuffer("");

    public EditText input;
    public RelativeLayout close;
    public ImageView done;
    private EditTextTypesAdapter editTextTypesAdapter;
    private RecyclerView typesRecyclerView;

    /**
     * Handles the close button and is also fired through that button on most dismissals; when
     * null, neither adds anything.
     */
    public View.OnClickListener exitClickListener;

    private BottomSheetBehavior<View> behavior;

    public static EditTextFragment newInstance() {
        return new EditTextFragment();
    }

    @Override
    public void setupDialog(@NonNull Dialog dialog, int style) {
        view = LayoutInflater.from(getActivity()).inflate(R.layout.activity_edit_text, null);
        dialog.setContentView(view);

        // Keeps the keyboard shown while the sheet is open and resizes the window so the keyboard
        // doesn't cover the field.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        ((TextView) view.findViewById(R.id.title)).setText(title);
        input = view.findViewById(R.id.input);
        input.setHint(placeholder);
        // The same flag decides whether getResult writes HTML, so text goes back out in the form
        // it came in.
        if (DebugOptionsManager.contains("new_text_editor")) {
            SpannableStringBuilder spannableString = new SpannableStringBuilder(HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY));
            input.setText(spannableString);
        } else {
            input.setText(text);
        }
        close = view.findViewById(R.id.close);
        close.setOnClickListener(exitClickListener);

        // Works only after setContentView, which places the view inside the dialog's sheet
        // container.
        behavior = BottomSheetBehavior.from((View) view.getParent());

        double heightRatio = 0.9;
        // Peek height is 90% of the screen height, e.g. 1800 px on a 2000 px tall screen.
        int minimumHeight = (int) (requireActivity().getResources().getDisplayMetrics().heightPixels * heightRatio);

        behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // A field scrolled away from its top pins the sheet at expanded on every state
                // change.
                if (input.getScrollY() < 0 || input.getScrollY() > 0) {
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                if (input.getScrollY() >= 0 && input.getScrollY() <= 0) {
                    // Between peek (0) and hidden (-1), a drag past -0.5 dismisses, while
                    // returning to exactly 0 re-expands; any slide while the text is scrolled
                    // snaps back.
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
            // Returning false keeps the field's own touch handling for typing and scrolling.
            return false;
        });

        // Needs view already inflated, so it runs after the content is set.
        loadTypes();

        ((View) view.getParent()).setBackgroundColor(ContextCompat.getColor(requireContext(), android.R.color.transparent));
    }

    // Converts the input's style spans into HTML tags
    public String getResult() {
        // When the flag is off, this plain text is the result and all spans are ignored.
        result = new StringBuffer(input.getText().toString());
        if (DebugOptionsManager.contains("new_text_editor")) {
            SpannableStringBuilder spannableString = new SpannableStringBuilder(input.getText());
            // Asking for Object.class returns every span, including ones the editor attaches
            // itself; those match no branch below.
            Object[] spans = spannableString.getSpans(0, spannableString.length(), Object.class);
            // Span offsets refer to the untagged text, so tags are collected per offset and written
            // with the escaped text in one pass. For example, "ab cd" with bold on 0-2 and
            // underline on 3-5 gives "<b>ab</b> <u>cd</u>".
            String[] opens = new String[spannableString.length() + 1];
            String[] closes = new String[spannableString.length() + 1];
            Arrays.fill(opens, "");
            Arrays.fill(closes, "");
            for (Object span : spans) {
                int start = spannableString.getSpanStart(span);
                int end = spannableString.getSpanEnd(span);
                String tagStart = "";
                String tagEnd = "";
                if (span instanceof StyleSpan) {
                    StyleSpan styleSpan = (StyleSpan) span;
                    // Only the plain BOLD or ITALIC style maps to a tag; a combined bold-italic
                    // style matches neither and writes nothing.
                    if (styleSpan.getStyle() == Typeface.BOLD) {
                        tagStart += "<b>";
                        tagEnd = "</b>" + tagEnd;
                    }
                    if (styleSpan.getStyle() == Typeface.ITALIC) {
                        tagStart += "<i>";
                        tagEnd = "</i>" + tagEnd;
                    }

                } if (span instanceof TypefaceSpan) {
                    tagStart += "<code>";
                    tagEnd = "</code>" + tagEnd;
                } if (span instanceof UnderlineSpan) {
                    tagStart += "<u>";
                    tagEnd = "</u>" + tagEnd;
                } if (span instanceof StrikethroughSpan) {
                    tagStart += "<s>";
                    tagEnd = "</s>" + tagEnd;
                }

                // Spans that map to no tag add nothing.
                if (!tagStart.isEmpty() && end > start) {
                    opens[start] += tagStart;
                    // Openings append and closings prepend, so spans sharing both ends nest
                    // properly: bold then italic over "ab" gives "<b><i>ab</i></b>".
                    closes[end] = tagEnd + closes[end];
                }
            }
            result = new StringBuffer();
            for (int i = 0; i <= spannableString.length(); i++) {
                // Closing tags come before opening ones at the same offset, so a span ending where
                // the next begins closes first, as in "</b><u>".
                result.append(closes[i]).append(opens[i]);
                if (i < spannableString.length()) {
                    appendEscaped(result, spannableString.charAt(i));
                }
            }
        }
        return result.toString();
    }

    /**
     * Escapes the three characters that would otherwise read as markup; every other character,
     * quotes included, passes through unchanged.
     */
    private static void appendEscaped(StringBuffer out, char c) {
        if (c == '<') {
            out.append("&lt;");
        } else if (c == '>') {
            out.append("&gt;");
        } else if (c == '&') {
            out.append("&amp;");
        } else {
            out.append(c);
        }
    }

    public void loadTypes() {
        typesRecyclerView = (RecyclerView) view.findViewById(R.id.typesRecyclerView);
        // The toolbar is made visible only under the flag, yet the adapter is attached either way.
        if (DebugOptionsManager.contains("new_text_editor")) {
            typesRecyclerView.setVisibility(View.VISIBLE);
        }
        typesRecyclerView.setHasFixedSize(true);
        typesRecyclerView.setItemViewCacheSize(20);
        typesRecyclerView.setDrawingCacheEnabled(true);
        typesRecyclerView.setLayoutManager(new LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false));
        editTextTypesAdapter = new EditTextTypesAdapter();
        // The adapter gets a reference back to this fragment.
        editTextTypesAdapter.parent = this;
        typesRecyclerView.setAdapter(editTextTypesAdapter);
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);

        final FragmentActivity activity = getActivity();
        if (activity instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) activity).onDismiss(dialog);
            // Returning here means the close button is clicked only when the activity does not
            // take the event.
            return;
        }
        if (getParentFragment() instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener)getParentFragment()).onDismiss(dialog);
        }
        // Runs the close listener on every dismissal that reaches here, swipe-down included; with
        // no listener set, nothing more happens.
        close.performClick();
    }

    public void toggleBold() {
        int selectionStart = input.getSelectionStart();
        int selectionEnd = input.getSelectionEnd();

        // Edits a copy and writes it back with setText, which moves the cursor; this is why the
        // selection is restored at the end.
        SpannableStringBuilder spannableString = new SpannableStringBuilder(input.getText());

        // getSpans returns spans that overlap the selection, so a bold span only partly inside it
        // is removed whole: with bold on 0-10, selecting 3-5 clears bold from all ten characters.
        StyleSpan[] spans = spannableString.getSpans(selectionStart, selectionEnd, StyleSpan.class);
        boolean hasBoldStyle = false;
        for (StyleSpan span : spans) {
            if (span.getStyle() == Typeface.BOLD) {
                hasBoldStyle = true;
                spannableString.removeSpan(span);
            }
        }

        if (!hasBoldStyle) {
            // EXCLUSIVE_EXCLUSIVE keeps text typed at either edge of the selection outside the new
            // span.
            spannableString.setSpan(new StyleSpan(Typeface.BOLD), selectionStart, selectionEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        input.setText(spannableString);
        // Restores the selection so further toggles apply to the same range.
        input.setSelection(selectionStart, selectionEnd);
    }

    public void toggleItalic() {
        int selectionStart = input.getSelectionStart();
        int selectionEnd = input.getSelectionEnd();

        SpannableStringBuilder spannableString = new SpannableStringBuilder(input.getText());

        // Same remove-or-add rule as toggleBold, keyed on italic; bold spans in the range are left
        // alone.
        StyleSpan[] spans = spannableString.getSpans(selectionStart, selectionEnd, StyleSpan.class);
        boolean hasItalicStyle = false;
        for (StyleSpan span : spans) {
            if (span.getStyle() == Typeface.ITALIC) {
                hasItalicStyle = true;
                spannableString.removeSpan(span);
            }
        }

        if (!hasItalicStyle) {
            spannableString.setSpan(new StyleSpan(Typeface.ITALIC), selectionStart, selectionEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        input.setText(spannableString);
        input.setSelection(selectionStart, selectionEnd);
    }

    public void toggleMono() {
        int selectionStart = input.getSelectionStart();
        int selectionEnd = input.getSelectionEnd();

        SpannableStringBuilder spannableString = new SpannableStringBuilder(input.getText());

        // Any typeface span in the range counts, whatever its family, and all are removed; only
        // when none exist is monospace added.
        TypefaceSpan[] spans = spannableString.getSpans(selectionStart, selectionEnd, TypefaceSpan.class);
        if (spans.length > 0) {
            for (TypefaceSpan span : spans) {
                spannableString.removeSpan(span);
            }
        } else {
            spannableString.setSpan(new TypefaceSpan("monospace"), selectionStart, selectionEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        input.setText(spannableString);
        input.setSelection(selectionStart, selectionEnd);
    }

    public void toggleUnderline() {
        int selectionStart = input.getSelectionStart();
        int selectionEnd = input.getSelectionEnd();

        SpannableStringBuilder spannableString = new SpannableStringBuilder(input.getText());

        // Overlapping underline spans are removed whole; with none present, one is added over the
        // selection.
        UnderlineSpan[] spans = spannableString.getSpans(selectionStart, selectionEnd, UnderlineSpan.class);
        if (spans.length > 0) {
            for (UnderlineSpan span : spans) {
                spannableString.removeSpan(span);
            }
        } else {
            spannableString.setSpan(new UnderlineSpan(), selectionStart, selectionEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        input.setText(spannableString);
        input.setSelection(selectionStart, selectionEnd);
    }

    public void toggleStrike() {
        int selectionStart = input.getSelectionStart();
        int selectionEnd = input.getSelectionEnd();

        SpannableStringBuilder spannableString = new SpannableStringBuilder(input.getText());

        // Same presence test as underline, applied to strikethrough spans.
        StrikethroughSpan[] spans = spannableString.getSpans(selectionStart, selectionEnd, StrikethroughSpan.class);
        if (spans.length > 0) {
            for (StrikethroughSpan span : spans) {
                spannableString.removeSpan(span);
            }
        } else {
            spannableString.setSpan(new StrikethroughSpan(), selectionStart, selectionEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        input.setText(spannableString);
        input.setSelection(selectionStart, selectionEnd);
    }

    public void toggleLink() {
        // Shows an error toast and leaves the text unchanged; no link span is ever added, so
        // getResult never writes links.
        Components.toast(requireActivity(), "\u041e\u043f\u0446\u0438\u044f \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u0430", "error");
    }

}

// Stand-in for iOSDialogs4Android (com.varunjohn1990.iosdialogs4android): an iOS-like alert with title, message, optional input and two buttons.
package com.varunjohn1990.iosdialogs4android;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class IOSDialog extends Dialog {
    public interface Listener { void onClick(IOSDialog dialog); }

    private EditText input;

    private IOSDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public String getInputValue() { return input == null ? "" : input.getText().toString(); }

    public static class Builder {
        private final Context context;
        private String title, message, positiveText, negativeText;
        private ColorStateList positiveColor, negativeColor;
        private boolean cancelable = true, withInput;
        private Listener positiveListener, negativeListener;

        public Builder(Context context) { this.context = context; }

        public Builder title(String title) { this.title = title; return this; }
        public Builder message(String message) { this.message = message; return this; }
        public Builder cancelable(boolean cancelable) { this.cancelable = cancelable; return this; }
        public Builder positiveButtonText(String text) { positiveText = text; return this; }
        public Builder negativeButtonText(String text) { negativeText = text; return this; }
        public Builder positiveButtonTextColor(ColorStateList color) { positiveColor = color; return this; }
        public Builder negativeButtonTextColor(ColorStateList color) { negativeColor = color; return this; }
        public Builder withInput(boolean withInput) { this.withInput = withInput; return this; }
        public Builder positiveClickListener(Listener listener) { positiveListener = listener; return this; }
        public Builder negativeClickListener(Listener listener) { negativeListener = listener; return this; }

        public IOSDialog build() {
            IOSDialog dialog = new IOSDialog(context);
            float dp = context.getResources().getDisplayMetrics().density;
            int pad = (int) (16 * dp);
            LinearLayout box = new LinearLayout(context);
            box.setOrientation(LinearLayout.VERTICAL);
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(0xFFF2F2F2);
            bg.setCornerRadius(14 * dp);
            box.setBackground(bg);
            LinearLayout body = new LinearLayout(context);
            body.setOrientation(LinearLayout.VERTICAL);
            body.setPadding(pad, pad, pad, pad);
            box.addView(body);
            if (title != null && !title.isEmpty()) body.addView(text(title, 17, Color.BLACK, Typeface.BOLD));
            if (message != null && !message.isEmpty()) body.addView(text(message, 13, Color.BLACK, Typeface.NORMAL));
            if (withInput) {
                dialog.input = new EditText(context);
                dialog.input.setSingleLine(true);
                dialog.input.setTextColor(Color.BLACK);
                body.addView(dialog.input);
            }
            box.addView(line(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, (int) dp)));
            LinearLayout row = new LinearLayout(context);
            box.addView(row);
            if (negativeText != null) {
                row.addView(button(dialog, negativeText, negativeColor, Typeface.NORMAL, negativeListener, dp),
                        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                row.addView(line(Math.max(1, (int) dp), ViewGroup.LayoutParams.MATCH_PARENT));
            }
            row.addView(button(dialog, positiveText != null ? positiveText : "OK", positiveColor, Typeface.BOLD, positiveListener, dp),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            dialog.setContentView(box, new ViewGroup.LayoutParams((int) (270 * dp), ViewGroup.LayoutParams.WRAP_CONTENT));
            if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setCancelable(cancelable);
            return dialog;
        }

        private TextView text(String s, int sp, int color, int face) {
            TextView view = new TextView(context);
            view.setText(s);
            view.setTextSize(sp);
            view.setTextColor(color);
            view.setTypeface(Typeface.DEFAULT, face);
            view.setGravity(Gravity.CENTER);
            return view;
        }

        private View line(int width, int height) {
            View view = new View(context);
            view.setBackgroundColor(0x33000000);
            view.setLayoutParams(new LinearLayout.LayoutParams(width, height));
            return view;
        }

        private TextView button(IOSDialog dialog, String s, ColorStateList color, int face, Listener listener, float dp) {
            TextView view = text(s, 17, 0xFF007AFF, face);
            if (color != null) view.setTextColor(color);
            view.setPadding(0, (int) (12 * dp), 0, (int) (12 * dp));
            view.setOnClickListener(v -> {
                if (listener != null) listener.onClick(dialog);
                else dialog.dismiss();
            });
            return view;
        }
    }
}

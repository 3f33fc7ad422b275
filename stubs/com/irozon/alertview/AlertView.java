// Stand-in for the AlertView library (com.irozon.alertview): title, message and actions in a dialog or bottom sheet.
package com.irozon.alertview;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.irozon.alertview.enums.AlertActionStyle;
import com.irozon.alertview.enums.AlertStyle;
import com.irozon.alertview.enums.AlertTheme;
import com.irozon.alertview.objects.AlertAction;

import java.util.ArrayList;
import java.util.List;

public class AlertView {
    private final String title;
    private final String message;
    private final AlertStyle style;
    private final List<AlertAction> actions = new ArrayList<>();
    private AlertTheme theme;
    private boolean cancelable = true;

    public AlertView(String title, String message, AlertStyle style) {
        this.title = title;
        this.message = message;
        this.style = style;
    }

    public void addAction(AlertAction action) { actions.add(action); }

    public void setTheme(AlertTheme theme) { this.theme = theme; }

    public void setCancelable(boolean cancelable) { this.cancelable = cancelable; }

    public void show(AppCompatActivity activity) {
        boolean dark = theme == AlertTheme.DARK;
        int fg = dark ? Color.WHITE : Color.BLACK;
        float dp = activity.getResources().getDisplayMetrics().density;
        final Dialog dialog;
        // IOS is not drawn in its own way here: any style but DIALOG opens the same bottom sheet.
        if (style == AlertStyle.DIALOG) {
            dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        } else {
            dialog = new BottomSheetDialog(activity);
        }
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding((int) (16 * dp), (int) (16 * dp), (int) (16 * dp), (int) (8 * dp));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(dark ? 0xFF2B2A2A : Color.WHITE);
        bg.setCornerRadius(style == AlertStyle.DIALOG ? 14 * dp : 0);
        box.setBackground(bg);
        if (title != null && !title.isEmpty()) box.addView(text(activity, title, 18, fg, Typeface.BOLD, dp));
        if (message != null && !message.isEmpty()) box.addView(text(activity, message, 14, fg & 0xB3FFFFFF, Typeface.NORMAL, dp));
        for (AlertAction action : actions) {
            View line = new View(activity);
            line.setBackgroundColor(fg & 0x33FFFFFF);
            box.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, (int) dp)));
            int color = action.getStyle() == AlertActionStyle.NEGATIVE ? Color.RED
                    : action.getStyle() == AlertActionStyle.POSITIVE ? 0xFF0A84FF : fg;
            TextView button = text(activity, action.getTitle(), 16, color,
                    action.getStyle() == AlertActionStyle.POSITIVE ? Typeface.BOLD : Typeface.NORMAL, dp);
            button.setPadding(0, (int) (14 * dp), 0, (int) (14 * dp));
            button.setOnClickListener(v -> {
                dialog.dismiss();
                if (action.getAction() != null) action.getAction().onActionClick(action);
            });
            box.addView(button);
        }
        dialog.setContentView(box);
        if (style == AlertStyle.DIALOG && dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(cancelable);
        dialog.show();
    }

    private static TextView text(AppCompatActivity activity, String s, int sp, int color, int face, float dp) {
        TextView view = new TextView(activity);
        view.setText(s);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setTypeface(Typeface.DEFAULT, face);
        view.setGravity(Gravity.CENTER);
        view.setPadding(0, (int) (4 * dp), 0, (int) (8 * dp));
        return view;
    }
}

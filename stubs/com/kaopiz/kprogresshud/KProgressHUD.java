// Stand-in for the KProgressHUD library (com.kaopiz.kprogresshud): a small dialog with a spinning ProgressBar.
package com.kaopiz.kprogresshud;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class KProgressHUD {
    public enum Style { SPIN_INDETERMINATE }

    private final Dialog dialog;
    private final GradientDrawable background = new GradientDrawable();

    private KProgressHUD(Context context) {
        float dp = context.getResources().getDisplayMetrics().density;
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ProgressBar bar = new ProgressBar(context);
        bar.setIndeterminate(true);
        FrameLayout box = new FrameLayout(context);
        int pad = (int) (20 * dp);
        box.setPadding(pad, pad, pad, pad);
        background.setColor(0xCC000000);
        background.setCornerRadius(10 * dp);
        box.setBackground(background);
        box.addView(bar);
        dialog.setContentView(box);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setDimAmount(0f);
        }
    }

    public static KProgressHUD create(Context context) { return new KProgressHUD(context); }

    // SPIN_INDETERMINATE is the only style, and it is what the dialog shows.
    public KProgressHUD setStyle(Style style) { return this; }

    public KProgressHUD setBackgroundColor(int color) {
        background.setColor(color);
        return this;
    }

    public KProgressHUD setCancellable(boolean cancellable) {
        dialog.setCancelable(cancellable);
        return this;
    }

    // The framework spinner keeps its own pace.
    public KProgressHUD setAnimationSpeed(int speed) { return this; }

    public KProgressHUD setDimAmount(float amount) {
        Window window = dialog.getWindow();
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(amount);
        }
        return this;
    }

    public KProgressHUD show() {
        if (!dialog.isShowing()) dialog.show();
        return this;
    }

    public boolean isShowing() { return dialog.isShowing(); }

    public void dismiss() {
        if (dialog.isShowing()) dialog.dismiss();
    }
}

/*
 * Builds a banner from a bold title line and the body text, then configures it through chained
 * setters. show() attaches it to the container, or to the container's parent frame, as a
 * full-width box pinned to the top. After layout it slides in from above the top edge and
 * schedules its own dismissal. Dismissal happens once, from a tap or the timer, slides the box
 * back up and detaches it. Setters must be called before show(), because show() reads their values
 * only once.
 */
package com.f2p.face2place.classes;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * In-app banner: a rounded text box added to the given container. It slides in from the top,
 * hides itself after the duration and reports a tap (which also hides it). Sizes given to the
 * setters are in dp.
 */
public class Noty {

    public enum WarningStyle { SIMPLE }
    public enum RevealAnim { SLIDE_DOWN }
    public enum DismissAnim { BACK_TO_TOP }
    public enum WarningPos { TOP }

    public interface TapListener {
        void onTap(Noty noty);
    }

    private final Context context;
    private final ViewGroup container;
    private final CharSequence text;
    private final TextView box;
    /**
     * Durations are in milliseconds; zero or less for duration keeps the banner until tapped.
     */
    private int revealDuration = 400, dismissDuration = 400, duration = 3000;
    private int bgColor = Color.DKGRAY, textColor = Color.WHITE, borderWidth = 0, borderColor = Color.TRANSPARENT;
    /**
     * Corner radii in dp, in the order top-left, top-right, bottom-right, bottom-left.
     */
    private float[] radius = {0, 0, 0, 0};
    /**
     * Margins and paddings in dp, in the order left, top, right, bottom.
     */
    private int[] margins = {0, 0, 0, 0}, paddings = {12, 12, 12, 12};
    private TapListener tapListener;
    /**
     * Set on the first dismissal, so the tap and the timer cannot both animate and remove the box.
     */
    private boolean dismissed = false;

    private Noty(Context context, String title, CharSequence text, ViewGroup container) {
        this.context = context;
        this.container = container;
        SpannableStringBuilder full = new SpannableStringBuilder();
        if (title != null && !title.isEmpty()) {
            full.append(title);
            // Only the title characters are bold; the newline and the text that follow keep the
            // normal weight.
            full.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            full.append("\n");
        }
        if (text != null) full.append(text);
        this.text = full;
        this.box = new TextView(context);
    }

    /**
     * An empty title shows only the text.
     */
    public static Noty init(Context context, String title, CharSequence text, ViewGroup container, WarningStyle style) {
        return new Noty(context, title, text, container);
    }

    public Noty setAnimation(RevealAnim reveal, DismissAnim dismiss, int revealDuration, int dismissDuration) {
        this.revealDuration = revealDuration;
        this.dismissDuration = dismissDuration;
        return this;
    }

    public Noty setWarningBoxBgColor(String color) { bgColor = Color.parseColor(color); return this; }
    public Noty setWarningTextColor(String color) { textColor = Color.parseColor(color); return this; }
    public Noty setWarningBoxRadius(float topLeft, float topRight, float bottomRight, float bottomLeft) { radius = new float[]{topLeft, topRight, bottomRight, bottomLeft}; return this; }
    public Noty setWarningBoxBorder(int width, String color) { borderWidth = width; borderColor = Color.parseColor(color); return this; }
    public Noty setWarningBoxPosition(WarningPos position) { return this; }
    public Noty setWarningBoxMargins(int left, int top, int right, int bottom) { margins = new int[]{left, top, right, bottom}; return this; }
    public Noty setDuration(int duration) { this.duration = duration; return this; }
    public Noty setWarningBoxPaddings(int left, int top, int right, int bottom) { paddings = new int[]{left, top, right, bottom}; return this; }
    public Noty setTapListener(TapListener listener) { tapListener = listener; return this; }

    /**
     * Converts dp to px, rounded to the nearest pixel; for example, 12 dp at density 2.0 gives 24
     * px.
     */
    private int dp(float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    public void show() {
        if (container == null) return;
        // A vertical LinearLayout would put the box after its content, so it goes on the parent.
        ViewGroup host = container instanceof LinearLayout && container.getParent() instanceof FrameLayout ? (ViewGroup) container.getParent() : container;

        GradientDrawable shape = new GradientDrawable();
        shape.setColor(bgColor);
        float[] r = new float[8];
        // GradientDrawable takes an x/y pair per corner, so each of the four radii is written
        // twice into the eight-value array.
        for (int i = 0; i < 4; i++) r[i * 2] = r[i * 2 + 1] = dp(radius[i]);
        shape.setCornerRadii(r);
        // A border width of 0 or less draws no stroke.
        if (borderWidth > 0) shape.setStroke(dp(borderWidth), borderColor);

        box.setText(text);
        box.setTextColor(textColor);
        box.setBackground(shape);
        box.setPadding(dp(paddings[0]), dp(paddings[1]), dp(paddings[2]), dp(paddings[3]));
        box.setElevation(dp(12));
        // The listener runs before the dismissal starts. After the first dismissal, taps still
        // reach the listener, but the box does not animate again.
        box.setOnClickListener(v -> {
            if (tapListener != null) tapListener.onTap(this);
            dismiss();
        });

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        // Each side except the bottom gets 8 dp more than its setting; for example, the default
        // all-zero margins become 8 dp on the left, top and right, and 0 dp at the bottom.
        params.setMargins(dp(margins[0] + 8), dp(margins[1] + 8), dp(margins[2] + 8), dp(margins[3]));
        // Kept invisible until it can be moved above the top, so it does not flash in place for a
        // frame.
        box.setAlpha(0f);
        host.addView(box, params);
        // Posted so the box has been laid out and getBottom() is known.
        box.post(() -> {
            // Shifting up by its bottom edge puts the whole box just above the host's top.
            box.setTranslationY(-box.getBottom());
            box.setAlpha(1f);
            box.animate().translationY(0).setDuration(revealDuration).start();
            // The delay starts when the reveal starts, so the banner stays fully shown for the set
            // duration.
            if (duration > 0) box.postDelayed(this::dismiss, revealDuration + duration);
        });
    }

    private void dismiss() {
        if (dismissed) return;
        dismissed = true;
        box.animate().translationY(-box.getBottom()).setDuration(dismissDuration).withEndAction(() -> {
            if (box.getParent() instanceof ViewGroup) ((ViewGroup) box.getParent()).removeView(box);
        }).start();
    }
}

// Stand-in for the Spotlight library (com.takusemba.spotlight): a decor-view overlay that shows targets one by one, tap to advance.
package com.takusemba.spotlight;

import android.animation.TimeInterpolator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.takusemba.spotlight.target.SimpleTarget;

import java.util.ArrayList;
import java.util.List;

public class Spotlight {
    private final Activity activity;
    private int overlayColor = 0xCC000000;
    private long duration = 300;
    private List<SimpleTarget> targets = new ArrayList<>();
    private TimeInterpolator interpolator = new DecelerateInterpolator();
    private int index;
    private OnSpotlightStateChangedListener listener;
    private Overlay overlay;

    private Spotlight(Activity activity) { this.activity = activity; }

    public static Spotlight with(Activity activity) { return new Spotlight(activity); }

    public Spotlight setOverlayColor(int color) { overlayColor = color; return this; }
    public Spotlight setDuration(long duration) { this.duration = duration; return this; }
    public Spotlight setTargets(List<SimpleTarget> targets) { this.targets = targets; return this; }
    public Spotlight setAnimation(TimeInterpolator interpolator) { this.interpolator = interpolator; return this; }
    public Spotlight setStartIndex(int index) { this.index = Math.max(0, index); return this; }
    public Spotlight setOnSpotlightStateListener(OnSpotlightStateChangedListener listener) { this.listener = listener; return this; }

    public void start() {
        overlay = new Overlay(activity);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(overlay,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        overlay.setAlpha(0f);
        overlay.animate().alpha(1f).setDuration(duration).setInterpolator(interpolator);
        if (listener != null) listener.onStarted();
        show(index);
    }

    private void show(int i) {
        // Past the last target the overlay is removed at once here, not faded out, before onEnded
        // fires.
        if (i >= targets.size()) {
            ViewGroup parent = (ViewGroup) overlay.getParent();
            if (parent != null) parent.removeView(overlay);
            if (listener != null) listener.onEnded();
            return;
        }
        index = i;
        SimpleTarget target = targets.get(i);
        overlay.target = target;
        overlay.text.setText(target.text);
        overlay.text.setAlpha(0f);
        overlay.text.animate().alpha(1f).setDuration(target.duration).setInterpolator(interpolator);
        overlay.requestLayout();
        overlay.invalidate();
        if (target.listener != null) target.listener.onStarted(target);
    }

    private void next() {
        SimpleTarget target = targets.get(index);
        if (target.listener != null) target.listener.onEnded(target);
        show(index + 1);
    }

    private class Overlay extends FrameLayout {
        final TextView text;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Path path = new Path();
        final int margin;
        SimpleTarget target;

        Overlay(Context context) {
            super(context);
            setWillNotDraw(false);
            margin = (int) (24 * getResources().getDisplayMetrics().density);
            text = new TextView(context);
            text.setTextColor(Color.WHITE);
            text.setTextSize(18);
            addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            setClickable(true);
            setOnClickListener(v -> next());
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int h = text.getMeasuredHeight(), top;
            if (target == null) top = 0;
            else if (!Float.isNaN(target.overlayBottom)) top = (int) target.overlayBottom;
            else if (!Float.isNaN(target.overlayTop)) top = (int) target.overlayTop - h;
            else top = (int) target.y + margin;
            text.layout(margin, top, r - l - margin, top + h);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            text.measure(MeasureSpec.makeMeasureSpec(Math.max(0, getMeasuredWidth() - 2 * margin), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The target's hole is cut with the even-odd fill and drawn at full size at once, with
            // no opening or closing animation.
            path.reset();
            path.setFillType(Path.FillType.EVEN_ODD);
            path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            if (target != null && target.shape != null) target.shape.addTo(path, target.x, target.y);
            paint.setColor(overlayColor);
            canvas.drawPath(path, paint);
        }
    }
}

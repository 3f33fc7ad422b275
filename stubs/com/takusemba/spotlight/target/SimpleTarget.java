// Stand-in for the Spotlight library (com.takusemba.spotlight): one highlighted point with its text.
package com.takusemba.spotlight.target;

import android.app.Activity;

import com.takusemba.spotlight.OnTargetStateChangedListener;
import com.takusemba.spotlight.shape.RoundedRectangle;

public class SimpleTarget {
    public final float x, y, overlayTop, overlayBottom;
    public final RoundedRectangle shape;
    public final CharSequence text;
    public final long duration;
    public final OnTargetStateChangedListener<SimpleTarget> listener;

    private SimpleTarget(Builder b) {
        x = b.x;
        y = b.y;
        overlayTop = b.overlayTop;
        overlayBottom = b.overlayBottom;
        shape = b.shape;
        text = b.text;
        duration = b.duration;
        listener = b.listener;
    }

    public static class Builder {
        private float x, y, overlayTop = Float.NaN, overlayBottom = Float.NaN;
        private RoundedRectangle shape;
        private CharSequence text;
        private long duration = 300;
        private OnTargetStateChangedListener<SimpleTarget> listener;

        /**
         * The activity is ignored here, while Spotlight's builder keeps it to build the target's
         * view.
         */
        public Builder(Activity activity) { }

        public Builder setPoint(float x, float y) { this.x = x; this.y = y; return this; }
        public Builder setShape(RoundedRectangle shape) { this.shape = shape; return this; }
        public Builder setDuration(long duration) { this.duration = duration; return this; }
        public Builder setText(String text) { this.text = text; return this; }
        public Builder setSpan(CharSequence text) { this.text = text; return this; }
        // Text sits above this y.
        public Builder setOverlayTop(float y) { overlayTop = y; return this; }
        // Text sits below this y.
        public Builder setOverlayBottom(float y) { overlayBottom = y; return this; }
        public Builder setOnSpotlightStartedListener(OnTargetStateChangedListener<SimpleTarget> listener) { this.listener = listener; return this; }

        public SimpleTarget build() { return new SimpleTarget(this); }
    }
}

// Stand-in for the BlurView library (eightbitlab.com.blurview): no blur, a plain background in the overlay colour.
package eightbitlab.com.blurview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class BlurView extends FrameLayout {
    public BlurView(Context context) { super(context); }

    public BlurView(Context context, AttributeSet attrs) { super(context, attrs); }

    public BlurViewFacade setupWith(View root) {
        return new BlurViewFacade() {
            // Without a blurred capture of root, the radius, update and matrix settings change nothing.
            public BlurViewFacade setFrameClearDrawable(Drawable drawable) { return this; }
            public BlurViewFacade setBlurAlgorithm(BlurAlgorithm algorithm) { return this; }
            public BlurViewFacade setBlurRadius(float radius) { return this; }
            public BlurViewFacade setBlurAutoUpdate(boolean enabled) { return this; }
            public BlurViewFacade setHasFixedTransformationMatrix(boolean fixed) { return this; }

            public BlurViewFacade setOverlayColor(int color) {
                BlurView.this.setOverlayColor(color);
                return this;
            }
        };
    }

    /**
     * Only sets the view's background, so the flat colour shows; the library draws it over a
     * blurred copy of what lies behind.
     */
    public void setOverlayColor(int color) { setBackgroundColor(color); }
}

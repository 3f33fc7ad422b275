// Stand-in for the BlurView library (eightbitlab.com.blurview): the chained blur settings.
package eightbitlab.com.blurview;

import android.graphics.drawable.Drawable;

public interface BlurViewFacade {
    BlurViewFacade setFrameClearDrawable(Drawable drawable);
    BlurViewFacade setBlurAlgorithm(BlurAlgorithm algorithm);
    BlurViewFacade setBlurRadius(float radius);
    BlurViewFacade setBlurAutoUpdate(boolean enabled);
    BlurViewFacade setOverlayColor(int color);
    BlurViewFacade setHasFixedTransformationMatrix(boolean fixed);
}

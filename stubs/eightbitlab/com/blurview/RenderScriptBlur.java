// Stand-in for the BlurView library (eightbitlab.com.blurview): the RenderScript blur, unused by the dimmed stand-in.
package eightbitlab.com.blurview;

import android.content.Context;

public class RenderScriptBlur implements BlurAlgorithm {
    /**
     * The context is ignored and no RenderScript is set up.
     */
    public RenderScriptBlur(Context context) {
    }
}

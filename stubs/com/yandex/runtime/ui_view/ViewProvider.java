// Stand-in for Yandex MapKit (a native renderer + Yandex search service, not available on a JVM).
package com.yandex.runtime.ui_view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

/** Turns a view into a placemark image: it is measured, laid out and drawn into a bitmap. */
public class ViewProvider {
    private final View view;
    private Bitmap image;

    public ViewProvider(View view) {
        this.view = view;
        snapshot();
    }

    /** Redraws the view into a fresh bitmap, e.g. after it changed. */
    public void snapshot() {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        view.measure(spec(lp == null ? -1 : lp.width), spec(lp == null ? -1 : lp.height));
        int w = view.getMeasuredWidth(), h = view.getMeasuredHeight();
        view.layout(0, 0, w, h);
        image = null;
        if (w > 0 && h > 0) {
            image = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(image));
        }
    }

    /** The last snapshot, null when the view has no size. */
    public Bitmap getImage() { return image; }

    private static int spec(int size) {
        return size > 0 ? View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    }
}

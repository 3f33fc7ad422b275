// Stand-in for Yandex MapKit (a native renderer + Yandex search service, not available on a JVM).
package com.yandex.runtime.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/** Supplies a placemark's icon; the map asks for the image when it first needs it. */
public abstract class ImageProvider {

    public abstract String getId();

    public abstract Bitmap getImage();

    /** Decodes the resource bitmap; a non-bitmap drawable (shape, vector) is drawn at its size. */
    public static ImageProvider fromResource(Context context, int resourceId) {
        return new ImageProvider() {
            @Override
            public String getId() {
                return "resource:" + resourceId;
            }

            @Override
            public Bitmap getImage() {
                Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
                if (bitmap != null) return bitmap;
                Drawable d = context.getDrawable(resourceId);
                int fallback = (int) (24 * context.getResources().getDisplayMetrics().density);
                int w = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : fallback;
                int h = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : fallback;
                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                d.setBounds(0, 0, w, h);
                d.draw(new Canvas(bitmap));
                return bitmap;
            }
        };
    }
}

// Stand-in for Yandex MapKit (a native renderer + Yandex search service, not available on a JVM).
package com.yandex.mapkit.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.geometry.Point;
import com.yandex.runtime.image.ImageProvider;
import com.yandex.runtime.ui_view.ViewProvider;

/** A point on the map shown by an icon or a view snapshot (a blue dot when it has neither). */
public class PlacemarkMapObject extends MapObject {
    private Point geometry;
    private ImageProvider icon;
    private Bitmap iconImage, viewImage;
    private float opacity = 1;
    /** The cluster that hides this placemark, and the cluster this placemark stands for. */
    Cluster cluster, appearanceOf;

    PlacemarkMapObject(Point geometry) { this.geometry = geometry; }

    public Point getGeometry() { return geometry; }

    public void setGeometry(Point geometry) {
        this.geometry = geometry;
        changed();
    }

    public void setIcon(ImageProvider icon) {
        this.icon = icon;
        iconImage = null;
        viewImage = null;
        changed();
    }

    /** Takes the provider's current snapshot. */
    public void setView(ViewProvider view) {
        viewImage = view.getImage();
        icon = null;
        iconImage = null;
        changed();
    }

    /**
     * Here the style is ignored, so the image stays centred at its own size; MapKit's setView
     * applies the IconStyle's anchor, scale and rotation.
     */
    public void setView(ViewProvider view, IconStyle style) { setView(view); }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
        changed();
    }

    private Bitmap image() {
        if (viewImage != null) return viewImage;
        if (icon != null && iconImage == null) iconImage = icon.getImage();
        return iconImage;
    }

    @Override
    void draw(Canvas canvas, Paint paint) {
        ScreenPoint s = map.toScreen(geometry);
        Bitmap b = image();
        paint.setColor(0xFF2F7BFF);
        paint.setAlpha((int) (opacity * 255));
        if (b != null) canvas.drawBitmap(b, s.getX() - b.getWidth() / 2f, s.getY() - b.getHeight() / 2f, paint);
        else canvas.drawCircle(s.getX(), s.getY(), 6 * map.density(), paint);
    }

    @Override
    boolean hit(float x, float y) {
        ScreenPoint s = map.toScreen(geometry);
        Bitmap b = image();
        float min = 10 * map.density();
        return Math.abs(x - s.getX()) <= Math.max(min, b == null ? 0 : b.getWidth() / 2f)
                && Math.abs(y - s.getY()) <= Math.max(min, b == null ? 0 : b.getHeight() / 2f);
    }
}

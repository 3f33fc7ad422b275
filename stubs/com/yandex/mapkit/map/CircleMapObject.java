// Stand-in for Yandex MapKit (a native renderer + Yandex search service, not available on a JVM).
package com.yandex.mapkit.map;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.geometry.Circle;

/** A circle of a radius in metres, with stroke and fill colours. */
public class CircleMapObject extends MapObject {
    private Circle geometry;
    private final int strokeColor, fillColor;
    private final float strokeWidth;

    CircleMapObject(Circle geometry, int strokeColor, float strokeWidth, int fillColor) {
        this.geometry = geometry;
        this.strokeColor = strokeColor;
        this.strokeWidth = strokeWidth;
        this.fillColor = fillColor;
    }

    public Circle getGeometry() { return geometry; }

    public void setGeometry(Circle geometry) {
        this.geometry = geometry;
        changed();
    }

    private float radiusPx() {
        return (float) (geometry.getRadius() / map.metresPerPixel(geometry.getCenter().getLatitude()));
    }

    @Override
    void draw(Canvas canvas, Paint paint) {
        ScreenPoint s = map.toScreen(geometry.getCenter());
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fillColor);
        canvas.drawCircle(s.getX(), s.getY(), radiusPx(), paint);
        if (strokeWidth > 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth * map.density());
            paint.setColor(strokeColor);
            canvas.drawCircle(s.getX(), s.getY(), radiusPx(), paint);
            paint.setStyle(Paint.Style.FILL);
        }
    }

    @Override
    boolean hit(float x, float y) {
        ScreenPoint s = map.toScreen(geometry.getCenter());
        return Math.hypot(x - s.getX(), y - s.getY()) <= radiusPx();
    }
}

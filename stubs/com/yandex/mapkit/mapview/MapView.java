// Stand-in for Yandex MapKit (a native renderer + Yandex search service, not available on a JVM).
package com.yandex.mapkit.mapview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.yandex.mapkit.map.Map;
import com.yandex.mapkit.map.MapWindow;

/** A plain view that draws its map between onStart and onStop and turns touches into map input. */
public class MapView extends FrameLayout {
    private final MapWindow mapWindow = new MapWindow(this);
    private boolean started;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public MapWindow getMapWindow() { return mapWindow; }

    public Map getMap() { return mapWindow.getMap(); }

    public void onStart() {
        started = true;
        invalidate();
    }

    public void onStop() {
        started = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (started) mapWindow.draw(canvas);
        else canvas.drawColor(0xFF202020);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mapWindow.onTouchEvent(event);
    }
}

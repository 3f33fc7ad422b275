/*
 * Draws a dimmed layer with a transparent circular hole in its center on top of its child views.
 * The mask is drawn once into an offscreen bitmap by createWindowFrame, cached in bitmap and
 * reused on each draw; onLayout drops the cache so the next draw rebuilds it at the new size.
 */
package com.f2p.face2place.handlers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.f2p.face2place.R;

public class QROwerlayView extends LinearLayout {
    private Bitmap bitmap;

    public QROwerlayView(Context context) {
        super(context);
    }

    public QROwerlayView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public QROwerlayView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public QROwerlayView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Rebuilt lazily on draw, after layout has given the view a size; Bitmap.createBitmap
        // rejects a zero width or height.
        if (bitmap == null) {
            createWindowFrame();
        }
        // Drawn after the children so the mask covers them.
        canvas.drawBitmap(bitmap, 0, 0, null);
    }

    @Override
    public boolean isInEditMode() {
        return true;
    }

    protected void createWindowFrame() {
        bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);

        Canvas osCanvas = new Canvas(bitmap);

        RectF outerRectangle = new RectF(0, 0, getWidth(), getHeight());

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        // Alpha 99 of 255 makes the dim layer about 39% opaque.
        paint.setAlpha(99);
        osCanvas.drawRect(outerRectangle, paint);

        paint.setColor(Color.TRANSPARENT);
        // SRC_OUT with a transparent source clears the existing pixels under the circle, cutting
        // the hole out of the dim layer.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        // The circle is centered using integer division of the view size, with its radius taken
        // from the radius dimension resource.
        osCanvas.drawCircle(getWidth() / 2, getHeight() / 2, getResources().getDimensionPixelSize(R.dimen.radius), paint);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Clearing the cache on each layout pass forces dispatchDraw to rebuild the mask for the
        // current size.
        bitmap = null;
    }
}

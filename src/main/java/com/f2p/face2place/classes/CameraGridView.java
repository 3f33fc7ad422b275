/*
 * Draws a translucent three-by-three guide grid and a centre square that tilts with the
 * accelerometer, and runs a pulsing border animation on its background for a scan. gridShow and
 * gridHide show or hide the lines and register or unregister the sensor listener; onSensorChanged
 * sets the square's paint and angle, and onDraw reads them. The scan runs in stages: scannerStart
 * plays a 500 ms intro, then scannerStartContinue starts three endlessly reversing animators kept
 * in fields. scannerFinish ends the scan with a colour fade, and scannerStop tears it down. Both
 * use null animator fields to mean the loop has not started or was torn down, and they retry or
 * defer until it has.
 */
package com.f2p.face2place.classes;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.f2p.face2place.R;
import com.f2p.face2place.controllers.cameras.CheckinPhotoFragment;

public class CameraGridView extends View implements SensorEventListener {

    /**
     * White strip drawn once per horizontal grid line. onLayout sizes it and onDraw moves it into
     * place. Its alpha stays 0 until gridShow.
     */
    private Drawable horiz;

    /**
     * White strip drawn once per vertical grid line, sized and moved the same way as horiz.
     */
    private Drawable vert;

    /**
     * Thickness of the grid lines in pixels, one dp converted at construction. For example, it is
     * 3 px on a density-3 screen.
     */
    private float width;

    /**
     * Number of lines drawn in each direction. onDraw uses it for both axes, so 2 gives lines at
     * one third and two thirds.
     */
    int horizontalGridCount = 2;
    /**
     * Set only by scannerStop, so it is non-null whenever isNeedStop has been set. A deferred stop
     * uses it in scannerStartContinue to call resetScanner.
     */
    CheckinPhotoFragment parent_controller;

    private SensorManager sensorManager;

    /**
     * The three looping animators. They are null before scannerStartContinue runs and again after
     * a finish or stop, and the other methods use that null to detect a loop that is not running.
     */
    ValueAnimator animation_border_out, animation_border_in, animation_border_in_radius;

    public CameraGridView(final Context context) {
        this(context, null);
    }
    /**
     * Paint for the centre square: a 2 px yellow stroke. It starts fully transparent so the square
     * stays hidden until a sensor event gives it an alpha.
     */
    Paint paint = new Paint();

    public CameraGridView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.YELLOW);
        paint.setStrokeWidth(2);
        // setAlpha must come after setColor, because setColor replaces the alpha channel as well.
        paint.setAlpha(0);
        horiz = new ColorDrawable(Color.WHITE);
        horiz.setAlpha(0);
        vert = new ColorDrawable(Color.WHITE);
        vert.setAlpha(0);
        width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources()
                .getDisplayMetrics());
        // Only fetched here. Listening starts in gridShow and stops in gridHide.
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Set by a deferred scannerStop and read once the pulsing loop has started. scannerStart
     * clears it.
     */
    boolean isNeedStop = false;
    /**
     * Clearing the flag first keeps a stop left over from an earlier scan from ending this one at
     * once. The intro animators below are local, so the loop fields stay null while the intro
     * plays.
     */
    public void scannerStart(){
        isNeedStop = false;
        setBackgroundResource(R.drawable.scanner_background);
        // The scanner_background resource must be a layer list whose first two layers are
        // GradientDrawables, or these casts throw.
        LayerDrawable gradientDrawable = (LayerDrawable) getBackground();
        GradientDrawable shape = (GradientDrawable) gradientDrawable.getDrawable(0);

        // The outer ring's stroke grows from 0 to 20 dp. At 440 dpi that is 20 × 2.75 = 55 px.
        ValueAnimator border_out_alpha = ValueAnimator.ofInt(0, convertDpToPixel(20));
        border_out_alpha.setDuration(500);
        border_out_alpha.addUpdateListener(animation1 -> shape.setStroke(((int) animation1.getAnimatedValue()), Color.WHITE));
        border_out_alpha.start();

        GradientDrawable shape_2 = (GradientDrawable) gradientDrawable.getDrawable(1);
        ValueAnimator border_in_alpha = ValueAnimator.ofInt(0, convertDpToPixel(20));
        border_in_alpha.setDuration(500);
        border_in_alpha.addUpdateListener(animation1 -> shape_2.setStroke(((int) animation1.getAnimatedValue()), Color.WHITE));
        border_in_alpha.start();

        // The inner layer's corner radius grows from 0 to 25 dp. Only this animator has an end
        // listener. All three intro animators last 500 ms, so the loop starts as the intro
        // finishes.
        ValueAnimator border_in_radius = ValueAnimator.ofInt(0, convertDpToPixel(25));
        border_in_radius.setDuration(500);
        border_in_radius.addUpdateListener(animation1 -> shape_2.setCornerRadius(((int) animation1.getAnimatedValue())));
        border_in_radius.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                scannerStartContinue();
            }
        });
        border_in_radius.start();
    }

    /**
     * Scales dp by densityDpi / 160 and truncates toward zero. For example, 25 dp at 420 dpi gives
     * 25 × 2.625 = 65.625, stored as 65.
     */
    public int convertDpToPixel(float dp){
        Resources resources = getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return (int) (dp * (metrics.densityDpi / 160f));
    }

    /**
     * Starts the steady pulse. The two strokes swing between 20 dp and 10 dp and the inner corner
     * radius between 25 dp and 15 dp. Each leg lasts 1000 ms and reverses forever, so each full
     * cycle takes 2 s.
     */
    public void scannerStartContinue(){
        // The background is removed once a stop is carried out, so a chain without a background
        // ends here.
        if(getBackground()==null)return;
        LayerDrawable gradientDrawable = (LayerDrawable) getBackground();
        GradientDrawable shape = (GradientDrawable) gradientDrawable.getDrawable(0);

        // The animators are stored in fields so scannerFinish and scannerStop can cancel them
        // later.
        animation_border_out = ValueAnimator.ofInt(convertDpToPixel(20),convertDpToPixel(10));
        animation_border_out.setDuration(1000);
        animation_border_out.setRepeatMode(ValueAnimator.REVERSE);
        animation_border_out.setRepeatCount(ValueAnimator.INFINITE);
        animation_border_out.addUpdateListener(animation1 -> shape.setStroke(((int) animation1.getAnimatedValue()), Color.WHITE));
        animation_border_out.start();

        GradientDrawable shape_2 = (GradientDrawable) gradientDrawable.getDrawable(1);
        animation_border_in = ValueAnimator.ofInt(convertDpToPixel(20),convertDpToPixel(10));
        animation_border_in.setDuration(1000);
        animation_border_in.setRepeatMode(ValueAnimator.REVERSE);
        animation_border_in.setRepeatCount(ValueAnimator.INFINITE);
        animation_border_in.addUpdateListener(animation1 -> shape_2.setStroke(((int) animation1.getAnimatedValue()), Color.WHITE));
        animation_border_in.start();

        animation_border_in_radius = ValueAnimator.ofInt(convertDpToPixel(25),convertDpToPixel(15));
        animation_border_in_radius.setDuration(1000);
        animation_border_in_radius.setRepeatMode(ValueAnimator.REVERSE);
        animation_border_in_radius.setRepeatCount(ValueAnimator.INFINITE);
        animation_border_in_radius.addUpdateListener(animation1 -> shape_2.setCornerRadius(((int) animation1.getAnimatedValue())));
        animation_border_in_radius.start();


        // This is the only place the flag is read, right after the loop starts. A stop requested
        // before the loop existed takes effect here: the animators are cancelled, the background
        // is cleared, and the fragment resets.
        if(isNeedStop && animation_border_out != null) {
            animation_border_out.cancel();
            animation_border_in.cancel();
            animation_border_in_radius.cancel();
            animation_border_out = animation_border_in = animation_border_in_radius = null;
            setBackground(null);
            parent_controller.resetScanner();
        }
    }

    /**
     * Shows the result colour. The strokes drop to zero and the inner fill fades from transparent
     * to color over 500 ms and holds. At 1750 ms it fades back out over 500 ms, then
     * checkinPhotoFragment.stopScanner(true) runs. color must be a string Color.parseColor accepts,
     * otherwise it throws.
     */
    public void scannerFinish(final String color, final CheckinPhotoFragment checkinPhotoFragment){
        // Until the loop has started there is nothing to stop, so the call retries every 100 ms.
        // The fragment argument goes to the retry and to the final callback.
        if(animation_border_out == null){
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    scannerFinish(color, checkinPhotoFragment);
                }
            }, 100);
            return;
        }
        // The loop is stopped and its fields are nulled. After that, a later scannerStop(…, true)
        // finds no loop and only sets isNeedStop.
        animation_border_out.end();
        animation_border_out.cancel();
        animation_border_in.end();
        animation_border_in.cancel();
        animation_border_in_radius.end();
        animation_border_in_radius.cancel();
        animation_border_out = animation_border_in = animation_border_in_radius = null;
        LayerDrawable gradientDrawable = (LayerDrawable) getBackground();
        GradientDrawable shape = (GradientDrawable) gradientDrawable.getDrawable(0);
        // Both strokes drop to zero and the inner fill becomes transparent, so the colour fade
        // starts from an empty frame.
        shape.setStroke(0, Color.WHITE);
        GradientDrawable shape_2 = (GradientDrawable) gradientDrawable.getDrawable(1);
        shape_2.setStroke(0, Color.WHITE);
        shape_2.setColor(Color.TRANSPARENT);
        // Only the exact string "#AFAFAF" gets 0.9; any other colour, including a lower-case
        // spelling of the same one, gets 0.45. Components.colorWithAlpha combines this alpha value
        // with the parsed colour to give the fill target.
        float alpha = color.equals("#AFAFAF")? 0.9f: 0.45f;
        int start_color =  Color.TRANSPARENT;
        int end_color = Color.parseColor(color);
        ValueAnimator border_in_out = ValueAnimator.ofArgb(start_color, Components.colorWithAlpha(end_color, alpha));
        border_in_out.setDuration(500);
        border_in_out.addUpdateListener(animation -> shape_2.setColor(((int) animation.getAnimatedValue())));
        border_in_out.start();
        // The delay counts from the start of the 500 ms fade-in, so the colour holds for about
        // 1250 ms. The fragment is called at about 2250 ms. The background is not removed here.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                ValueAnimator border_in_in = ValueAnimator.ofArgb(Components.colorWithAlpha(Color.parseColor(color), alpha), start_color);
                border_in_in.setDuration(500);
                border_in_in.addUpdateListener(animation -> shape_2.setColor(((int) animation.getAnimatedValue())));
                border_in_in.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        checkinPhotoFragment.stopScanner(true);
                    }
                });
                border_in_in.start();
            }
        }, 1750);

    }

    /**
     * With now set, this cancels the loop, removes the background and calls resetScanner. If the
     * loop has not started yet, the stop is recorded and carried out once it starts. Without now,
     * the stop is deferred to scannerStartContinue. The fragment is stored in both cases.
     */
    public void scannerStop(CheckinPhotoFragment checkinPhotoFragment, boolean now){
        // Stored before any branch so a deferred stop can still reach resetScanner from
        // scannerStartContinue.
        parent_controller = checkinPhotoFragment;
        if(now) {
            if (animation_border_out == null) {
                isNeedStop = true;
                return;
            }
            animation_border_out.cancel();
            animation_border_in.cancel();
            animation_border_in_radius.cancel();
            animation_border_out = animation_border_in = animation_border_in_radius = null;
            // With no background, a scannerStartContinue that runs later returns without starting
            // a loop.
            setBackground(null);
            parent_controller.resetScanner();
            return;
        }
        isNeedStop = true;
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // Only accelerometer events count. values[0] is the x axis and values[1] the y axis, in
        // m/s². The larger of the two picks the holding orientation, and that axis must exceed 1
        // in magnitude or nothing changes.
        if(sensorEvent.sensor.getType()==Sensor.TYPE_ACCELEROMETER){
            // Holding mode where y dominates (y > 1 or y < -1); x is the tilt to show. For
            // example, y = 9.8 and x = 1.5 selects the y > 1 branch.
            if(Math.abs(sensorEvent.values[1])>Math.abs(sensorEvent.values[0])){
                if(sensorEvent.values[1]>1){
                    boolean flag = false;

                    // Tilt strictly between 0.2 and 4: the square turns white and rotates. The
                    // angle is 100 × x × π / 180 and is passed to canvas.rotate as degrees. For x
                    // = 1.5 this gives −2.62 with the sign flip, so the square counters the tilt.
                    if(sensorEvent.values[0]>=0 &&sensorEvent.values[0]<4 && sensorEvent.values[0]>0.2){
                        paint.setAlpha(100);
                        paint.setColor(Color.WHITE);
                        rotate = (float) (100 *sensorEvent.values[0]*-1/180.0*Math.PI);
                        this.invalidate();
                        flag = true;
                    }

                    if(sensorEvent.values[0]<=0 && sensorEvent.values[0]>-4 && sensorEvent.values[0]<-0.2){
                        paint.setAlpha(100);
                        paint.setColor(Color.WHITE);
                        rotate = (float) (100 * sensorEvent.values[0]*-1/180.0*Math.PI);
                        this.invalidate();
                        flag = true;
                    }

                    // Tilt within ±0.2 counts as level. The square becomes yellow and unrotated,
                    // and the method returns before the hide step. At exactly 0.2, neither this
                    // test nor the tilt test matches, so the square is hidden.
                    if(sensorEvent.values[0]>=0 && sensorEvent.values[0]<0.2){
                        if(paint.getAlpha()!=256){
                            paint.setAlpha(256);
                            paint.setColor(Color.YELLOW);
                            rotate = 0;
                            this.invalidate();
                        }
                        return;
                    }
                    if(sensorEvent.values[0]<=0 && sensorEvent.values[0]>-0.2){
                        if(paint.getAlpha()!=256){
                            paint.setAlpha(256);
                            paint.setColor(Color.YELLOW);
                            rotate = 0;
                            this.invalidate();
                        }
                        return;
                    }
                    // A tilt of 4 or more matches nothing above, so alpha 0 hides the square.
                    if(flag)return;
                    paint.setAlpha(0);
                    this.invalidate();

                }
                else if(sensorEvent.values[1]<-1){
                    boolean flag = false;

                    if(sensorEvent.values[0]>=0 && sensorEvent.values[0]<4 && sensorEvent.values[0]>0.2){
                        paint.setAlpha(100);
                        paint.setColor(Color.WHITE);
                        rotate = (float) (100 *sensorEvent.values[0]/180.0*Math.PI);
                        this.invalidate();
                        flag = true;
                    }
                    if(sensorEvent.values[0]<=0 && sensorEvent.values[0]>-4 && sensorEvent.values[0]<-0.2){
                        paint.setAlpha(100);
                        paint.setColor(Color.WHITE);
                        rotate = (float) (100 * sensorEvent.values[0]/180.0*Math.PI);
                        this.invalidate();
                        flag = true;
                    }
                    if(sensorEvent.values[0]>=0 && sensorEvent.values[0]<0.2){
                        if(paint.getAlpha()!=256){
                            paint.setAlpha(256);
                            paint.setColor(Color.YELLOW);
                            rotate = 0;
                            this.invalidate();
                        }
                        return;
                    }
                    if(sensorEvent.values[0]<=0 && sensorEvent.values[0]>-0.2){
                        if(paint.getAlpha()!=256){
                            paint.setAlpha(256);
                            paint.setColor(Color.YELLOW);
                            rotate = 0;
                            this.invalidate();
                        }
                        return;
                    }
                    if(flag)return;
                    paint.setAlpha(0);
                    this.invalidate();
                }
            }
            else{
                // Holding mode where x dominates. y is now the tilt, with the same 0.2 and 4
                // thresholds. The sign of the rotation depends on which way x points.
                if(sensorEvent.values[0]>1){
                    boolean flag = false;
                    if(sensorEvent.values[1]>=0 && sensorEvent.values[1]<4 && sensorEvent.values[1]>0.2){
                        paint.setAlpha(100);
                        paint.setColor(Color.WHITE);
                        rotate = (float) (100 *sensorEvent.values[1]/180.0*Math.PI);
                        this.invalidate();
                        flag = true;
                    }
                    if(sensorEvent.values[1]<=0 && sensorEvent.values[1]>-4 && sensorEvent.values[1]<-0.2){
                        paint.setAlpha(100);
                        paint.setColor(Color.WHITE);
                        rotate = (float) (100 * sensorEvent.values[1]/180.0*Math.PI);
                        this.invalidate();
                        flag = true;
                    }
                    if(sensorEvent.values[1]>=0 && sensorEvent.values[1]<0.2){
                        if(paint.getAlpha()!=256){
                            paint.setAlpha(256);
                            paint.setColor(Color.YELLOW);
                            rotate = 0;
                            this.invalidate();
                        }
                        return;
                    }
                    if(sensorEvent.values[1]<=0 && sensorEvent.values[1]>-0.2){
                        if(paint.getAlpha()!=256){
                            paint.setAlpha(256);
                            paint.setColor(Color.YELLOW);
                            rotate = 0;
                            this.invalidate();
                        }
                        return;
                    }
                    if(flag)return;
                    paint.setAlpha(0);
                    this.invalidate();
                }
                else if(sensorEvent.values[0]<-1){
                    boolean flag = false;

                    if(sensorEvent.values[1]>=0&& sensorEvent.values[1]<4 && sensorEvent.values[1]>0.2){
                        paint.setAlpha(100);
                        paint.setColor(Color.WHITE);
                        rotate = (float) (100 *sensorEvent.values[1]*-1/180.0*Math.PI);
                        this.invalidate();
                        flag = true;
                    }
                    if(sensorEvent.values[1]<=0 && sensorEvent.values[1]>-4 && sensorEvent.values[1]<-0.2){
                        paint.setAlpha(100);
                        paint.setColor(Color.WHITE);
                        rotate = (float) (100 * sensorEvent.values[1]*-1/180.0*Math.PI);
                        this.invalidate();
                        flag = true;
                    }
                    if(sensorEvent.values[1]>=0 && sensorEvent.values[1]<0.2){
                        if(paint.getAlpha()!=256){
                            paint.setAlpha(256);
                            paint.setColor(Color.YELLOW);
                            rotate = 0;
                            this.invalidate();
                        }
                        return;
                    }
                    if(sensorEvent.values[1]<=0 && sensorEvent.values[1]>-0.2){
                        if(paint.getAlpha()!=256){
                            paint.setAlpha(256);
                            paint.setColor(Color.YELLOW);
                            rotate = 0;
                            this.invalidate();
                        }
                        return;
                    }
                    if(flag)return;
                    paint.setAlpha(0);
                    this.invalidate();
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }
    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right,
                            final int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Each strip sits at the origin. The horizontal one spans left to right at line thickness,
        // and the vertical one spans top to bottom. onDraw translates them to each line position.
        horiz.setBounds(left, 0, right, (int) width);
        vert.setBounds(0, top, (int) width, bottom);
    }

    private float getLinePosition(final int line) {
        return 1f / (horizontalGridCount + 1f) * (line + 1);
    }

    /**
     * Rotation of the centre square in degrees, written by onSensorChanged and read by onDraw.
     */
    float rotate = 0;
    /**
     * Hides the lines and the square, then stops sensor updates so the square cannot reappear
     * while hidden.
     */
    public void gridHide(){
        vert.setAlpha(0);
        horiz.setAlpha(0);
        paint.setAlpha(0);
        invalidate();
        if (sensorManager!= null) {
            sensorManager.unregisterListener(this);
        }
    }
    /**
     * Alpha 128 draws the lines at about half opacity. The square stays hidden until the first
     * accelerometer event sets its paint.
     */
    public void gridShow(){
        vert.setAlpha(128);
        horiz.setAlpha(128);
        invalidate();
        if (sensorManager!= null) {
            sensorManager.registerListener(this, sensorManager.
                    getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < horizontalGridCount; i++) {
            float horizontalLinePosition = getLinePosition(i);
            // Each translate is undone at once, so the next line and the rotation below start from
            // the original origin.
            canvas.translate(0, getHeight() * horizontalLinePosition);
            horiz.draw(canvas);
            canvas.translate(0, getHeight() * -horizontalLinePosition);

            float verticalLinePosition = getLinePosition(i);
            canvas.translate(getWidth() * verticalLinePosition, 0);
            vert.draw(canvas);
            canvas.translate(getWidth() * -verticalLinePosition, 0);
        }

        int $width = getWidth();
        int $height = getHeight();
        // The square is a third of the view's width and height, centred. For a 1080×1920 view, the
        // centre is (540, 960) and the rectangle runs from (362, 641) to (722, 1282).
        Point $point = new Point($width/2, $height/2);
        int ww = $width/3;
        int hh = $height/3;
        RectF rect = new RectF($point.x - ww/2+2,$point.y-hh/2+1, $point.x+ww/2+2, $point.y+hh/2+2);
        // The rotation comes after the grid lines are drawn, so only the square turns, about the
        // view centre.
        canvas.rotate(rotate,$width/2,$height/2);
        canvas.drawRect(rect,paint);
    }
}

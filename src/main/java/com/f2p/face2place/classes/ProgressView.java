/*
 * Draws a rounded horizontal progress bar: a faint white track plus a filled stroke whose length
 * is a fraction of _width, painted with a left-to-right gradient of two or three parsed colors.
 * init must run before set, because it fixes _width, the stroke width and the shader. set then
 * moves the fill either at once or through a one-second linear animation, and a value that arrives
 * mid-animation is applied when that animation ends.
 */
package com.f2p.face2place.classes;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.appcompat.app.AppCompatActivity;

public class ProgressView  extends View {

    Paint paint,paint_background;

    Boolean isAnimating = false;
    /**
     * width is the current filled length in pixels that onDraw uses; nextProgress is the latest
     * requested fraction, kept so a call made during an animation is not lost.
     */
    Float nextProgress = 0.0f, width = 0.0f;
    Integer _width = 0, _height = 0;

    public Boolean withoutAnimation = false;
    public String start_color= "", center_color = "", end_color = "";

    public void init(String start, String center, String end){
        this.center_color = center;
        init(start,end);
    }

    public void init(String start,String end){
        setVisibility(INVISIBLE);
        setAlpha(1f);
        width = nextProgress = 0.0f;
        invalidate();
        start_color = start;
        end_color = end;
        // A layout width of -1 is MATCH_PARENT, which has no pixel value, so the screen width of
        // the current activity is used instead; if no activity is available _width stays -1.
        _width = getLayoutParams().width;
        if(_width == -1) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            AppCompatActivity activity = App.getActivity();
            if(activity != null){
                activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                _width = displayMetrics.widthPixels;
            }
        }
        _height = getLayoutParams().height;
        paint.setStrokeWidth(_height / 2);
        paint_background.setStrokeWidth(_height / 2);
        if(center_color.isEmpty()) {
            int[] colors = new int[2];
            colors[0] = Color.parseColor(start);
            colors[1] = Color.parseColor(end);
            paint.setShader(new LinearGradient(0.0f, 0.0f, _width, 0.0f, colors, null, Shader.TileMode.CLAMP));
        }else{
            int[] colors = new int[3];
            colors[0] = Color.parseColor(start);
            colors[1] = Color.parseColor(center_color);
            colors[2] = Color.parseColor(end);
            paint.setShader(new LinearGradient(0.0f, 0.0f, _width, 0.0f, colors, null, Shader.TileMode.CLAMP));
        }
        invalidate();
    }

    public void set(Float progress){
        nextProgress = progress;
        // Drawing or animating happens only when animations are off or none is running; otherwise
        // only nextProgress changes and the end listener picks it up.
        if(withoutAnimation || !isAnimating) {
            if (getVisibility() != VISIBLE)
                setVisibility(VISIBLE);
            if (withoutAnimation) {
                width = _width * progress;
                invalidate();
            } else {
                isAnimating = true;
                // With _width 1000 and progress 0.4 this runs from the current width to 400 over
                // 1000 ms.
                ValueAnimator anim = ValueAnimator.ofFloat(width, _width * progress);
                anim.setDuration(1000);
                anim.setInterpolator(new LinearInterpolator());
                anim.addUpdateListener(valueAnimator -> {
                    this.width = (Float) valueAnimator.getAnimatedValue();
                    if (center_color.isEmpty()) {
                        int[] colors = new int[2];
                        colors[0] = Color.parseColor(start_color);
                        colors[1] = Color.parseColor(end_color);
                        // The gradient is rebuilt on each frame to span only 0..width, so the full
                        // color range always fits inside the filled part rather than the whole
                        // bar.
                        paint.setShader(new LinearGradient(0.0f, 0.0f, width, 0.0f, colors, null, Shader.TileMode.CLAMP));
                    } else {
                        int[] colors = new int[3];
                        colors[0] = Color.parseColor(start_color);
                        colors[1] = Color.parseColor(center_color);
                        colors[2] = Color.parseColor(end_color);
                        paint.setShader(new LinearGradient(0.0f, 0.0f, width, 0.0f, colors, null, Shader.TileMode.CLAMP));
                    }
                    invalidate();
                });
                anim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        isAnimating = false;
                        // progress is the value this animation was started for; if a newer one
                        // arrived meanwhile, set is posted to the main thread to continue to it.
                        if(!nextProgress.equals(progress)){
                            new Handler(Looper.getMainLooper()).post(() ->{
                                set(nextProgress);
                            });
                        }
                    }
                });
                anim.start();
            }

            width = _width * progress;
        }
    }

    public ProgressView(Context context) {
        this(context,null);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        setLayerType(View.LAYER_TYPE_SOFTWARE, paint);

        paint_background = new Paint();
        paint_background.setStyle(Paint.Style.STROKE);
        paint_background.setStrokeCap(Paint.Cap.ROUND);
        paint_background.setColor(Color.parseColor("#1AFFFFFF"));

        // Runs after layout, when getWidth and getHeight hold measured sizes; a quarter of the
        // height is kept free at the end for the round cap.
        post(() -> {
            _height = getHeight();
            _width = getWidth() - _height / 4;
        });

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Both lines sit at three quarters of the height and start a quarter of the height in,
        // which leaves room for the round cap: with height 40 they run at y 30 from x 10.
        canvas.drawLine(_height / 4, _height / 2 + _height / 4,getWidth() - _height / 4, _height / 2 + _height / 4,paint_background);
        // When the fill reaches the full _width, its end is pulled in by a quarter of the height
        // to match the track, so the cap stays inside the view.
        if(width != 0)
            canvas.drawLine(_height / 4, _height / 2 + _height / 4,width.equals(_width) ? _width - _height / 4 : width, _height / 2 + _height / 4,paint);
    }
}

/*
 * Draws a gradient progress bar along the lower part of the view, growing toward a fraction of the
 * view width. set() runs one 1 s animation at a time and records any later value in nextProgress;
 * when the animation ends, it starts a new one for that value or, once progress has reached zero
 * or a reset is pending, fades the bar out. reset() fades the bar out and clears it, or waits for
 * a running animation to finish first. The view hides itself after its first layout pass.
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
import android.view.View;
import android.view.animation.LinearInterpolator;

public class CheckinUploadProgressView extends View {

    Paint paint;
    /**
     * width is the bar's current drawn length in pixels. nextProgress is the latest fraction
     * requested through set().
     */
    Float width = 0f, nextProgress = 0f;

    /**
     * isAnimating lets only one grow animation run at a time. isReseting records a reset() call
     * made during that animation, and the end of the animation carries it out.
     */
    Boolean isAnimating = false, isReseting = false;

    public CheckinUploadProgressView(Context context){
        this(context, null);
    }
    public CheckinUploadProgressView(Context context, AttributeSet set){
        super(context, set);
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setShadowLayer(8, 0, 0, Color.parseColor("#FE5196"));
        paint.setShader(new LinearGradient(0,0,width,0, Color.parseColor("#FE5196"), Color.parseColor("#F77062"), Shader.TileMode.CLAMP));
        // The view draws into a software layer, under which the paint's pink shadow applies to the
        // line.
        setLayerType(View.LAYER_TYPE_SOFTWARE, paint);
        // Posting lets this run after layout, when getHeight is known. The stroke becomes half the
        // height and the view starts out GONE.
        post(()->{
            paint.setStrokeWidth(getHeight()/2);
            invalidate();
            setVisibility(GONE);
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The line runs at three-quarters of the height. For a height of 40 it is drawn at y = 30
        // with a 20 px round-capped stroke.
        canvas.drawLine(0,getHeight()/2+getHeight()/4,width,getHeight()/2+getHeight()/4,paint);
    }

    /**
     * The fade-out waits if a grow animation is running. Otherwise alpha goes from 1 to 0 over 1
     * s, then the view is hidden, its alpha restored, and its progress zeroed.
     */
    public void reset(){
        if(isAnimating){
            isReseting = true;
            return;
        }
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(1, 0);
        valueAnimator.setDuration(1000);
        valueAnimator.setInterpolator(new LinearInterpolator());
        valueAnimator.addUpdateListener(valueAnimator1 -> {
            setAlpha((float)valueAnimator1.getAnimatedValue());
        });
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setVisibility(GONE);
                setAlpha(1);
                width = 0f;
                nextProgress = 0f;
                invalidate();
            }
        });
        valueAnimator.start();
    }

    /**
     * progress is a fraction of the view width and is unboxed, so it must not be null. A zero
     * while the view is hidden is ignored.
     */
    public void set(Float progress){
        if(getVisibility() == GONE && progress==0)
            return;
        if(getVisibility() != VISIBLE){
            setVisibility(VISIBLE);
        }
        nextProgress = progress;
        // During an animation, only nextProgress is updated. The running animation picks up the
        // latest value when it ends, and any values in between are skipped.
        if(isAnimating)
            return;
        isAnimating = true;
        // Animates from the current length to the target. For example, from 0 to 400 px for
        // progress 0.4 on a 1000 px view.
        ValueAnimator va = ValueAnimator.ofFloat(width, getWidth()*(float)progress);
        va.setDuration(1000);
        va.setInterpolator(new LinearInterpolator());
        va.addUpdateListener(valueAnimator -> {
            width = (float) valueAnimator.getAnimatedValue();
            invalidate();
        });
        va.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                isAnimating = false;
                // Float.equals compares values. If a newer value arrived, set() runs again through
                // the main looper with it.
                if(!nextProgress.equals(progress)){
                    new Handler(Looper.getMainLooper()).post(()->{set(nextProgress);});
                }else{
                    // Progress has settled at zero, so the bar fades out and hides. The length is
                    // left as it is.
                    if(nextProgress==0){
                        ValueAnimator valueAnimator = ValueAnimator.ofFloat(1, 0);
                        valueAnimator.setDuration(1000);
                        valueAnimator.setInterpolator(new LinearInterpolator());
                        valueAnimator.addUpdateListener(valueAnimator1 -> {
                            setAlpha((float)valueAnimator1.getAnimatedValue());
                        });
                        valueAnimator.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                setVisibility(GONE);
                                setAlpha(1);
                            }
                        });
                        valueAnimator.start();
                    }
                    if(isReseting){
                        isReseting = false;
                        ValueAnimator valueAnimator1 = ValueAnimator.ofFloat(1, 0);
                        valueAnimator1.setDuration(1000);
                        valueAnimator1.setInterpolator(new LinearInterpolator());
                        valueAnimator1.addUpdateListener(animator -> {
                            setAlpha((float)animator.getAnimatedValue());
                        });
                        valueAnimator1.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                setVisibility(GONE);
                                setAlpha(1);
                                width = 0f;
                                nextProgress = 0f;
                                invalidate();
                            }
                        });
                        valueAnimator1.start();
                    }
                }
            }
        });
        va.start();
        width = getWidth()*(float)progress;
    }
}

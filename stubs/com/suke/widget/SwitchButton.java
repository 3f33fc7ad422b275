// Stand-in for the SwitchButton library (com.suke.widget): a checkable switch drawn as a track and a thumb, toggled by a click.
package com.suke.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

public class SwitchButton extends View implements Checkable {
    public interface OnCheckedChangeListener { void onCheckedChanged(SwitchButton view, boolean isChecked); }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean checked;
    private OnCheckedChangeListener listener;

    public SwitchButton(Context context) { this(context, null); }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) { this.listener = listener; }

    // Sets the state without telling the listener.
    public void setOn(boolean on) {
        checked = on;
        invalidate();
    }

    // Set by code: the listener hears only the user's toggles.
    @Override
    public void setChecked(boolean checked) { setOn(checked); }

    @Override
    public boolean isChecked() { return checked; }

    /**
     * Flips at once, with no animation, and tells the listener whether a click or code called it.
     */
    @Override
    public void toggle() {
        setOn(!checked);
        if (listener != null) listener.onCheckedChanged(this, checked);
    }

    @Override
    public boolean performClick() {
        toggle();
        return super.performClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float dp = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (51 * dp), widthMeasureSpec), resolveSize((int) (31 * dp), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = Math.min(getHeight() - getPaddingTop() - getPaddingBottom(), w / 1.6f);
        float left = getPaddingLeft(), top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - h) / 2;
        float r = h / 2;
        paint.setColor(checked ? 0xFF4CD964 : 0xFF8E8E93);
        canvas.drawRoundRect(left, top, left + w, top + h, r, r, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(checked ? left + w - r : left + r, top + r, r - h / 12, paint);
    }
}

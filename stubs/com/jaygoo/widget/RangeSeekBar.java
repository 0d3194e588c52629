/*
 * Stand-in for Jay-Goo RangeSeekBar's com.jaygoo.widget.RangeSeekBar (the library is not on Maven
 * Central): a bar over a value range with one thumb (single mode) or two (range mode). A drag moves
 * the nearer thumb; each change, by touch or by setProgress, goes to the listener.
 */
package com.jaygoo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.text.DecimalFormat;

public class RangeSeekBar extends View {
    public static final int SEEKBAR_MODE_SINGLE = 1;
    public static final int SEEKBAR_MODE_RANGE = 2;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int seekBarMode = SEEKBAR_MODE_RANGE;
    private float minValue = 0f;
    private float maxValue = 100f;
    private float minInterval = 0f;
    private float leftValue = 0f;
    private float rightValue = 100f;
    private boolean draggingLeft;
    private DecimalFormat indicatorFormat = new DecimalFormat("0");
    private OnRangeChangedListener listener;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(14 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    public void setIndicatorTextDecimalFormat(String format) {
        indicatorFormat = new DecimalFormat(format);
    }

    public void setSeekBarMode(int mode) {
        seekBarMode = mode;
        invalidate();
    }

    public float getMinInterval() {
        return minInterval;
    }

    /**
     * The range is not checked here, unlike the library, which throws IllegalArgumentException
     * when max is not above min, minInterval is negative, or minInterval is not below max minus
     * min; here any values are taken and the thumbs are clamped into them.
     */
    public void setRange(float min, float max, float minInterval) {
        this.minValue = min;
        this.maxValue = max;
        this.minInterval = minInterval;
        setProgress(leftValue, rightValue);
    }

    public void setProgress(float value) {
        setProgress(value, maxValue);
    }

    public void setProgress(float left, float right) {
        left = Math.max(minValue, Math.min(maxValue, left));
        right = Math.max(minValue, Math.min(maxValue, right));
        if (seekBarMode == SEEKBAR_MODE_RANGE) {
            leftValue = Math.min(left, right);
            rightValue = Math.max(Math.max(left, right), Math.min(maxValue, leftValue + minInterval));
        } else {
            leftValue = left;
            rightValue = right;
        }
        invalidate();
        if (listener != null) {
            listener.onRangeChanged(this, leftValue, rightValue, false);
        }
    }

    public void setOnRangeChangedListener(OnRangeChangedListener listener) {
        this.listener = listener;
    }

    private float valueAt(float x) {
        final float width = Math.max(1, getWidth() - getPaddingLeft() - getPaddingRight());
        final float fraction = Math.max(0f, Math.min(1f, (x - getPaddingLeft()) / width));
        return minValue + fraction * (maxValue - minValue);
    }

    private float xOf(float value) {
        final float width = getWidth() - getPaddingLeft() - getPaddingRight();
        return getPaddingLeft() + (maxValue == minValue ? 0 : (value - minValue) / (maxValue - minValue) * width);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        final float value = valueAt(event.getX());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                draggingLeft = seekBarMode == SEEKBAR_MODE_SINGLE
                        || Math.abs(value - leftValue) <= Math.abs(value - rightValue);
                if (listener != null) {
                    listener.onStartTrackingTouch(this, draggingLeft);
                }
                // fall through: the thumb jumps to the touch
            case MotionEvent.ACTION_MOVE:
                if (draggingLeft) {
                    leftValue = seekBarMode == SEEKBAR_MODE_SINGLE ? value : Math.min(value, rightValue - minInterval);
                } else {
                    rightValue = Math.max(value, leftValue + minInterval);
                }
                invalidate();
                if (listener != null) {
                    listener.onRangeChanged(this, leftValue, rightValue, true);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.onStopTrackingTouch(this, draggingLeft);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int height = (int) (48 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final float y = getHeight() * 0.6f;
        final float radius = getHeight() * 0.15f;
        paint.setStrokeWidth(radius / 2);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(getPaddingLeft(), y, getWidth() - getPaddingRight(), y, paint);
        paint.setColor(Color.rgb(0x00, 0x96, 0x88));
        final float left = xOf(leftValue);
        final float right = seekBarMode == SEEKBAR_MODE_RANGE ? xOf(rightValue) : left;
        canvas.drawLine(seekBarMode == SEEKBAR_MODE_RANGE ? left : getPaddingLeft(), y, right, y, paint);
        canvas.drawCircle(left, y, radius, paint);
        // Labels are kept inside the view, so a minus sign at the left edge shows.
        canvas.drawText(indicatorFormat.format(leftValue), Math.max(0, left - radius), y - 2 * radius, paint);
        if (seekBarMode == SEEKBAR_MODE_RANGE) {
            canvas.drawCircle(right, y, radius, paint);
            final String label = indicatorFormat.format(rightValue);
            canvas.drawText(label, Math.min(getWidth() - paint.measureText(label), right - radius), y - 2 * radius, paint);
        }
    }
}

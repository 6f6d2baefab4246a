/*
 * Draws a circular progress indicator: a faint full ring with a white round-capped arc over it.
 * Both are sized to the largest square inside the padding and centred there. setProgress clamps
 * the value and invalidates. onDraw recomputes the geometry on every pass, so size and padding
 * changes need no extra handling.
 */
package com.jalnodex.tanmushenqi.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring with an arc over it from the top, clockwise; progress runs from 0 to MAX (1000).
 */
public class RoundProgressBar extends View {

    public static final int MAX = 1000;

    private int progress;
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public RoundProgressBar(Context context) {
        this(context, null);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The stroke is 3 dp; at density 2 that is 6 px.
        float stroke = 3 * getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(stroke);
        ringPaint.setColor(0x66FFFFFF);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(stroke);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(Color.WHITE);
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Values outside 0..MAX are clamped.
     */
    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(MAX, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Insetting the oval by half the stroke keeps the whole stroke inside the square instead
        // of clipped at its edge.
        float half = ringPaint.getStrokeWidth() / 2;
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0) {
            return;
        }
        // This centres the square in the padded area: 200 by 100 content gives size 100 and shifts
        // it 50 px right.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
        oval.set(left + half, top + half, left + size - half, top + size - half);
        canvas.drawOval(oval, ringPaint);
        // An angle of -90 starts at twelve o'clock; progress 250 sweeps 90 degrees, a quarter
        // ring.
        canvas.drawArc(oval, -90, 360f * progress / MAX, false, arcPaint);
    }
}

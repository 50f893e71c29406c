/*
 * Draws a 270-degree arc that advances 10 degrees each frame while girando is set. start and stop
 * flip the flag and request a redraw, and onDraw stops scheduling new frames once the flag is off.
 */
package com.altarix.clases;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Spinning arc shown while a request waits; start() sets it turning and stop() halts it.
 */
public class RotateLoading extends View {
    private final Paint pincel = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF area = new RectF();
    private float angulo = 0;
    private boolean girando = false;

    public RotateLoading(Context context, AttributeSet attrs) {
        super(context, attrs);
        pincel.setColor(Color.parseColor("#D32F2F"));
        pincel.setStyle(Paint.Style.STROKE);
        pincel.setStrokeWidth(8);
    }

    public void start() {
        girando = true;
        invalidate();
    }

    public void stop() {
        girando = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!girando)
            return;
        // The 8-pixel inset keeps the 8-pixel stroke inside the view's bounds.
        area.set(8, 8, getWidth() - 8, getHeight() - 8);
        canvas.drawArc(area, angulo, 270, false, pincel);
        // For example, 350 + 10 = 360 wraps back to 0.
        angulo = (angulo + 10) % 360;
        postInvalidateOnAnimation();
    }
}

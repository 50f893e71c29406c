/*
 * Draws three dots across the view's width and enlarges one at a time. showNow and hideNow only
 * switch visibility, while onDraw keeps scheduling its own next redraw.
 */
package com.altarix.clases;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Three dots that grow and shrink in turn while something is loading; showNow() shows it and
 * hideNow() hides it.
 */
public class DilatingDotsProgressBar extends View {
    private final Paint pincel = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DilatingDotsProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        pincel.setColor(Color.parseColor("#FFA000"));
    }

    public void showNow() {
        setVisibility(VISIBLE);
    }

    public void hideNow() {
        setVisibility(GONE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float paso = getWidth() / 3f;
        float radio = Math.min(paso, getHeight()) / 2f;
        // The phase steps through 0, 1, 2 every 300 ms. At uptime 1000 ms, 1000 / 300 = 3 and 3 %
        // 3 = 0, so the first dot is drawn at full radius and the other two at half.
        long fase = SystemClock.uptimeMillis() / 300 % 3;
        for (int i = 0; i < 3; i++)
            canvas.drawCircle(paso * i + paso / 2, getHeight() / 2f, i == fase ? radio : radio / 2, pincel);
        postInvalidateDelayed(300);
    }
}

package com.altarix.clases;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * FrameLayout that knows whether a finger is on it, so the map screens can tell camera moves made
 * by the user from those made by the code.
 */
public class CustomFrameLayout extends FrameLayout {
    private boolean tocado = false;

    public CustomFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                tocado = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                tocado = false;
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    public boolean IsTouched() {
        return tocado;
    }
}

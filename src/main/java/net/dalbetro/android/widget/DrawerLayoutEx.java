/*
 * Drawer layout whose touch dispatch survives an IllegalArgumentException from the superclass: the
 * failing event is answered with a cancel event and reported as unhandled.
 */
package net.dalbetro.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.drawerlayout.widget.DrawerLayout;

public class DrawerLayoutEx extends DrawerLayout {

    public DrawerLayoutEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void cancelTouch(MotionEvent event) {
        // Works on a copy so the caller's event keeps its action; the copy is recycled after
        // dispatch even if dispatch throws.
        MotionEvent arg = MotionEvent.obtain(event);
        arg.setAction(MotionEvent.ACTION_CANCEL);
        try {
            super.dispatchTouchEvent(arg);
        } catch (Exception ignored) {
        }
        arg.recycle();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        try {
            return super.dispatchTouchEvent(event);
        } catch (IllegalArgumentException e) {
            cancelTouch(event);
            return false;
        }
    }
}

/*
 * Frame layout that reports the sizes offered by its parent to a listener each time it is
 * measured.
 */
package net.dalbetro.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class FrameLayoutEx extends FrameLayout {

    public interface OnMeasureListener {
        void onMeasured(int width, int height);
    }

    private OnMeasureListener measureListener;

    public FrameLayoutEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnMeasureListener(OnMeasureListener listener) {
        measureListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (measureListener != null) {
            // Called before the superclass measures, so the values are the size parts of the
            // incoming specs, not the final measured size.
            measureListener.onMeasured(
                    View.MeasureSpec.getSize(widthMeasureSpec),
                    View.MeasureSpec.getSize(heightMeasureSpec));
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}

/*
 * Frame layout that passes the sizes from its measure specs to a listener each time it is
 * measured, before it measures itself.
 */
package net.dalbetro.android.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class FrameLayoutEx extends FrameLayout {
    public interface OnMeasureListener {
        void onViewMeasured(int width, int height);
    }

    private OnMeasureListener measureListener;

    public FrameLayoutEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        OnMeasureListener listener = this.measureListener;
        if (listener != null) {
            // These are spec sizes, not the measured result, and they are reported whatever the
            // spec mode; onMeasure can run several times per layout.
            listener.onViewMeasured(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setOnMeasureListener(OnMeasureListener listener) {
        this.measureListener = listener;
    }
}

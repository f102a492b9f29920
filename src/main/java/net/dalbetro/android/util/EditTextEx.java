/*
 * Edit text that keeps going when drawing throws an index error, reports long-press failures as
 * handled, and tells a listener once when it is first drawn.
 */
package net.dalbetro.android.util;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class EditTextEx extends AppCompatEditText {
    public interface OnFirstDrawListener {
        void onFirstDraw();
    }

    private boolean firstDrawDone;
    private OnFirstDrawListener firstDrawListener;

    public EditTextEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);
        }
        catch (ArrayIndexOutOfBoundsException ignore) {
        }

        // The flag is set before the listener runs, and even if drawing threw. The callback
        // therefore fires at most once per view, and a listener set after the first draw is never
        // called.
        if (!this.firstDrawDone) {
            this.firstDrawDone = true;
            OnFirstDrawListener listener = this.firstDrawListener;
            if (listener != null) {
                listener.onFirstDraw();
            }
        }
    }

    @Override
    public boolean performLongClick() {
        try {
            return super.performLongClick();
        }
        catch (IllegalStateException e) {
            return true;
        }
    }

    public void setOnFirstDrawListener(OnFirstDrawListener listener) {
        this.firstDrawListener = listener;
    }
}

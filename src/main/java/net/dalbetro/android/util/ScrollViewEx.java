/*
 * Scroll view whose automatic scrolling to children can be locked, suspended for a time, forced
 * once, or sent once to a stored position. Every flag set by the public methods is read in
 * requestChildRectangleOnScreen. There, a pending position wins over a forced scroll, which wins
 * over a lock or suspension.
 */
package net.dalbetro.android.util;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class ScrollViewEx extends ScrollView {
    private boolean focusLocked = false;
    private boolean forceScroll = false;
    private boolean pendingScroll = false;
    private boolean scrollSuppressed = false;
    private int scrollPosition = 0;

    public ScrollViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void lockChildFocus() {
        // Once set, child focus requests are no longer passed to ScrollView and unforced scroll
        // requests are swallowed; this class has no method that clears it.
        this.focusLocked = true;
    }

    public void suspendScrollFor(long duration) {
        this.scrollSuppressed = true;
        // Each call posts its own timer, so after overlapping calls the earliest timer clears the
        // flag; resumeScroll clears it at once.
        this.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollSuppressed = false;
            }
        }, duration);
    }

    public void resumeScroll() {
        this.scrollSuppressed = false;
    }

    public void forceScrollToChild() {
        this.forceScroll = true;
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        if (!this.focusLocked) {
            super.requestChildFocus(child, focused);
        }
    }

    @Override
    public boolean requestChildRectangleOnScreen(View child, Rect rectangle, boolean immediate) {
        if (this.pendingScroll) {
            this.pendingScroll = false;
            // Jumps to the stored offset first, then asks for an immediate scroll that brings the
            // rectangle into view from there.
            this.setScrollY(this.scrollPosition);
            return super.requestChildRectangleOnScreen(child, rectangle, true);
        }
        else {
            if (this.forceScroll) {
                this.forceScroll = false;
                return super.requestChildRectangleOnScreen(child, rectangle, true);
            }

            if (this.focusLocked || this.scrollSuppressed) {
                // Returning true reports the rectangle as handled even though nothing scrolls.
                return true;
            }
            else {
                return super.requestChildRectangleOnScreen(child, rectangle, immediate);
            }
        }
    }

    public void setPositionForNearestScrollToFocusedChild(int y) {
        this.pendingScroll = true;
        this.scrollPosition = y;
    }
}

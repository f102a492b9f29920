/*
 * Scroll view that lets callers suppress or force the automatic scrolling done when a child gains
 * focus or asks to be shown. requestChildRectangleOnScreen checks its flags in priority order: a
 * pending restore position, then a one-shot forced scroll, then the blocks. blockFocusScroll also
 * stops focus requests from reaching the superclass.
 */
package net.dalbetro.android.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class ScrollViewEx extends ScrollView {

    private boolean focusScrollBlocked = false;
    private boolean forceScroll = false;
    private boolean scrollYPending = false;
    private boolean scrollBlocked = false;
    private int scrollYTarget = 0;

    public ScrollViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void blockFocusScroll() {
        focusScrollBlocked = true;
    }

    /**
     * Blocks until delay milliseconds pass; unblockScroll ends it earlier, and with overlapping
     * calls the first timer to fire clears the block.
     */
    public void blockScrollTemporarily(long delay) {
        scrollBlocked = true;

        postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollBlocked = false;
            }
        }, delay);
    }

    public void unblockScroll() {
        scrollBlocked = false;
    }

    /**
     * One-shot: the next rectangle request scrolls immediately even while blocked, then the flag
     * resets.
     */
    public void requestScrollOnce() {
        forceScroll = true;
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        if (!focusScrollBlocked) {
            super.requestChildFocus(child, focused);
        }
    }

    @Override
    public boolean requestChildRectangleOnScreen(View child, Rect rect, boolean immediate) {
        // Applies the target from setPositionForNearestScrollToFocusedChild once; the request is
        // then handled immediately from that position, ignoring the blocks.
        if (scrollYPending) {
            scrollYPending = false;

            // сначала восстанавливаем положение прокрутки, затем сразу прокручиваем к элементу
            setScrollY(scrollYTarget);
            return super.requestChildRectangleOnScreen(child, rect, true);
        }

        if (forceScroll) {
            forceScroll = false;
            return super.requestChildRectangleOnScreen(child, rect, true);
        }

        // Reports true without scrolling.
        if (focusScrollBlocked || scrollBlocked) {
            // прокрутка заблокирована
            return true;
        }

        return super.requestChildRectangleOnScreen(child, rect, immediate);
    }

    public void setPositionForNearestScrollToFocusedChild(int scrollYTarget) {
        scrollYPending = true;
        this.scrollYTarget = scrollYTarget;
    }
}

/*
 * Text view for selectable text without clickable links. When a tap on the focused view ends, it
 * runs the first clickable span at the caret. It also swallows exceptions thrown during touch and
 * long-click handling.
 */
package net.dalbetro.android.util;

import android.content.Context;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatTextView;

public class TextViewEx extends AppCompatTextView {
    public TextViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            boolean result = super.onTouchEvent(event);

            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (this.isFocused() && !this.getLinksClickable() && this.isTextSelectable()) {
                    int start = this.getSelectionStart();
                    int end = this.getSelectionEnd();
                    // Only a collapsed selection counts. For example, a caret at 5 with a span
                    // over 3..8 makes getSpans(5, 5) return that span, while a selection from 3 to
                    // 8 does nothing.
                    if (start >= 0 && start == end) {
                        CharSequence text = this.getText();
                        if (text instanceof Spannable) {
                            Spannable spannable = (Spannable)text;
                            ClickableSpan[] spans = spannable.getSpans(start, end, ClickableSpan.class);
                            if (spans.length > 0) {
                                spans[0].onClick(this);
                            }
                        }
                    }
                }
            }
            return result;
        }
        catch (Exception ignore) {
        }
        // Reached only after an exception; true reports the event as consumed.
        return true;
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
}

/*
 * Text view that, for selectable text with link clicking turned off, opens the first clickable
 * span at the cursor when a tap ends with a collapsed selection; the superclass result is returned
 * unchanged.
 */
package net.dalbetro.android.widget;

import android.content.Context;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;

import base.BaseTextView;

public class TextViewEx extends BaseTextView {

    public TextViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Superclass handling runs first so the selection already reflects the tap when it is
        // read.
        boolean result = super.onTouchEvent(event);

        // для выделяемого и нелинкуемого, но линкованного текста простой тап с курсором должен открывать ссылку
        try {
            if (event.getAction() == MotionEvent.ACTION_UP && isFocused() &&
                    !getLinksClickable() && isTextSelectable()) {

                int from = getSelectionStart();
                int to = getSelectionEnd();

                // Requires a cursor, not a range; from is -1 when there is no selection.
                if (from >= 0 && from == to) {
                    CharSequence text = getText();

                    if (text instanceof Spannable) {
                        ClickableSpan[] spans = ((Spannable)text).getSpans(from, to, ClickableSpan.class);

                        if (spans.length > 0) {
                            // Only the first span found at that offset is clicked.
                            spans[0].onClick(this);
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }

        return result;
    }
}

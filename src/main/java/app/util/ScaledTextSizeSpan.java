/*
 * A text span that lowers the paint's text size to a fixed ceiling during both measurement and
 * drawing, leaving smaller text unchanged.
 */
package app.util;

import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Caps the text size at a maximum value.
 */
public class ScaledTextSizeSpan extends MetricAffectingSpan {

    /**
     * Compared directly with TextPaint.getTextSize(), so it must be in the same unit as the
     * paint's size.
     */
    private final float maxTextSize;

    public ScaledTextSizeSpan(float sp) {
        maxTextSize = sp;
    }

    /**
     * Applying the cap both when measuring and when drawing keeps the layout width consistent with
     * the drawn glyphs.
     */
    @Override
    public void updateMeasureState(TextPaint p) {
        applyTextSize(p);
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        applyTextSize(tp);
    }

    private void applyTextSize(TextPaint paint) {

        float existingTextSize = paint.getTextSize();

        if (existingTextSize > maxTextSize) {

            paint.setTextSize(maxTextSize);
        }
    }
}

/*
 * A span that swaps the paint's typeface both when text is measured and when it is drawn. A null
 * typeface leaves the paint as it is.
 */
package app.util;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Draws the spanned text in the given typeface (titles, hints, note list rows).
 */
public class HighlightSpan extends MetricAffectingSpan {
    private final Typeface typeface;

    public HighlightSpan(Typeface typeface) {
        this.typeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        // Measurement and drawing use the same typeface, so the laid-out widths match the glyphs
        // that are drawn.
        apply(paint);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        apply(paint);
    }

    private void apply(Paint paint) {
        if (typeface != null) {
            paint.setTypeface(typeface);
        }
    }
}

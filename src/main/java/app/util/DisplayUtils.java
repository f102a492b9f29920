/*
 * Converts density-independent pixels to pixels with the context's display metrics. On a density
 * 2.0 screen, 12 dp gives 24 px.
 */
package app.util;

import android.content.Context;
import android.util.TypedValue;

public abstract class DisplayUtils {
    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}

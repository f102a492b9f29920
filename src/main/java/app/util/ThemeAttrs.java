/*
 * Reads color, dimension and drawable values of theme attributes from a Context's theme, falling
 * back to a caller default, or null for drawables, when the theme lacks the attribute or the
 * lookup throws. Only colors are cached: each entry is keyed by attribute id and tagged with the
 * theme's hash code, so a call under another theme reads the theme again and overwrites the entry.
 */
package app.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import java.util.HashMap;

public abstract class ThemeAttrs {

    /**
     * Holds one entry per attribute id; the theme that last resolved that attribute owns the
     * entry.
     */
    private final static HashMap<Integer, CachedColor> colorCache = new HashMap<>();

    public static int getColor(Context context, int attrResId) {
        return getColorOrDefault(context, attrResId, Color.TRANSPARENT);
    }

    @SuppressWarnings("deprecation")
    public static int getColorOrDefault(Context context, int attrResId, int defaultColor) {
        int color = defaultColor;

        int themeHashCode = context.getTheme().hashCode();
        CachedColor cachedColor = colorCache.get(attrResId);
        // A cached color is reused only when it was resolved under a theme with the same hash
        // code.
        if (cachedColor != null && cachedColor.themeHash == themeHashCode) {
            // отдаем значение из кэша

            color = cachedColor.color;

        } else {

            // получаем значение из тем
            try {

                TypedArray a = context.getTheme().obtainStyledAttributes(new int[]{ attrResId });
                // A theme without the attribute gives zero indexes, so the default is returned and
                // nothing is cached, and the next call tries the theme again.
                if (a.getIndexCount() > 0) {
                    color = a.getColor(0, defaultColor);

                    // помещаем в кэш (для повышения производительности)
                    cachedColor = new CachedColor(color, themeHashCode);
                    colorCache.put(attrResId, cachedColor);
                }
                a.recycle();

            } catch (Exception e) { } // сбой получения значения, будет использован defaultColor
        }

        return color;
    }

    public static float getDimension(Context context, int attrResId, float defaultValue) {
        float result = defaultValue;

        // получаем значение из тем
        try {

            TypedArray a = context.getTheme().obtainStyledAttributes(new int[]{ attrResId });
            if (a.getIndexCount() > 0) {
                // TypedArray.getDimension applies the display metrics, so the result is in pixels,
                // not in the unit written in the theme.
                result = a.getDimension(0, defaultValue);
            }
            a.recycle();

        } catch (Exception e) { } // сбой получения значения, будет использован defaultValue

        return result;
    }

    public static Drawable getDrawable2(Context context, int attrResId) {
        Drawable result = null;

        // получаем значение из тем
        try {

            TypedArray a = context.getTheme().obtainStyledAttributes(new int[]{ attrResId });
            if (a.getIndexCount() > 0) {
                // -1 marks an attribute that is not a resource reference, such as an inline color,
                // and in that case null is returned.
                int resId = a.getResourceId(0, -1);
                if (resId != -1) {
                    result = context.getResources().getDrawable(resId);
                }
            }
            a.recycle();

        } catch (Exception e) { } // сбой получения значения, будет возвращён null

        return result;
    }

    // локальные вспомогательные классы

    private static class CachedColor {
        final int color, themeHash;

        CachedColor(int color, int themeHash) {
            this.color = color;
            this.themeHash = themeHash;
        }
    }
}

/*
 * Holds five Roboto typefaces loaded from the app's assets and hands them out with platform
 * fallbacks. Call loadFonts once with a Context before the fonts are needed. Until then, or after
 * a failed load, each getter returns Typeface.DEFAULT or Typeface.DEFAULT_BOLD. The fields are
 * static, so one load serves the whole process.
 */
package app.util;

import android.content.Context;
import android.graphics.Typeface;

public abstract class FontProvider {
    private static Typeface regularTypeface;
    private static Typeface boldTypeface;
    private static Typeface condensedBoldTypeface;
    private static Typeface condensedRegularTypeface;
    private static Typeface lightTypeface;
    /**
     * Returns the loaded font if present, otherwise the matching platform default; the other
     * getters follow the same pattern.
     */
    public static Typeface getRobotoBold() {
        if (boldTypeface != null) {
            return boldTypeface;
        }
        return Typeface.DEFAULT_BOLD;
    }

    public static Typeface getRobotoCondensedBold() {
        if (condensedBoldTypeface != null) {
            return condensedBoldTypeface;
        }
        return Typeface.DEFAULT_BOLD;
    }

    public static Typeface getRobotoCondensedRegular() {
        if (condensedRegularTypeface != null) {
            return condensedRegularTypeface;
        }
        return Typeface.DEFAULT;
    }

    public static Typeface getRobotoLight() {
        if (lightTypeface != null) {
            return lightTypeface;
        }
        return Typeface.DEFAULT;
    }

    public static Typeface getRobotoRegular() {
        if (regularTypeface != null) {
            return regularTypeface;
        }
        return Typeface.DEFAULT;
    }

    /**
     * Loads all five fonts from the assets "fonts/" folder, replacing any previously loaded ones.
     */
    public static void loadFonts(final Context context) {
        try {
            regularTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
            boldTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Bold.ttf");
            condensedBoldTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/RobotoCondensed-Bold.ttf");
            condensedRegularTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/RobotoCondensed-Regular.ttf");
            lightTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
        } catch (Exception e) {
            // The error is logged only if Logger2 has been configured as enabled.
            Logger2.logError("Error loading Roboto fonts: " + e.getMessage());
            // A failure on any font clears all five, so the getters either all use Roboto or all
            // use the defaults, never a mix.
            regularTypeface = null;
            boldTypeface = null;
            condensedBoldTypeface = null;
            condensedRegularTypeface = null;
            lightTypeface = null;
        }
    }


}

/*
 * Note surface colors. Each constant pairs a name string and a surface color resource with a
 * light-text flag and a night flag. getColors builds the day palette or the night palette in
 * declaration order. LightGrey is the only constant with lightText false, and Night_Grey is the
 * only night theme.
 */
package app.core;

import android.content.Context;

import app.arrays.ArrayUtils;

import net.dalbetro.android.mynotes.R;

public enum ColorTheme {
    Default(R.string.singleNoteColorDefault, R.color.surface_white, true, false),
    Red(R.string.singleNoteColorRed, R.color.surface_red, true, false),
    Pink(R.string.singleNoteColorPink, R.color.surface_pink, true, false),
    Purple(R.string.singleNoteColorPurple, R.color.surface_purple, true, false),
    DeepPurple(R.string.singleNoteColorDeepPurple, R.color.surface_deep_purple, true, false),
    Indigo(R.string.singleNoteColorIndigo, R.color.surface_indigo, true, false),
    Blue(R.string.singleNoteColorBlue, R.color.surface_blue, true, false),
    LightBlue(R.string.singleNoteColorLightBlue, R.color.surface_light_blue, true, false),
    Cyan(R.string.singleNoteColorCyan, R.color.surface_cyan, true, false),
    Teal(R.string.singleNoteColorTeal, R.color.surface_teal, true, false),
    Green(R.string.singleNoteColorGreen, R.color.surface_green, true, false),
    Lime(R.string.singleNoteColorLime, R.color.surface_lime, true, false),
    Yellow(R.string.singleNoteColorYellow, R.color.surface_yellow, true, false),
    Amber(R.string.singleNoteColorAmber, R.color.surface_amber, true, false),
    Orange(R.string.singleNoteColorOrange, R.color.surface_orange, true, false),
    DeepOrange(R.string.singleNoteColorDeepOrange, R.color.surface_deep_orange, true, false),
    Brown(R.string.singleNoteColorBrown, R.color.surface_brown, true, false),
    Grey(R.string.singleNoteColorGrey, R.color.surface_grey, true, false),
    BlueGrey(R.string.singleNoteColorBlueGrey, R.color.surface_blue_grey, true, false),
    LightGrey(R.string.singleNoteColorLightGrey, R.color.surface_light_grey, false, false),

    Night_Grey(R.string.singleNoteColorNightGrey, R.color.surface_night_grey, true, true);

    private final int nameResId;
    private final int colorResId;
    private final boolean lightText;
    private final boolean nightTheme;

    ColorTheme(int nameResId, int colorResId, boolean lightText, boolean nightTheme) {
        this.nameResId = nameResId;
        this.colorResId = colorResId;
        this.lightText = lightText;
        this.nightTheme = nightTheme;
    }

    /**
     * The array starts as null and grows through ArrayUtils.append, one slot per matching
     * constant. With false it returns twenty colors from Default to LightGrey; with true it
     * returns only Night_Grey's color. Index i is therefore the i-th matching constant in
     * declaration order.
     */
    public static int[] getColors(Context context, boolean nightTheme) {
        int[] colors = null;
        for (ColorTheme colorTheme : ColorTheme.values()) {
            if (colorTheme.isNightTheme() == nightTheme) {
                colors = ArrayUtils.append(colors, colorTheme.getColor2(context));
            }
        }

        return colors;
    }

    /**
     * lightText picks one of two nav item color resources: true gives nav_item_dark and false
     * gives nav_item_light.
     */
    public int getTextColor(Context context) {
        if (lightText) {
            return context.getResources().getColor(R.color.nav_item_dark);
        } else {
            return context.getResources().getColor(R.color.nav_item_light);
        }
    }

    public int getColor2(Context context) {
        return context.getResources().getColor(colorResId);
    }

    public int getNameResId() {
        return nameResId;
    }

    public boolean isNightTheme() {
        return nightTheme;
    }

    public boolean isLightText() {
        return lightText;
    }
}

/*
 * Maps each accent choice to a pair of color resources and resolves them to ARGB ints through a
 * Context's resources. The palette from getSecondaryColors follows declaration order, so index i
 * in it belongs to values()[i].
 */
package app.core;

import android.content.Context;

import net.dalbetro.android.mynotes.R;

public enum AccentColor {
    Default(android.R.color.transparent, 2131099844),
    Yellow(R.color.yellow_800, R.color.yellow_A200),
    Amber(R.color.amber_700, R.color.amber_A200),
    LightGreen(R.color.light_green_600, R.color.light_green_A200),
    Lime(R.color.lime_900, R.color.lime_A200),
    BlueGrey(R.color.blue_grey_600, R.color.blue_grey_A200),
    Cyan(R.color.cyan_600, R.color.cyan_A200),
    Teal(R.color.teal_700, R.color.teal_A200),
    DeepOrange(R.color.deep_orange_600, R.color.deep_orange_A200),
    Brown(R.color.brown_600, R.color.brown_A200);

    private final int primaryColorResId;
    private final int secondaryColorResId;

    AccentColor(int primaryColorResId, int secondaryColorResId) {
        this.primaryColorResId = primaryColorResId;
        this.secondaryColorResId = secondaryColorResId;
    }

    /**
     * The array has one slot per constant (ten) in declaration order, so a picked palette index
     * maps straight back through values().
     */
    public static int[] getSecondaryColors(Context context) {
        AccentColor[] accentColors = AccentColor.values();
        int[] colors = new int[accentColors.length];
        for (int i = 0; i < accentColors.length; i++) {
            colors[i] = accentColors[i].getSecondaryColor(context);
        }
        return colors;
    }

    /**
     * Resolves the stored id through the Context's resources; for Default that id is the platform
     * transparent color.
     */
    public int getPrimaryColor(Context context) {
        return context.getResources().getColor(primaryColorResId);
    }

    public int getSecondaryColor(Context context) {
        return context.getResources().getColor(secondaryColorResId);
    }
}

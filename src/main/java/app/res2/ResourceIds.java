/*
 * Holds three fixed integer resource ids as named constants.
 */
package app.res2;

public abstract class ResourceIds {
    public static final int idFirst = 2130968620;
    public static final int idSecond = 2130968780;
    public static final int idThird = 2130968826;
}

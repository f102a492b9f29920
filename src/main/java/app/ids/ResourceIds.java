package app.ids;

/**
 * Holds two fixed integer resource identifiers, set once in a static initializer.
 */
public abstract class ResourceIds {

    public static final int primaryResId;
    public static final int secondaryResId;

    static {
        primaryResId = 2131230799;
        secondaryResId = 2131230800;
    }
}

package app.util;

import android.app.PendingIntent;

/**
 * PendingIntent flag sets; every set is immutable, as Android 12 requires.
 */
public abstract class PendingIntentFlags {
    /** Keeps an equal PendingIntent and updates its extras, or creates one. */
    public static final int UPDATE = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    /** Returns an equal existing PendingIntent, or null when there is none. */
    public static final int NO_CREATE = PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE;
    /** Cancels an equal existing PendingIntent and creates a new one. */
    public static final int REPLACE = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    public static final int DEFAULT_FLAGS = UPDATE;
}

package app.core;

import net.dalbetro.android.mynotes.R;

/**
 * How long the app may stay in the background before the app lock asks again. Stored by name
 * (SecurityDao key appLockDelay); listed in declaration order by the delay dialog.
 */
public enum AppLockDelay {
    NoDelay(0, R.string.app_lock_delay_none),
    Delay_30_seconds(30 * 1000, R.string.app_lock_delay_30_seconds),
    Delay_1_minute(60 * 1000, R.string.app_lock_delay_1_minute),
    Delay_5_minutes(5 * 60 * 1000, R.string.app_lock_delay_5_minutes),
    Delay_15_minutes(15 * 60 * 1000, R.string.app_lock_delay_15_minutes),
    Delay_30_minutes(30 * 60 * 1000, R.string.app_lock_delay_30_minutes),
    Delay_1_hour(60 * 60 * 1000, R.string.app_lock_delay_1_hour);

    private final long millis;
    private final int labelResId;

    AppLockDelay(long millis, int labelResId) {
        this.millis = millis;
        this.labelResId = labelResId;
    }

    public long getMillis() {
        return millis;
    }

    public int getLabelResId() {
        return labelResId;
    }

    /** The label string resource, for Preference.setSummary(int). */
    public int getLabel() {
        return labelResId;
    }
}

package app.core;

/**
 * Auto sync interval. Stored by name (SyncInfoStore key AutoSyncFrequency); SyncSettings turns
 * it into milliseconds.
 */
public enum SyncFrequency {
    Every_15_minutes,
    Every_30_minutes,
    Every_1_hour,
    Every_6_hours,
    Every_12_hours
}

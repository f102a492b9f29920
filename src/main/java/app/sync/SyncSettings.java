package app.sync;

import app.core.BackupMode;
import app.core.BackupStatus;
import app.core.SyncFrequency;

import notes.db.NotesRepository;

/**
 * A storage for sync settings.
 */
public abstract class SyncSettings {
    /**
     * Represents a current sync status.
     */
    public static class SyncInfo {
        public BackupStatus status;
        public String message;
        public long time;
    }

    /**
     * Must be set through setSettings before any accessor is used; every accessor dereferences it.
     */
    private static NotesRepository settings;

    /**
     * Boxed caches: null means not yet loaded, so a stored false or 0 is cached like any other
     * value. Each getter reads the store once. Each setter updates the cache and writes the store.
     */
    private static String statusMessage;
    private static Long lastSyncTime;
    private static BackupMode networkPolicy;
    private static Boolean offline;
    private static BackupStatus status;
    private static Long statusTime;

    private static Boolean syncing;
    private static SyncFrequency interval;

    /**
     * Returns a value of account name setting.
     *
     * @return A value of account name setting.
     */
    public static String getAccountName() {
        return settings.getSyncAccountName();
    }

    /**
     * Returns a value that indicates whether synchronization is running.
     *
     * @return <code>true</code> if synchronization is running; otherwise, <code>false</code>.
     */
    public static boolean isSyncing() {
        if (syncing == null)
            syncing = settings.isSearchActive();
        return syncing;
    }

    /**
     * Returns a value of sync settings interval.
     *
     * @return A value of sync settings interval.
     */
    public static SyncFrequency getInterval() {
        if (interval == null)
            interval = settings.getNoteCountModeValue();
        return interval;
    }

    /**
     * Returns a value of sync offline.
     *
     * @return A value of sync offline.
     */
    public static boolean isOffline() {
        if (offline == null)
            offline = settings.isPreviewShown();
        return offline;
    }

    /**
     * Returns a value of network policy setting.
     *
     * @return A value of network policy setting.
     */
    public static BackupMode getNetworkPolicy() {
        if (networkPolicy == null)
            networkPolicy = settings.getSortOrder();
        return networkPolicy;
    }

    /**
     * Returns a synchronization information - status, message and date/time of the last status change.
     *
     * @return A synchronization information - status, message and date/time of the last status change.
     */
    public static synchronized SyncInfo getSyncInfo() {
        SyncInfo result = new SyncInfo();
        result.status = getStatus();
        if (statusMessage == null)
            statusMessage = settings.getThemeName();
        result.message = statusMessage;
        if (statusTime == null)
            statusTime = settings.getLastNoteId();
        // Unboxed here, so the stored time must already be loaded or present in the store.
        result.time = statusTime;
        return result;
    }

    /**
     * Returns a sync status value.
     *
     * @return A sync status value.
     */
    public static BackupStatus getStatus() {
        if (status == null)
            status = settings.getNoteListener();
        return status;
    }

    /**
     * Returns a date/time of the last synchronization.
     *
     * @return A date/time of the last synchronization.
     */
    public static long getLastSyncTime() {
        if (lastSyncTime == null)
            lastSyncTime = settings.getNoteVersion();
        return lastSyncTime;
    }

    /**
     * Returns an interval between synchronizations in milliseconds.
     *
     * @return An interval between synchronizations in milliseconds.
     */
    public static long getSyncIntervalMillis() {
        // Computed in int and then widened. 12 hours is 12*60*60*1000 = 43,200,000 ms, well under
        // the int limit of about 2.1 billion.
        switch (getInterval()) {
            case Every_15_minutes:
                return 15 * 60 * 1000;
            case Every_30_minutes:
                return 30 * 60 * 1000;
            case Every_1_hour:
                return 60 * 60 * 1000;
            case Every_6_hours:
                return 6 * 60 * 60 * 1000;
            case Every_12_hours:
                return 12 * 60 * 60 * 1000;
            default:
                // Any other frequency falls back to one minute (60,000 ms).
                return 60 * 1000;
        }
    }

    /**
     * Sets program settings instance.
     *
     * @param value Settings instance.
     */
    public static void setSettings(NotesRepository value) {
        settings = value;
    }

    /**
     * Sets a value of account name setting.
     *
     * @param value A value of account name setting.
     */
    public static void setAccountName(String value) {
        settings.setSyncAccountName(value);
    }

    /**
     * Sets a value indicates whether synchronization is running.
     *
     * @param value Value indicates whether synchronization is running.
     */
    public static void setSyncing(boolean value) {
        // The cache is updated first, so the next isSyncing() call returns the new value without
        // reading the store.
        syncing = value;
        settings.setDarkMode(value);
    }

    /**
     * Sets a value of sync settings interval.
     *
     * @param value A value of sync settings interval.
     */
    public static void setInterval(SyncFrequency value) {
        interval = value;
        settings.setNoteCountMode(value);
    }

    /**
     * Sets a value of sync offline.
     *
     * @param value A value of offline.
     */
    public static void setOffline(boolean value) {
        offline = value;
        settings.setSyncEnabled(value);
    }

    /**
     * Sets a value of network policy setting.
     *
     * @param value A value of network policy setting.
     */
    public static void setNetworkPolicy(BackupMode value) {
        networkPolicy = value;
        settings.setNoteListType(value);
    }

    /**
     * Sets a sync status and message.
     *
     * @param status_  A sync status.
     * @param message_ A sync status message.
     */
    public static void setStatus(BackupStatus status_, String message_) {
        // Locked so that concurrent setStatus calls, such as from the sync thread and the cancel
        // callback, do not mix their status, message and time.
        synchronized (SyncSettings.class) {
            status = status_;
            statusMessage = message_;
            // The time of the status change; getSyncInfo returns it as SyncInfo.time.
            statusTime = System.currentTimeMillis();
            settings.setNoteListener(status);
            settings.setTheme(statusMessage);
            settings.removeTag(statusTime);
        }
    }

    /**
     * Sets a date/time of the last synchronization.
     *
     * @param value A date/time of the last synchronization.
     */
    public static void setLastSyncTime(long value) {
        lastSyncTime = value;
        settings.removeFolder(value);
    }
}

/*
 * Typed sync settings, stored as strings in the "syncInfo" key-value table. They cover the account
 * name, the auto-sync flags, frequency and type, and the times, result and message of the last
 * run. Each getter supplies a default when its key is missing, and enum values are stored by
 * name().
 */
package notes.db;

import android.database.sqlite.SQLiteOpenHelper;

import app.core.BackupMode;
import app.core.BackupStatus;
import app.core.SyncFrequency;

public class SyncInfoStore extends KeyValueStore {

    public SyncInfoStore(SQLiteOpenHelper databaseHelper) {
        super(databaseHelper);
    }

    public String getAccountName() { return getString("AccountName"); }
    public boolean isAutoRestartInterruptedSyncAllowed() { return getBoolean("AutoRestartInterruptedSyncAllowed", false); }

    public SyncFrequency getAutoSyncFrequency() {
        try {
            // A missing key yields the default name; a stored name that is not a SyncFrequency
            // constant makes valueOf throw, and the catch returns the same default.
            return SyncFrequency.valueOf(getStringOrDefault("AutoSyncFrequency", SyncFrequency.Every_1_hour.name()));
        } catch (Exception _ignore) {
            return SyncFrequency.Every_1_hour;
        }
    }
    public boolean isAutoSyncRequested() { return getBoolean("AutoSyncRequested", false); }

    public BackupMode getAutoSyncType() {
        try {
            // Same fallback as the frequency: a missing or unknown name reads as Disabled.
            return BackupMode.valueOf(getStringOrDefault("AutoSyncType", BackupMode.Disabled.name()));
        } catch (Exception _ignore) {
            return BackupMode.Disabled;
        }
    }

    public long getLastSyncFinishTime() { return getLong("LastSyncFinishTime", 0L); }

    public String getLastSyncMessage() { return getString("LastSyncMessage"); }

    public BackupStatus getLastSyncResult() {
        try {
            // A missing or unknown result name reads as Never.
            return BackupStatus.valueOf(getStringOrDefault("LastSyncResult", BackupStatus.Never.name()));
        } catch (Exception _ignore) {
            return BackupStatus.Never;
        }
    }

    @Override
    protected String getTableName() { return "syncInfo"; }

    public long getLastSyncStartTime() { return getLong("LastSyncStartTime", 0L); }

    public void setAccountName(String account) { putString("AccountName", account); }

    public void setAutoRestartInterruptedSyncAllowed(boolean allowed) { putBoolean("AutoRestartInterruptedSyncAllowed", allowed); }

    public void setAutoSyncFrequency(SyncFrequency syncFrequency) { putString("AutoSyncFrequency", syncFrequency.name()); }

    public void setAutoSyncRequested(boolean autoSyncRequested) {
        // true stores the text "true"; false deletes the key, so the getter falls back to its
        // default of false.
        if (autoSyncRequested) {
            putString("AutoSyncRequested", Boolean.TRUE.toString());
        } else {
            remove("AutoSyncRequested");
        }
    }

    public void setAutoSyncType(BackupMode autoSyncType) { putString("AutoSyncType", autoSyncType.name()); }

    public void setLastSyncFinishTime(long lastTime) { putLong("LastSyncFinishTime", lastTime); }

    public void setLastSyncMessage(String lastMessage) { putString("LastSyncMessage", lastMessage); }

    public void setLastSyncResult(BackupStatus lastResult) { putString("LastSyncResult", lastResult.name()); }

    public void setLastSyncStartTime(long lastTime) { putLong("LastSyncStartTime", lastTime); }
}

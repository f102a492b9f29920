/*
 * Stores app preferences and per-widget settings as key/value rows in the preference table,
 * through the KeyValueStore helpers. Each widget's settings live under a key of the form
 * AppWidget#<id>, holding a Bundle that ActivityStateSaver converts to JSON. parseWidgetId turns
 * such a key back into its id. getWidgetIds and getWidgetDataMap find every widget row with a LIKE
 * prefix match. Two test-lab flags are cached in memory after their first read. Their setters
 * update the cache and the table together, so a cached instance does not see changes made to those
 * keys by other means.
 */
package notes.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.text.TextUtils;

import app.util.ActivityStateSaver;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Dao class for preference table.
 */
public class PreferenceDao extends KeyValueStore {

    /**
     * null means the value has not been read from the table yet; the matching getter fills it on
     * its first call.
     */
    private Boolean firebaseTestLab = null;
    private Boolean firebaseTestLabChecked = null;

    public PreferenceDao(SQLiteOpenHelper dbHelper) {
        super(dbHelper);
    }

    @Override
    protected String getTableName() {
        return "preference";
    }

    /**
     * Attempt to extract the widget id from its key.
     *
     * @param key Key, example "AppWidget#NNN", where NNN is the id.
     * @return Valid id, or -1 if invalid.
     */
    private int parseWidgetId(String key) {
        int id = -1;
        // The id starts right after the 10-character prefix. "AppWidget#42" gives 42, while
        // "AppWidget#" alone or "AppWidget#x" gives -1.
        final int widgetIdPosition = "AppWidget#".length();
        if (key.length() > widgetIdPosition) {
            String numericId = key.substring(widgetIdPosition);
            try {
                id = Integer.valueOf(numericId);
            } catch (NumberFormatException e) {
                // Ignore, return -1 at the end.
            }
        }
        return id;
    }

    public void removeWidget(int id) {
        remove("AppWidget#" + id);
    }

    /**
     * Only true can be set; no method here clears the flag again.
     */
    public void setFirebaseTestLab() {
        firebaseTestLab = true;
        putBoolean("IsFirebaseTestLab", true);
    }

    public int[] getWidgetIds() {
        Cursor cursor = database.query(getTableName(),
                new String[]{"key"},
                "key LIKE ?",
                new String[]{"AppWidget#%"},
                null,
                null,
                null,
                null);
        int count = cursor.getCount();
        int[] ids = new int[count];
        // Every slot starts at -1, and a key whose suffix does not parse also yields -1, so
        // callers get -1 for invalid entries and must skip them.
        Arrays.fill(ids, -1);
        int i;
        if (cursor.moveToFirst()) {
            i = 0;
            do {
                final String key = cursor.getString(0);
                // The bound check stops writes past the end of the array if the cursor yields more
                // rows than getCount reported.
                if (i < count) {
                    ids[i++] = parseWidgetId(key);
                }
            } while (cursor.moveToNext());
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }
        return ids;
    }

    public Bundle getWidgetData(int id) {
        String data = getStringOrDefault("AppWidget#" + id, null);
        // The null default plus isEmpty means both a missing key and a stored empty string return
        // null, not an empty Bundle.
        if (!TextUtils.isEmpty(data)) {
            return ActivityStateSaver.jsonToBundle(data);
        } else {
            return null;
        }
    }

    public Map getWidgetDataMap() {
        Cursor cursor = database.query(getTableName(),
                new String[]{"key", "value"},
                "key LIKE ?",
                new String[]{"AppWidget#%"},
                null,
                null,
                null,
                null);
        // A raw map with Integer widget ids as keys and Bundle values, presized to the row count.
        Map map = new HashMap(cursor.getCount());
        if (cursor.moveToFirst()) {
            do {
                final String key = cursor.getString(0);
                final String jsonValue = cursor.getString(1);
                int id = parseWidgetId(key);
                Bundle value = ActivityStateSaver.jsonToBundle(jsonValue);
                // A row is dropped if its key does not parse or its JSON converts to null, so the
                // map can hold fewer entries than the matching rows.
                if (id != -1 && value != null) {
                    map.put(id, value);
                }
            } while (cursor.moveToNext());
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }
        return map;
    }

    /**
     * Returns three states: null when the key was never written, otherwise the stored boolean.
     * This lets callers tell "unset" apart from false.
     */
    public Boolean isTestDevice() {
        String key = "IsTestDevice";
        if (contains(key)) {
            return getBoolean(key, false);
        }
        return null;
    }

    public String getLastChosenBackupFileUri() {
        return getString("LastChosenBackupFileUri");
    }

    public String getLastChosenExportFileUri() {
        return getString("LastChosenExportFileUri");
    }

    public boolean isFirebaseTestLab() {
        // Read once per instance. Later calls use the cached value, which setFirebaseTestLab keeps
        // current.
        if (firebaseTestLab == null) {
            firebaseTestLab = getBoolean("IsFirebaseTestLab", false);
        }
        return firebaseTestLab;
    }

    public boolean isFirebaseTestLabChecked() {
        if (firebaseTestLabChecked == null) {
            firebaseTestLabChecked = getBoolean("IsFirebaseTestLabChecked", false);
        }
        return firebaseTestLabChecked;
    }

    public void setFirebaseTestLabChecked() {
        firebaseTestLabChecked = true;
        putBoolean("IsFirebaseTestLabChecked", true);
    }

    public void setTestDevice(boolean value) {
        putBoolean("IsTestDevice", value);
    }

    public void setLastChosenBackupFileUri(String filename) {
        putString("LastChosenBackupFileUri", filename);
    }

    public void setLastChosenExportFileUri(String filename) {
        putString("LastChosenExportFileUri", filename);
    }

    public void setWidgetData(int id, Bundle bundle) {
        String data = ActivityStateSaver.bundleToJson(bundle);
        // Writes under the same key that getWidgetData and removeWidget use, replacing any earlier
        // data for this id.
        putString("AppWidget#" + id, data);
    }
}

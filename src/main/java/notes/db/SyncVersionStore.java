/*
 * Keeps version numbers and the remote modification date for each account in the "sync" table, one
 * row per account and key. Keys are fixed names or, for notes, a prefix followed by "#" and a
 * YearQuarter. Version getters create a value on first read: getOrCreateVersion stores a newly
 * generated number when none is present, so later reads return that same number. Writes for one
 * account go through a single compiled INSERT OR REPLACE statement, while the clear methods and
 * the global setters act on a key across every account.
 */
package notes.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import app.about.YearQuarter;
import app.util.IdGenerator;
import app.util.Logger2;

import java.util.HashMap;
import java.util.Map;

public class SyncVersionStore extends DatabaseTable {

    private final String upsertSql;
    /**
     * Compiled once in the constructor and reused; each write clears the old bindings first.
     */
    private final SQLiteStatement upsertStatement;

    public SyncVersionStore(SQLiteOpenHelper databaseHelper) {
        super(databaseHelper);
        upsertSql = "INSERT OR REPLACE INTO sync(account, key, value) VALUES (?, ?, ?)";
        upsertStatement = database.compileStatement(upsertSql);
    }

    public void clearRemoteFoldersVersion() {
        // Deletes by key alone, so the entry goes for every account; the other clear methods work
        // the same way.
        deleteByKey("remote_folders_version");
    }

    public void clearRemoteModifiedDate() {
        deleteByKey("remote_modifiedDate");
    }

    public void clearRemoteNotesVersion(YearQuarter yearQuarter) {
        deleteByKey("remote_notes_version#" + yearQuarter);
    }

    public long getLocalFoldersVersion(String account) {
        return getOrCreateVersionType4(account, "local_folders_version");
    }

    public long getLocalNotesVersion(String account, YearQuarter yearQuarter) {
        return getOrCreateVersionType4(account, "local_notes_version#" + yearQuarter.toString());
    }

    public Map getLocalNotesVersions(String account) {
        return readNoteVersions(account, "local_notes_version#");
    }

    public long getLocalTagsVersion(String account) {
        return getOrCreateVersionType4(account, "local_tags_version");
    }

    /**
     * Local keys pass 4 to IdGenerator.generateIdWithDigits, and remote keys pass 3.
     */
    private long getOrCreateVersionType4(String accountName, String id) {
        return getOrCreateVersion(accountName, id, 4);
    }

    private long readLongValue(String account, String key, long defaultValue) {
        // No row, an empty value and text that is not a long all give defaultValue; readValue
        // returns "" when no row matches.
        String value = readValue(account, key);
        if (!TextUtils.isEmpty(value)) {
            try {
                return Long.parseLong(value);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    private YearQuarter parseNoteKey(String key) {
        // Only a key with exactly one "#" yields a YearQuarter, built from the text after it; any
        // other key returns null.
        String[] parts = key.split("#");
        if (parts.length == 2) {
            return new YearQuarter(parts[1]);
        }
        return null;
    }

    private Map readNoteVersions(String account, String keyPrefix) {
        // Reads every key of the account and filters by prefix in Java, so the prefix never
        // reaches the SQL.
        Cursor cursor = this.database.query("sync", new String[]{"key", "value"}, accountClause(account), null, null, null, null);
        Map versions = new HashMap(cursor.getCount());
        if (cursor.moveToFirst()) {
            do {
                String key = cursor.getString(0);
                String value = cursor.getString(1);
                if (key.startsWith(keyPrefix)) {
                    YearQuarter parsed = parseNoteKey(key);
                    if (parsed != null) {
                        try {
                            // A value that is null or not a long makes Long.valueOf throw
                            // NumberFormatException, and that row is skipped.
                            versions.put(parsed, Long.valueOf(value));
                        } catch (NumberFormatException e) {
                        }
                    }
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        Logger2.logDebug("getNotesVersions, " + account + ", " + keyPrefix + ", SIZE: " + versions.size());
        return versions;
    }

    @Override
    protected String getTableName() {
        return "sync";
    }

    public long getRemoteFoldersVersion(String account) {
        return getOrCreateVersionType3(account, "remote_folders_version");
    }

    public long getRemoteModifiedDate(String account) {
        return readLongValue(account, "remote_modifiedDate", 0L);
    }

    public long getRemoteNotesVersion(String account, YearQuarter yearQuarter) {
        return getOrCreateVersionType3(account, "remote_notes_version#" + yearQuarter);
    }

    public Map getRemoteNotesVersions(String account) {
        return readNoteVersions(account, "remote_notes_version#");
    }

    public long getRemoteTagsVersion(String account) {
        return getOrCreateVersionType3(account, "remote_tags_version");
    }

    public long getRemoteVersion(String account) {
        return getOrCreateVersionType3(account, "remote_version");
    }

    private long getOrCreateVersionType3(String accountName, String id) {
        return getOrCreateVersion(accountName, id, 3);
    }

    private long getOrCreateVersion(String accountName, String key, int type) {
        long version = readLongValue(accountName, key, 0L);
        // Zero covers a missing, empty or unparsable value as well as a stored zero; each of these
        // gets a newly generated version, which is written back.
        if (version == 0) {
            version = IdGenerator.generateIdWithDigits(type);
            putVersion(accountName, key, version);
        }
        return version;
    }

    private String accountAndKeyClause(String str, String str2) {
        // Values go into the SQL as literals escaped by sqlEscapeString, so a'b becomes 'a''b';
        // String.valueOf turns null into the text "null".
        return "account = " + DatabaseUtils.sqlEscapeString(String.valueOf(str)) + " AND key = " + DatabaseUtils.sqlEscapeString(String.valueOf(str2));
    }

    private String accountClause(String str) {
        return "account = " + DatabaseUtils.sqlEscapeString(String.valueOf(str));
    }

    private String keyClause(String str) {
        return "key = " + DatabaseUtils.sqlEscapeString(String.valueOf(str));
    }

    private void storeValue(String accountName, String key, String value) {
        // A null or empty value deletes the row instead of being stored, so later reads fall back
        // to their defaults.
        if ((value == null) || value.isEmpty()) {
            deleteByAccountAndKey(accountName, key);

        } else {
            // clearBindings drops the values of the previous call before all three positions are
            // bound again.
            upsertStatement.clearBindings();
            upsertStatement.bindString(1, accountName);
            upsertStatement.bindString(2, key);
            upsertStatement.bindString(3, value);
            // An existing row for the same account and key is replaced because of the table's
            // composite primary key.
            upsertStatement.executeInsert();
        }
    }

    private void storeLongValue(String accountName, String key, long value) {
        storeValue(accountName, key, String.valueOf(value));
    }

    // Updates the key for every account; rows that don't exist yet are not created.
    private void putSingleLong(String key, long value) {
        updateLongByKey(key, value);
    }

    private void putVersion(String accountName, String key, long version) {
        storeLongValue(accountName, key, version);
    }

    private void updateValueByKey(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("value", value);
        // No bound arguments are passed, because keyClause already writes the key into the SQL.
        database.update("sync", values, keyClause(key), null);
    }

    private void updateLongByKey(String key, long value) {
        updateValueByKey(key, String.valueOf(value));
    }

    private void deleteByKey(String str) {
        database.delete("sync", keyClause(str), null);
    }

    private void deleteByAccountAndKey(String account, String key) {
        database.delete("sync", accountAndKeyClause(account, key), null);
    }

    private String readValue(String account, String key) {
        Cursor cursor = database.query("sync", new String[]{"value"}, accountAndKeyClause(account, key), null, null, null, null, "1");
        // A missing row reads as "", which readLongValue treats as absent.
        String value = cursor.moveToFirst() ? cursor.getString(0) : "";
        cursor.close();
        return value;
    }

    public void setRemoteFoldersVersion(String accountName, long version) {
        putVersion(accountName, "remote_folders_version", version);
    }

    public void setRemoteModifiedDate(String accountName, long remoteModifiedDate) {
        // A zero is still stored, since "0" is not empty; getRemoteModifiedDate reads it back as
        // 0, the same as for a missing row.
        storeLongValue(accountName, "remote_modifiedDate", remoteModifiedDate);
    }

    public void setRemoteNotesVersion(String accountName, YearQuarter yearQuarter, long version) {
        putVersion(accountName, "remote_notes_version#" + yearQuarter, version);
    }

    public void setRemoteTagsVersion(String accountName, long version) {
        putVersion(accountName, "remote_tags_version", version);
    }

    public void setRemoteVersion(String accountName, long version) {
        putVersion(accountName, "remote_version", version);
    }

    public void setLocalFoldersVersion(String accountName, long version) {
        putVersion(accountName, "local_folders_version", version);
    }

    public void setLocalNotesVersion(String accountName, YearQuarter yearQuarter, long version) {
        putVersion(accountName, "local_notes_version#" + yearQuarter.toString(), version);
    }

    public void setLocalTagsVersion(String accountName, long version) {
        putVersion(accountName, "local_tags_version", version);
    }

    public void setGlobalLocalFoldersVersion(long l) {
        // Unlike setLocalFoldersVersion, which writes one account's row, this changes the key for
        // every account.
        putSingleLong("local_folders_version", l);
    }

    public void setGlobalLocalNotesVersion(YearQuarter yearQuarter, long version) {
        putSingleLong("local_notes_version#" + yearQuarter.toString(), version);
    }

    public void setGlobalLocalTagsVersion(long version) {
        putSingleLong("local_tags_version", version);
    }

}

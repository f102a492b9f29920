package notes.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

/**
 * Provides methods for reading and writing key-value pairs.
 */
public abstract class KeyValueStore extends DatabaseTable
{
    /**
     * Built during field initialization, after the DatabaseTable constructor but before any
     * subclass field is set, so getTableName() must return a constant. INSERT OR REPLACE
     * overwrites the row of an existing key instead of failing.
     */
    private final String insertSql =
            "INSERT OR REPLACE INTO " + getTableName() + "(key, value) VALUES (?, ?)" ;

    private final SQLiteStatement insertStatement ;

    public KeyValueStore(SQLiteOpenHelper openHelper)
    {
        super(openHelper) ;
        // Compiled once and reused by every putString call. The database field is already set here
        // because super(openHelper) has run.
        insertStatement = database.compileStatement(insertSql) ;
    }

    private String[] keyArgs(String key)
    {
        return new String[] { key } ;
    }

    private String keyClause()
    {
        return "key = ?" ;
    }

    /** Writes a long value. */
    public void putLong(String key, long value)
    {
        // Stored as decimal text, so 42 becomes "42", which getLong parses back.
        putString(key, String.valueOf(value)) ;
    }

    /**
     * Checks whether the specified key has a non-empty value.
     *
     * @param key  The field name.
     * @return  Returns {@code true} when existing, {@code false} otherwise.
     */
    public boolean contains(String key)
    {
        // An empty stored value counts as absent. putString never writes one.
        return !TextUtils.isEmpty(getString(key)) ;
    }

    /**
     * Removes the specified field.
     *
     * @param key  The field name.
     */
    public void remove(String key)
    {
        database.delete(getTableName(), keyClause(), keyArgs(key)) ;
    }

    /**
     * Returns the value of the specified field.
     *
     * @param key  The field name.
     * @return  Returns the field value, or an empty string when not found.
     */
    public String getString(String key)
    {
        // The key is the primary key, so at most one row can match; the limit of 1 agrees with
        // that.
        Cursor cursor = database.query(
                getTableName(),
                new String[] { "value" },
                keyClause(), keyArgs(key), null, null, null, "1") ;

        // A missing key yields an empty string, not null. A row whose value column is NULL still
        // yields null from the cursor.
        String value = "" ;
        if (cursor.moveToFirst())
        {
            value = cursor.getString(0) ;
        }

        cursor.close() ;

        return value ;
    }

    /**
     * Returns the value of the specified field.
     *
     * @param key  The field name.
     * @param defaultValue  The default value.
     * @return  Returns the field value.
     */
    public boolean getBoolean(String key, boolean defaultValue)
    {
        String value = getString(key) ;

        if (TextUtils.isEmpty(value)) return defaultValue ;

        // Any non-empty value other than "true", in any letter case, returns false rather than the
        // default. For example, "yes" gives false.
        return value.equalsIgnoreCase(Boolean.TRUE.toString()) ;
    }

    /** Returns the value of the specified field. */
    public long getLong(String key, long defaultValue)
    {
        String value = getString(key) ;
        if (!TextUtils.isEmpty(value))
        {
            try
            {
                // A value that does not parse, such as "12a" or a number outside the long range,
                // falls back to the default.
                return Long.parseLong(value) ;
            }
            catch (NumberFormatException ignored) {}
        }

        return defaultValue ;
    }

    /**
     * Returns the value of the specified field.
     *
     * @param key  The field name.
     * @param defaultValue  The default value.
     * @return  Returns the field value.
     */
    public String getStringOrDefault(String key, String defaultValue)
    {
        String value = getString(key) ;

        if (!TextUtils.isEmpty(value)) return value ;

        return defaultValue ;
    }

    /**
     * Sets the value of the specified field. An empty value removes the field.
     *
     * @param key  The field name.
     * @param value  The field value.
     */
    public void putString(String key, String value)
    {
        // Null or empty removes the row, so stored values are never empty and contains() agrees
        // with getString().
        if (value == null || value.isEmpty())
        {
            remove(key) ;
        }
        else
        {
            // Both parameters are rebound on every call, so nothing from an earlier write carries
            // over.
            insertStatement.clearBindings() ;
            insertStatement.bindString(1, key) ;
            insertStatement.bindString(2, value) ;
            insertStatement.executeInsert() ;
        }
    }

    /**
     * Sets the value of the specified field.
     *
     * @param key  The field name.
     * @param value  The field value.
     */
    public void putBoolean(String key, boolean value)
    {
        // Stored as "true" or "false", which getBoolean reads back without regard to case.
        putString(key, String.valueOf(value)) ;
    }
}

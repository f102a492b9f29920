/*
 * Lets schema classes create a named table of text keys and text values, keyed on the key column.
 */
package notes.db;

import android.database.sqlite.SQLiteDatabase;

public abstract class KeyValueSchema
{
    /**
     Create a key-value table.
     */
    protected static void createKeyValueTable(SQLiteDatabase database,
            String tableName)
    {
        StringBuilder builder = new StringBuilder() ;
        builder.append("CREATE TABLE ").append(tableName).append(" (") ;
        builder.append("key TEXT PRIMARY KEY, value TEXT");

        builder.append(");") ;

        database.execSQL(builder.toString()) ;
    }
}

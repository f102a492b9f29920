/*
 * Creates the deletedFolder table, with an integer primary key id and a time column that defaults
 * to zero, and logs that it was created. The upgrade hook leaves this table unchanged for every
 * version pair.
 */
package notes.db;

import android.database.sqlite.SQLiteDatabase;
import app.util.Logger2;

public abstract class DeletedFolderSchema extends DeletedRecordSchema
{
    private static void createDeletedFolderTable(SQLiteDatabase database)
    {
        StringBuilder builder = new StringBuilder() ;
        builder.append("CREATE TABLE deletedFolder").append(" (") ;

        builder.append("_id INTEGER PRIMARY KEY, ") ;

        builder.append("_time INTEGER DEFAULT 0") ;

        builder.append(");") ;

        database.execSQL(builder.toString()) ;
    }

    public static void createTable(SQLiteDatabase database)
    {
        createDeletedFolderTable(database) ;

        Logger2.logInfo(String.format("Table \"%s\" created.", "deletedFolder")) ;
    }

    public static void onUpgradeTable(SQLiteDatabase database,
            int oldVersion, int newVersion)
    {
    }
}

/*
 * Builds the deletedTag table with an integer primary key id and a time column that defaults to
 * zero, then logs the table name. The upgrade hook called by DatabaseOpenHelper does nothing for
 * any version pair, so the table keeps the layout it was created with.
 */
package notes.db;

import android.database.sqlite.SQLiteDatabase;
import app.util.Logger2;

/**
 Creates the "deletedTag" table.
 */
public abstract class DeletedTagSchema extends DeletedRecordSchema
{
    private static void createDeletedTagTable(SQLiteDatabase database)
    {
        StringBuilder builder = new StringBuilder() ;
        builder.append("CREATE TABLE deletedTag").append(" (") ;

        builder.append("_id INTEGER PRIMARY KEY, ") ;

        builder.append("_time INTEGER DEFAULT 0") ;

        builder.append(");") ;

        database.execSQL(builder.toString()) ;
    }

    public static void createTable(SQLiteDatabase database)
    {
        createDeletedTagTable(database) ;

        Logger2.logInfo(String.format("Table \"%s\" created.", "deletedTag")) ;
    }

    public static void onUpgradeTable(SQLiteDatabase database,
            int oldVersion, int newVersion)
    {
    }
}

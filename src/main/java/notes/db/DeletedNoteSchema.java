/*
 * Creates the deletedNote table, which holds id, time, creation time and a quarter label, and logs
 * its name. The upgrade hook does nothing for any version pair.
 */
package notes.db;

import android.database.sqlite.SQLiteDatabase;
import app.util.Logger2;

public abstract class DeletedNoteSchema extends DeletedRecordSchema
{
    private static void createDeletedNoteTable(SQLiteDatabase database)
    {
        StringBuilder builder = new StringBuilder() ;
        builder.append("CREATE TABLE deletedNote").append(" (") ;

        builder.append("_id INTEGER PRIMARY KEY, ") ;

        builder.append("_time INTEGER DEFAULT 0, ") ;

        builder.append("_created INTEGER, ") ;

        // This is the quarter string under which DeletedNoteTable files each deleted note. Its
        // lookups filter and group on this column.
        builder.append("_filePartOfYear TEXT") ;

        builder.append(");") ;

        database.execSQL(builder.toString()) ;
    }

    public static void createTable(SQLiteDatabase database)
    {
        createDeletedNoteTable(database) ;

        Logger2.logInfo(String.format("Table \"%s\" created.", "deletedNote")) ;
    }

    public static void onUpgradeTable(SQLiteDatabase database,
            int oldVersion, int newVersion)
    {
    }
}

/*
 * Opens the notes SQLite database and turns on foreign key enforcement for every connection.
 * Schema work goes to one static create routine and one static upgrade routine per table. On a
 * fresh database, onCreate builds thirteen tables in a fixed order and sets a flag that callers
 * read through isCreated. On an existing database with an older version, onUpgrade passes the same
 * old and new version pair to each table's upgrade routine, in the same order.
 */
package notes.db;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import app.util.Logger2;

/**
  Manages the creation and upgrading of the SQLite database. Creates all
  tables on startup and upgrades them if necessary.

  @see     NoteTable#create
  @see     NoteTable#upgrade
  @see     TagSchema#createTagSchema
  @see     TagSchema#upgradeTagSchema
  @see     DeletedTagSchema#createTable
  @see     DeletedTagSchema#onUpgradeTable
  @see     NoteTagTable#create
  @see     NoteTagTable#upgrade
  @see     ReminderTable#create
  @see     ReminderTable#upgrade
  @see     SyncSchema#createSyncTable
  @see     SyncSchema#upgradeSyncTable
  @see     SyncInfoSchema#createSyncInfoTable
  @see     SyncInfoSchema#upgradeSyncInfoTable
  @see     PreferenceTable#create
  @see     PreferenceTable#upgrade
 */
public class DatabaseOpenHelper extends SQLiteOpenHelper
{
    /**
     * Only onCreate sets this. It stays false for a database that already existed or was upgraded,
     * and also until the database is first opened, because the platform calls onCreate lazily.
     */
    private boolean created = false ;

    public DatabaseOpenHelper(Context context, String name,
                               int version, DatabaseErrorHandler errorHandler)
    {
        // With a null cursor factory, queries return the default cursor type. The platform calls
        // the error handler when it finds that the database file is corrupt.
        super(context, name, null, version, errorHandler) ;
    }

    /** Indicates whether the database was created. */
    public boolean isCreated()
    {
        return created ;
    }

    @Override
    public void onConfigure(SQLiteDatabase db)
    {
        super.onConfigure(db) ;

        // SQLite leaves foreign keys off by default. The platform runs this on each connection
        // before onCreate or onUpgrade, so the setting applies to those calls as well.
        db.setForeignKeyConstraintsEnabled(true) ;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        Logger2.logInfo("Creating database.") ;

        // SQLiteOpenHelper runs onCreate inside a transaction, so an exception from any of these
        // routines rolls back the tables already created in this call. onUpgrade calls the upgrade
        // routines in the same order.
        NoteTable.create(db) ;
        DeletedNoteSchema.createTable(db) ;
        FolderSchema.createFolderSchema(db) ;
        DeletedFolderSchema.createTable(db) ;
        NoteFolderSchema.createNoteFolderSchema(db) ;
        TagSchema.createTagSchema(db) ;
        DeletedTagSchema.createTable(db) ;
        NoteTagTable.create(db) ;
        ReminderTable.create(db) ;
        SyncSchema.createSyncTable(db) ;
        SyncInfoSchema.createSyncInfoTable(db) ;
        SecurityTable.create(db) ;
        PreferenceTable.create(db) ;

        // This line is reached only when every create routine finished, because an exception from
        // any of them leaves the method first.
        created = true ;
    }

    @Override
    public void onUpgrade(SQLiteDatabase database,
            int oldVersion, int newVersion)
    {
        Logger2.logInfo(String.format("Upgrading database from version %d to version %d.",
                oldVersion, newVersion)) ;

        // Each routine gets the full version range and must pick the steps that apply to it. The
        // deleted-record schemas have empty upgrade bodies, so their tables keep the layout from
        // creation.
        NoteTable.upgrade(database, oldVersion, newVersion) ;
        DeletedNoteSchema.onUpgradeTable(database, oldVersion, newVersion) ;
        FolderSchema.upgradeFolderSchema(database, oldVersion, newVersion) ;
        DeletedFolderSchema.onUpgradeTable(database, oldVersion, newVersion) ;
        NoteFolderSchema.upgradeNoteFolderSchema(database, oldVersion, newVersion) ;
        TagSchema.upgradeTagSchema(database, oldVersion, newVersion) ;
        DeletedTagSchema.onUpgradeTable(database, oldVersion, newVersion) ;
        NoteTagTable.upgrade(database, oldVersion, newVersion) ;
        ReminderTable.upgrade(database, oldVersion, newVersion) ;
        SyncSchema.upgradeSyncTable(database, oldVersion, newVersion) ;
        SyncInfoSchema.upgradeSyncInfoTable(database, oldVersion, newVersion) ;
        SecurityTable.upgrade(database, oldVersion, newVersion) ;
        PreferenceTable.upgrade(database, oldVersion, newVersion) ;
    }
}

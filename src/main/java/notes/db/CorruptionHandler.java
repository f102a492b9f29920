/*
 * Handles SQLite corruption reports for the notes database. It closes the damaged database, asks
 * DatabaseFiles for a backup file, deletes the damaged file and then checks the backup. If the
 * backup passes the check it is restored. Otherwise the notes database is opened again and a
 * warning note is inserted; the note gives the backup's path and any exception the check caught.
 * The corrupted and error fields are shared between checkDatabaseIntegrity and onCorruption, so
 * the check must run before the message is built.
 */
package notes.db;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import app.notes.Note;
import app.util.CursorValueReader;
import app.util.IdGenerator;
import app.util.Logger2;

import java.io.File;

public class CorruptionHandler implements DatabaseErrorHandler {
    private final Context context;
    /**
     * Set by the check itself, by its inner error handler or by any failure, and returned as the
     * check's result.
     */
    private boolean corrupted;
    /**
     * The last exception caught during a check; its stack trace is added to the warning note.
     */
    private Exception error;

    CorruptionHandler(Context context) {
        this.context = context;
    }

    private void deleteDatabaseFile(String fileName) {
        // In-memory and blank paths have no file behind them, so nothing is deleted for them.
        if (!fileName.equalsIgnoreCase(":memory:") && fileName.trim().length() != 0) {
            DatabaseFiles.deleteDatabase(fileName);
        }
    }

    private boolean checkDatabaseIntegrity(String str) {
        SQLiteDatabase database;
        SQLiteOpenHelper helper = null;
        // Both fields are reset so that each check reports only its own outcome.
        this.corrupted = false;
        this.error = null;
        try {
            // Opens the given file at version 3 with a handler that only raises the flag, so a
            // damaged backup does not call onCorruption again.
            helper = new DatabaseOpenHelper(this.context, str, 3, new DatabaseErrorHandler() {
                @Override
                public void onCorruption(SQLiteDatabase dbObj) {
                    CorruptionHandler.this.corrupted = true;
                }
            });
            database = helper.getWritableDatabase();
            if (!database.isDatabaseIntegrityOk()) {
                this.corrupted = true;
            } else {
                // Reading every _id of the note table makes SQLite read those rows; an error here
                // reaches the catch and marks the backup corrupted.
                Cursor query = database.query("note", new String[]{"_id"}, null, null, null, null, null, null);
                try {
                    if (query.moveToFirst()) {
                        do {
                            CursorValueReader.getLong(query, "_id");
                        } while (query.moveToNext());
                    }
                } finally {
                    query.close();
                }
            }
        } catch (Exception e) {
            this.corrupted = true;
            this.error = e;
        } finally {
            if (helper != null) {
                try {
                    helper.close();
                } catch (Exception e) {
                    // A failure while closing also counts as corruption.
                    this.corrupted = true;
                }
            }
        }
        return this.corrupted;
    }

    @Override
    public void onCorruption(SQLiteDatabase database) {
        Logger2.logError("Corruption reported by sqlite on database: " + database.getPath());
        // Errors while closing are swallowed so that recovery goes on.
        if (database.isOpen()) {
            try {
                database.close();
            } catch (SQLiteException e) {
            }
        }
        File backupFile = DatabaseFiles.backupDatabase(this.context);
        // When no backup file comes back, nothing else happens and the damaged file stays in
        // place.
        if (backupFile != null) {
            deleteDatabaseFile(database.getPath());
            // checkDatabaseIntegrity returns true for a damaged backup, so the restore runs only
            // when the backup passed.
            if (!checkDatabaseIntegrity(backupFile.getPath())) {
                DatabaseFiles.restoreDatabase(this.context, backupFile);
            } else {
                // The copy is damaged as well: write a note describing the problem into a new database.
                String message = this.context.getString(R.string.message_notes_database_corrupted_1) + "\n\n";
                message = message + this.context.getString(R.string.message_notes_database_corrupted_2) + "\n\n"
                        + "• " + this.context.getString(R.string.message_notes_database_corrupted_3) + "\n\n"
                        + "• " + this.context.getString(R.string.message_notes_database_corrupted_4) + "\n\n"
                        + "• " + this.context.getString(R.string.message_notes_database_corrupted_5) + "\n\n"
                        + this.context.getString(R.string.message_notes_database_corrupted_6) + "\n\"" + backupFile.getPath() + "\"\n\n"
                        + "• " + this.context.getString(R.string.message_notes_database_corrupted_7) + "\n\n"
                        + "• " + this.context.getString(R.string.message_notes_database_corrupted_8,
                            this.context.getResources().getString(R.string.prefTitle_settings_account_name),
                            this.context.getResources().getString(R.string.placeholder_device_name),
                            this.context.getResources().getString(R.string.prefTitle_about_version_name)) + "\n\n";
                // error is non-null only when the check threw, not when the integrity check merely
                // reported a failure.
                if (this.error != null) {
                    message = ((message + "\n* * * * *\n\n\n") + this.context.getString(R.string.message_notes_database_corrupted_9) + "\n\n") + this.error.getClass().getName() + ": " + this.error.getMessage() + "\n";
                    for (StackTraceElement stackTraceElement : this.error.getStackTrace()) {
                        message = message + stackTraceElement.toString() + "\n";
                    }
                }
                Note note = new Note();
                note.setDateCreated(System.currentTimeMillis());
                note.setDateUpdated(note.getDateCreated().getTimeInMillis());
                note.setTitle(this.context.getString(R.string.warning_database_corrupted));
                note.setContent(message + "\r\r\r");
                // false selects the default error handler, so corruption in this database does not
                // call back into this class.
                NoteDataStore store = new NotesDatabase(this.context, false);
                store.setFolderPosition(note.getSqlDate(), IdGenerator.generateId());
                store.insertNoteRow(note);
                store.close();
            }
        }
    }
}

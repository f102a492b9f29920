/*
 * Opens the note data store on a version-1 database file named backup.db inside the given
 * directory, using Android's default database error handler.
 */
package app.backup;

import notes.db.DatabaseOpenHelper;
import notes.db.NoteDataStore;

import app.io.PathUtils;

import android.content.Context;
import android.database.DefaultDatabaseErrorHandler;

public class BackupDatabase extends NoteDataStore {

  public BackupDatabase(Context context, String path) {
    super(new DatabaseOpenHelper(
      context, PathUtils.join(path, "backup.db"), 1,
      new DefaultDatabaseErrorHandler()));
  }
}

/*
 * Gives other applications one way to write: insert turns the supplied ContentValues into a Note,
 * stores it through the notes repository and then tells the reminder scheduler that notes changed.
 * Each insert opens its own repository and closes it before returning, so no database state is
 * kept between calls. Query, update, delete and getType return null or zero.
 */
package net.dalbetro.android.mynotes.provider;

import notes.db.NotesDatabase;
import notes.db.NotesRepository;

import app.notes.Note;

import app.schedule.ReminderScheduler;

import app.util.IdGenerator;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.Calendar;

/*
 * A content provider for data access from other applications.
 *
 * It doesn't contain any tables actually. Insert operation adds a note using
 * the regular notes repository by wrapping note data into a Note object.
 */
public class NoteProvider extends ContentProvider {
    /**
     * No setup happens here; returning true reports the provider as loaded, and the database is
     * opened inside insert instead.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        NotesRepository repository = new NotesDatabase(getContext());

        try {
            // A caller-supplied id that belongs to a trashed note ends the insert early: nothing
            // is written, the scheduler is not notified and null is returned.
            Long noteId = values.getAsLong("id");
            if (noteId != null && repository.isNoteInTrash(noteId)) {
                return null;
            }

            Long dateCreated = values.getAsLong("dateCreated");
            Long dateUpdated = values.getAsLong("dateUpdated");
            Long folderId = values.getAsLong("folderId");
            String title = values.getAsString("title");
            String content = values.getAsString("content");

            Note note = new Note();
            if (noteId != null) {
                note.setId(noteId);
            }
            if (dateCreated != null) {
                // A supplied dateCreated fills both the date and dateCreated fields. When it is
                // absent, only dateCreated is set, to the current time in epoch milliseconds. Each
                // missing date reads the clock separately.
                note.setDate(dateCreated);
                note.setDateCreated(dateCreated);
            } else {
                note.setDateCreated(Calendar.getInstance().getTimeInMillis());
            }
            if (dateUpdated != null) {
                note.setDateUpdated(dateUpdated);
            } else {
                note.setDateUpdated(Calendar.getInstance().getTimeInMillis());
            }

            if (title != null) {
                note.setTitle(title);
            }
            if (content != null) {
                note.setContent(content);
            }
            if (folderId != null) {
                note.setFolder(repository.getFolderById(folderId));
            }

            repository.insertNoteRow(note);

            repository.setFolderPosition(note.getSqlDate(), IdGenerator.generateId());
        } finally {
            // Closing in finally releases the repository even when a lookup or write throws; the
            // exception then propagates and onNotesChanged is skipped.
            repository.close();
        }

        ReminderScheduler.onNotesChanged();

        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}

/*
 * Runs in the background to fetch the tag cursor from the repository chosen for the activity's
 * launch type. It wraps that cursor in a SortedTagCursor, loads it and keeps it for getLastResult.
 * It returns the raw cursor, which is the same object the sorted wrapper reads.
 */
package app.tags;

import app.core.AppManager;
import app.core.LaunchType;
import app.notes.TagCursor;
import app.util.CursorLoaderBase;

import notes.db.NotesRepository;

import android.app.Activity;
import android.database.Cursor;

public class TagCursorLoader extends CursorLoaderBase {
    private final NotesRepository repository;
    private SortedTagCursor lastResult;

    public TagCursorLoader(Activity context) {
        // Only the application context is passed up, so the loader holds no reference to the
        // activity itself.
        super(context.getApplicationContext());
        repository = AppManager.getInstance().getSettingsFor(LaunchType.getLaunchType(context));
    }

    public SortedTagCursor getLastResult() {
        return lastResult;
    }

    @Override
    public Cursor loadInBackground() {
        TagCursor cursor = repository.getNoteSettings();
        SortedTagCursor sortedCursor = new SortedTagCursor(cursor);
        sortedCursor.load();
        // Set on the background thread; callers read it back through getLastResult.
        lastResult = sortedCursor;
        return cursor;
    }
}

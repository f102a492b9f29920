/*
 * Loads note statistics from the repository chosen by the activity's launch type. In the same load
 * it builds and refreshes a list adapter over the returned cursor. The adapter comes from an
 * injected factory and is kept in a field, so whoever receives the finished load can fetch it with
 * getCurrentAdapter once loadInBackground has run.
 */
package app.calendar.events;

import app.core.AppManager;
import app.core.LaunchType;
import app.notes.NoteCursor;
import app.util.CursorLoaderBase;

import android.app.Activity;
import android.content.Context;

import notes.db.NotesRepository;

// Loads the note cursor and builds a list adapter over it on every load
public class EventCursorLoader extends CursorLoaderBase
{
    private final LaunchType preferences;
    private final EventCursorLoader.AdapterFactory factory;
    private final NotesRepository dataSource;
    private SortedNoteList currentAdapter;

    public interface AdapterFactory {
        SortedNoteList create(Context appContext, LaunchType preferences, NoteCursor cursor);
    }

    public EventCursorLoader(Activity context, EventCursorLoader.AdapterFactory adapterFactory) {
        super(context.getApplicationContext());
        this.preferences = LaunchType.getLaunchType(context);
        this.factory = adapterFactory;
        // The repository is looked up once per loader and is keyed by the launch type read two
        // lines up, so that assignment must come first.
        this.dataSource = AppManager.getInstance().getSettingsFor(preferences);
    }

    public SortedNoteList getCurrentAdapter() {
        return this.currentAdapter;
    }

    @Override
    public NoteCursor loadInBackground() {
        NoteCursor noteCursor = dataSource.getNoteStats();
        // The adapter is refreshed before it is stored, so a caller reading getCurrentAdapter
        // after the load gets one already refreshed against this cursor.
        SortedNoteList adapter = factory.create(getContext(), preferences, noteCursor);
        adapter.refresh();
        this.currentAdapter = adapter;
        return noteCursor;
    }
}

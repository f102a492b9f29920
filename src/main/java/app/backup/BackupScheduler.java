package app.backup;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.about.BroadcastSender;
import notes.db.NotesRepository;

import net.dalbetro.android.mynotes.appwidget.ViewNoteAppWidgetProvider;

/**
 * Registry of the note widgets: which note each ViewNoteAppWidgetProvider instance shows. The
 * choice is stored per widget id in the repository (preference key "AppWidget#<id>", a bundle
 * with "NoteId").
 */
public abstract class BackupScheduler {
    private static final String KEY_NOTE_ID = "NoteId";

    private static NotesRepository repository;

    public static void init(NotesRepository repo) {
        repository = repo;
    }

    /** Stores the note the widget shows and asks the widget to redraw. */
    public static void setWidgetNote(Context context, int appWidgetId, long noteId) {
        Bundle data = repository.getWidgetSettings(appWidgetId);
        if (data == null) {
            data = new Bundle();
        }
        data.putLong(KEY_NOTE_ID, noteId);
        repository.setWidgetSettingsState(appWidgetId, data);
        BroadcastSender.sendWidgetUpdate(context, new long[] { noteId });
    }

    /** The note the widget shows, or -1 when none was chosen. */
    public static long getWidgetNoteId(int appWidgetId) {
        Bundle data = repository.getWidgetSettings(appWidgetId);
        return data != null ? data.getLong(KEY_NOTE_ID, -1) : -1;
    }

    /** The ids of the widgets that show one of the notes. */
    public static int[] getWidgetIdsForNotes(long[] noteIds) {
        Set<Long> wanted = new HashSet<>();
        for (long noteId : noteIds) {
            wanted.add(noteId);
        }
        List<Integer> ids = new ArrayList<>();
        Map<?, ?> all = repository.getAllSettings();
        for (Map.Entry<?, ?> entry : all.entrySet()) {
            Bundle data = (Bundle) entry.getValue();
            if (data != null && wanted.contains(data.getLong(KEY_NOTE_ID, -1))) {
                ids.add((Integer) entry.getKey());
            }
        }
        int[] result = new int[ids.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ids.get(i);
        }
        return result;
    }

    /** The ids of every note widget on the home screens. */
    public static int[] getAllWidgetIds(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (manager == null) {
            return new int[0];
        }
        return manager.getAppWidgetIds(new ComponentName(context, ViewNoteAppWidgetProvider.class));
    }
}

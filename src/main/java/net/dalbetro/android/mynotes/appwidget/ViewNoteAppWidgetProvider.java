package net.dalbetro.android.mynotes.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import app.about.AppPreferences;
import app.backup.BackupScheduler;
import app.core.AccentColor;
import app.core.AppManager;
import app.notes.Note;
import app.util.PendingIntentFlags;
import notes.db.NotesRepository;

import net.dalbetro.android.mynotes.R;
import net.dalbetro.android.mynotes.controller.MainActivity;
import net.dalbetro.android.mynotes.controller.note.ViewNoteActivity;

/**
 * The note widget: it shows the note chosen for it (BackupScheduler keeps the choice per widget
 * id). A tap opens that note; a widget without a note, or whose note is gone or in the trash,
 * opens the note list to choose one. BroadcastSender.sendWidgetUpdate sends the standard update
 * action with the ids of the widgets to redraw.
 */
public class ViewNoteAppWidgetProvider extends AppWidgetProvider {
    private static final String ACTION_WIDGET_VIEW_NOTE = "net.dalbetro.android.mynotes.WIDGET_VIEW_NOTE";
    private static final String ACTION_WIDGET_SELECT_NOTE = "net.dalbetro.android.mynotes.WIDGET_SELECT_NOTE";
    private static final String ACTION_NEW_WIDGET_SELECT_NOTE = "net.dalbetro.android.mynotes.NEW_WIDGET_SELECT_NOTE";

    private static NotesRepository repository;

    public static void init(NotesRepository repo) {
        repository = repo;
    }

    /** A widget update can arrive before any screen has started the app. */
    private static void ensureInitialized(Context context) {
        AppManager app = AppManager.getInstance();
        if (!app.isInitialized()) {
            app.initialize(context.getApplicationContext());
        }
    }

    private static RemoteViews buildViews(Context context, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_view_note);
        long noteId = BackupScheduler.getWidgetNoteId(appWidgetId);
        Note note = noteId != -1 ? repository.getNoteDetail(noteId) : null;

        Intent intent;
        if (note != null && !note.isTrashed()) {
            String title = note.getTitle();
            views.setViewVisibility(R.id.widget_note_title, TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
            views.setTextViewText(R.id.widget_note_title, title);
            views.setTextViewText(R.id.widget_note_text, note.getContent());

            intent = new Intent(context, ViewNoteActivity.class);
            intent.setAction(ACTION_WIDGET_VIEW_NOTE);
            intent.putExtra("NoteId", noteId);
            intent.putExtra("NoteIds", new long[] { noteId });
        } else {
            views.setViewVisibility(R.id.widget_note_title, View.VISIBLE);
            views.setTextViewText(R.id.widget_note_title, context.getString(R.string.widget_choose_note));
            views.setTextViewText(R.id.widget_note_text, "");

            intent = new Intent(context, MainActivity.class);
            intent.setAction(noteId == -1 ? ACTION_NEW_WIDGET_SELECT_NOTE : ACTION_WIDGET_SELECT_NOTE);
            intent.putExtra("AppWidgetId", appWidgetId);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The widget id as request code keeps one PendingIntent per widget.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntentFlags.UPDATE);
        views.setOnClickPendingIntent(R.id.widget_note_root, pendingIntent);
        // Every update sets the background: a home screen reapplies it onto the view it already shows,
        // so Default has to put back the layout's own white (surface_white) over an earlier colour.
        AccentColor background = AppPreferences.getAppWidgetsBackgroundColor();
        views.setInt(R.id.widget_note_root, "setBackgroundColor", background == AccentColor.Default
                ? context.getResources().getColor(R.color.surface_white) : background.getSecondaryColor(context));
        return views;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        ensureInitialized(context);
        for (int appWidgetId : appWidgetIds) {
            appWidgetManager.updateAppWidget(appWidgetId, buildViews(context, appWidgetId));
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        ensureInitialized(context);
        for (int appWidgetId : appWidgetIds) {
            // setPageSize removes the widget's stored settings ("AppWidget#<id>").
            repository.setPageSize(appWidgetId);
        }
    }
}

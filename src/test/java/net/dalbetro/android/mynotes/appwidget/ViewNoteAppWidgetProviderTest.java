/*
 * Drives the note widget under Robolectric. Notes go into the repository, a widget is created
 * through the shadow AppWidgetManager, and the tests read the widget's rendered text views back.
 * The first test follows the whole choose flow: a widget tap starts MainActivity with the widget
 * id, a row tap records the choice in BackupScheduler and redraws the widget, then an edit and a
 * second tap are checked. The second test records the choice directly, trashes the note, then
 * sends the deleted broadcast. setUp must run first, because both tests share the repository it
 * fetches and the drawer views it sets.
 */
package net.dalbetro.android.mynotes.appwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import app.about.AppPreferences;
import app.backup.BackupScheduler;
import app.core.AppManager;
import app.core.LaunchType;
import app.core.NavigationItem;
import app.notes.Note;
import app.tasks.NoteUpdater;
import tasks.TrashNotesTask;
import notes.db.NotesRepository;

import net.dalbetro.android.mynotes.R;
import net.dalbetro.android.mynotes.controller.MainActivity;
import net.dalbetro.android.mynotes.controller.note.ViewNoteActivity;

/** The note widget: a note chosen for it in the note list, shown and kept up to date. */
@RunWith(RobolectricTestRunner.class)
public class ViewNoteAppWidgetProviderTest {
    private Application context;
    private NotesRepository repo;
    /**
     * Shadow of the application's AppWidgetManager; createWidget and getViewFor come from it.
     */
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // AppManager must be initialized before getSettings below hands out the repository.
        AppManager.getInstance().initialize(context);
        // Both launch types are set to Notes so that the list opened to choose a note shows notes,
        // whatever an earlier test left in the static preferences.
        AppPreferences.setNavigationDrawerView(LaunchType.Default, NavigationItem.Notes);
        AppPreferences.setNavigationDrawerView(LaunchType.WidgetSelectNote, NavigationItem.Notes);
        repo = AppManager.getInstance().getSettings();
        widgets = shadowOf(AppWidgetManager.getInstance(context));
    }

    private long addNote(String title, String content) {
        Note note = new Note();
        note.setTitle(title);
        note.setContent(content);
        // The row id returned here is what the tests compare with the stored widget choice and the
        // intent extras.
        return repo.insertNoteRow(note);
    }

    /**
     * getViewFor gives the widget's views as last updated, so a read after a redraw sees the new
     * text.
     */
    private String shown(int widgetId, int viewId) {
        return ((TextView) widgets.getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    private static View row(MainActivity main, long noteId) {
        // Idling first lets the list adapter receive its data.
        ShadowLooper.idleMainLooper();
        ExpandableListView list = main.findViewById(android.R.id.list);
        // An ExpandableListView makes no child rows until it is measured and laid out; 2000 px of
        // height leaves room for both notes.
        list.measure(0, 0);
        list.layout(0, 0, 320, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View block = list.getChildAt(i).findViewById(R.id.left_block);
            // Rows carry their note id as the tag of left_block; rows without that view give null
            // and are skipped.
            if (block != null && Long.valueOf(noteId).equals(block.getTag())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row for note " + noteId);
    }

    @Test
    public void noteChosenForTheWidgetIsShownAndFollowsItsChanges() {
        addNote("Other", "not this one");
        long noteId = addNote("Groceries", "eggs, flour");
        int widgetId = widgets.createWidget(ViewNoteAppWidgetProvider.class, R.layout.widget_view_note);
        // A widget with no note chosen yet shows the choose prompt as its title.
        assertEquals(context.getString(R.string.widget_choose_note), shown(widgetId, R.id.widget_note_title));

        // A tap on the new widget opens the note list to choose a note.
        widgets.getViewFor(widgetId).findViewById(R.id.widget_note_root).performClick();
        Intent choose = shadowOf(context).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), choose.getComponent().getClassName());
        // The -1 default makes a missing "AppWidgetId" extra fail the check instead of matching.
        assertEquals(widgetId, choose.getIntExtra("AppWidgetId", -1));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, choose).setup().visible().get();
        row(main, noteId).performClick();
        // Runs the work the row tap posted: finishing with a result and redrawing the widget.
        ShadowLooper.idleMainLooper();

        assertTrue(main.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
        // The widget-to-note choice is read back from BackupScheduler by widget id.
        assertEquals(noteId, BackupScheduler.getWidgetNoteId(widgetId));
        assertEquals("Groceries", shown(widgetId, R.id.widget_note_title));
        assertEquals("eggs, flour", shown(widgetId, R.id.widget_note_text));

        // The note is edited: the widget that shows it is redrawn.
        Note note = repo.getNoteDetail(noteId);
        note.setContent("eggs, flour, milk");
        ViewNoteActivity viewer = Robolectric.buildActivity(ViewNoteActivity.class,
                new Intent(context, ViewNoteActivity.class).putExtra("NoteId", noteId).putExtra("NoteIds", new long[]{noteId}))
                .setup().get();
        // NoteUpdater needs an activity, so a ViewNoteActivity is built for this note; save() must
        // report success.
        assertTrue(new NoteUpdater(viewer, note).save());
        // The redraw reaches the widget only once the main looper has run.
        ShadowLooper.idleMainLooper();
        assertEquals("eggs, flour, milk", shown(widgetId, R.id.widget_note_text));

        // A tap now opens the note itself.
        widgets.getViewFor(widgetId).findViewById(R.id.widget_note_root).performClick();
        Intent open = shadowOf(context).getNextStartedActivity();
        assertEquals(ViewNoteActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(noteId, open.getLongExtra("NoteId", -1));
    }

    @Test
    public void widgetWhoseNoteIsTrashedAsksForANewChoiceAndARemovedWidgetDropsItsChoice() {
        long noteId = addNote("Temp", "soon gone");
        int widgetId = widgets.createWidget(ViewNoteAppWidgetProvider.class, R.layout.widget_view_note);
        // The choice is recorded directly, skipping the chooser; the looper run afterwards lets
        // the widget redraw.
        BackupScheduler.setWidgetNote(context, widgetId, noteId);
        ShadowLooper.idleMainLooper();
        assertEquals("Temp", shown(widgetId, R.id.widget_note_title));

        ViewNoteActivity viewer = Robolectric.buildActivity(ViewNoteActivity.class,
                new Intent(context, ViewNoteActivity.class).putExtra("NoteId", noteId).putExtra("NoteIds", new long[]{noteId}))
                .setup().get();
        // execute() must report success before the widget is checked.
        assertTrue(new TrashNotesTask(viewer, noteId, true).execute());
        ShadowLooper.idleMainLooper();
        assertEquals(context.getString(R.string.widget_choose_note), shown(widgetId, R.id.widget_note_title));
        widgets.getViewFor(widgetId).findViewById(R.id.widget_note_root).performClick();
        // With its note in the trash, the widget tap starts the select-note action again, not the
        // viewer.
        assertEquals("net.dalbetro.android.mynotes.WIDGET_SELECT_NOTE", shadowOf(context).getNextStartedActivity().getAction());

        // A widget removed from the home screen drops its choice.
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setClass(context, ViewNoteAppWidgetProvider.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        ShadowLooper.idleMainLooper();
        // After the deleted broadcast, the stored choice for this widget reads -1.
        assertEquals(-1, BackupScheduler.getWidgetNoteId(widgetId));
    }
}

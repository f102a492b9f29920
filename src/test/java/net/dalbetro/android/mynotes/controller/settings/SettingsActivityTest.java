/*
 * Runs each settings job from the app's launcher through the drawer's Settings, using the Screens
 * helpers. It checks that each change shows where the user would see it: in the note list, the
 * drawer, the viewer, the notification screens, About and home screen widgets. setUp initializes
 * AppManager, takes the repository from it and sets back the static preferences the list and
 * drawer tests expect. listRow and notePage find what a screen shows once it has loaded, and
 * MediaStoreStub answers queries for the device's sounds. Tests that change the app background or
 * the SDK level put it back in a finally block.
 */
package net.dalbetro.android.mynotes.controller.settings;

import static net.dalbetro.android.mynotes.controller.settings.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.util.Linkify;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.view.View;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import app.about.AppPreferences;
import app.about.NoteFormatter;
import app.core.AppManager;
import app.core.DateFormatStyle;
import app.core.AccentColor;
import app.core.LaunchType;
import app.core.NavigationItem;
import app.core.ThemeMode;
import app.notes.Folder;
import app.notes.Note;
import notes.db.NotesRepository;
import net.dalbetro.android.mynotes.R;
import net.dalbetro.android.mynotes.appwidget.ViewNoteAppWidgetProvider;
import net.dalbetro.android.mynotes.controller.MainActivity;
import net.dalbetro.android.mynotes.controller.backup.SelectedStorageBackupsActivity;
import net.dalbetro.android.mynotes.controller.note.NoteFragment;
import net.dalbetro.android.mynotes.controller.note.ViewNoteActivity;
import net.dalbetro.android.mynotes.controller.settings.info.AboutActivity;
import net.dalbetro.android.mynotes.controller.settings.info.DeveloperOptionsActivity;
import net.dalbetro.android.mynotes.controller.settings.info.ThirdPartyNoticesActivity;
import net.dalbetro.android.mynotes.controller.settings.options.note.NoteOptionsActivity;
import net.dalbetro.android.mynotes.controller.settings.security.AppLockOptionsActivity;
import net.dalbetro.android.mynotes.controller.settings.security.SecurityOptionsActivity;
import net.dalbetro.android.mynotes.controller.settings.sync.SyncDetailsActivity;
import net.dalbetro.android.mynotes.controller.settings.sync.SyncOptionsAdvancedActivity;
import net.dalbetro.android.mynotes.controller.settings.notification.NotificationOptionsActivity;
import net.dalbetro.android.mynotes.controller.settings.options.OptionsActivity;
import net.dalbetro.android.mynotes.controller.settings.options.navigationdrawer.NavigationDrawerOptionsActivity;
import net.dalbetro.android.mynotes.controller.settings.options.notelist.NoteListFontSizeActivity;
import net.dalbetro.android.mynotes.controller.settings.options.notelist.NoteListOptionsActivity;
import net.dalbetro.android.mynotes.controller.settings.options.widgets.WidgetsOptionsActivity;

/** The settings jobs, each reached from the drawer's Settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * Repository used to seed notes and folders, taken from AppManager in setUp.
     */
    private NotesRepository repo;

    @Before
    public void setUp() {
        AppManager.getInstance().initialize(RuntimeEnvironment.getApplication());
        repo = AppManager.getInstance().getSettings();
        // Static settings outlive a test: put back the ones these tests rely on.
        AppPreferences.setNavigationDrawerView(LaunchType.Default, NavigationItem.Notes);
        AppPreferences.setNavigationDrawerLearned(LaunchType.Default, true);
        AppPreferences.setNoteListDateVisible(true);
        AppPreferences.setNoteListTitleVisible(true);
        AppPreferences.setNoteListTextVisible(true);
        AppPreferences.setNoteListFolderVisible(true);
        AppPreferences.setNoteListDateFormat(DateFormatStyle.Long);
        AppPreferences.setNoteListFontSizePerc(100);
        AppPreferences.setFloatingActionButtonVisible(true);
        AppPreferences.setNavigationDrawerStarredVisible(true);
        AppPreferences.setNavigationDrawerTrashVisible(true);
        AppPreferences.setNavigationDrawerRemindersVisible(true);
        AppPreferences.setNavigationDrawerFoldersVisible(true);
        AppPreferences.setNavigationDrawerSettingsVisible(true);
    }

    @Test
    public void drawerSettingsListsEachSettingsScreenOnce() {
        MainActivity main = startApp();
        SettingsActivity settings = openSettings(main);
        // The rows and their order as the screen lists them, with each of the eight appearing
        // exactly once.
        assertEquals(Arrays.asList("Options", "Notifications", "App lock", "App lock options", "Sync",
                "How sync works", "Backups", "About"), rows(settings));
        // titles and screens pair up by index, so tapping titles[i] must start screens[i].
        int[] titles = {R.string.options_title, R.string.notification_options_title, R.string.settings_entry_security,
                R.string.settings_entry_app_lock_options, R.string.settings_entry_sync, R.string.settings_entry_sync_details,
                R.string.backups_caption, R.string.title_about};
        Class<?>[] screens = {OptionsActivity.class, NotificationOptionsActivity.class, SecurityOptionsActivity.class,
                AppLockOptionsActivity.class, SyncOptionsAdvancedActivity.class, SyncDetailsActivity.class,
                SelectedStorageBackupsActivity.class, AboutActivity.class};
        for (int i = 0; i < titles.length; i++) {
            tap(settings, titles[i]);
            // next asserts the started class, and back returns to settings before the next row is
            // tapped.
            back(next(settings, screens[i].asSubclass(Activity.class)), settings);
        }
    }

    /** Waits until the note's row shows this text (the list reloads on its own thread); returns the row. */
    static View listRow(MainActivity main, long noteId, String text) throws InterruptedException {
        // Polls up to 300 times, 10 ms apart, for about three seconds in all, since the row's text
        // changes only once the reload on another thread finishes.
        for (int i = 0; i < 300; i++) {
            View row = listRow(main, noteId);
            // The expected text is compared whole against the row's content view, for example
            // Shopping\nbuy milk when both title and text are shown.
            if (text.equals(((TextView) row.findViewById(R.id.noteContent)).getText().toString())) return row;
            Thread.sleep(10);
        }
        throw new AssertionError("the row never showed " + text);
    }

    /** Waits for the list to load and lays it out; returns the row of the note. */
    private static View listRow(MainActivity main, long noteId) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            idle();
            View progress = main.findViewById(R.id.list_empty_progress_container);
            ExpandableListView list = main.findViewById(android.R.id.list);
            // Searches only once the list exists and its progress view is hidden, meaning the load
            // has finished.
            if (list != null && progress != null && progress.getVisibility() != View.VISIBLE) {
                // Measures at 480 px wide with an unspecified height and lays out in 480 by 2000
                // px, so the list creates child rows to search.
                list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), 0);
                list.layout(0, 0, 480, 2000);
                for (int r = 0; r < list.getChildCount(); r++) {
                    View block = list.getChildAt(r).findViewById(R.id.left_block);
                    // Rows are told apart by the Long tag on their left_block view, and a tag of
                    // any other type never matches.
                    if (block != null && Long.valueOf(noteId).equals(block.getTag())) return list.getChildAt(r);
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no row for note " + noteId);
    }

    @Test
    public void noteListOptionsChangeWhatTheListShows() throws Exception {
        Folder folder = new Folder();
        folder.setName("Home");
        long folderId = repo.insertFolder(folder);
        Note note = new Note();
        note.setTitle("Shopping");
        note.setContent("buy milk");
        note.setFolder(repo.getFolderById(folderId));
        long id = repo.insertNoteRow(note);
        // The creation date, to compare with the list's time text once the format is Short.
        Calendar created = repo.getNoteDetail(id).getDateCreated();

        MainActivity main = startApp();
        // Before any change the row shows title and text, the date header and the folder, and the
        // new-note button is visible.
        View row = listRow(main, id, "Shopping\nbuy milk");
        assertEquals(View.VISIBLE, row.findViewById(R.id.right_header).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.category_folder).getVisibility());
        // The text size before scaling, used as the base for the 150% check.
        float size = ((TextView) row.findViewById(R.id.noteContent)).getTextSize();
        assertEquals(View.VISIBLE, main.findViewById(R.id.big_fab).getVisibility());

        SettingsActivity settings = openSettings(main);
        tap(settings, R.string.options_title);
        OptionsActivity options = next(settings, OptionsActivity.class);
        tap(options, R.string.note_list_options_title);
        NoteListOptionsActivity listOptions = next(options, NoteListOptionsActivity.class);

        // Date format: Short.
        tap(listOptions, R.string.dateFormatTitle);
        // Position 2 of the date format list is Short, as the row's summary then confirms.
        pick(2);
        assertEquals(listOptions.getString(R.string.dateFormatShort), row(listOptions, R.string.dateFormatTitle).getSummary().toString());
        // Title and folder hidden, new-note button hidden.
        tap(listOptions, R.string.noteListShowTitleTitle);
        tap(listOptions, R.string.noteListShowFolderTitle);
        // The new-note button's row is found by its preference key rather than by its title.
        tap(listOptions, preferences(listOptions).findPreference(listOptions.getString(R.string.floatingActionButtonKey)));
        // Font size 150%.
        tap(listOptions, R.string.noteListFontSizeTitle);
        NoteListFontSizeActivity fontSize = next(listOptions, NoteListFontSizeActivity.class);
        ((SeekBar) fontSize.findViewById(R.id.font_size_seek_bar)).setProgress(10);
        back(fontSize, listOptions);
        assertEquals("150%", row(listOptions, R.string.noteListFontSizeTitle).getSummary().toString());

        // Each back resumes the screen below, ending with the list, which then shows the new
        // settings.
        back(listOptions, options);
        back(options, settings);
        back(settings, main);

        // With the title hidden only the text is left, the folder block is gone and the time uses
        // the Short format.
        row = listRow(main, id, "buy milk");
        assertEquals(View.GONE, row.findViewById(R.id.category_wrap).getVisibility());
        assertEquals(NoteFormatter.formatDayAndTime(DateFormatStyle.Short, created),
                ((TextView) row.findViewById(R.id.time)).getText().toString());
        // The text size grows by a factor of 1.5, within a 1.5 px tolerance.
        assertEquals(size * 1.5f, ((TextView) row.findViewById(R.id.noteContent)).getTextSize(), 1.5f);
        assertEquals(View.GONE, main.findViewById(R.id.big_fab).getVisibility());

        // Date and text hidden as well.
        settings = openSettings(main);
        tap(settings, R.string.options_title);
        options = next(settings, OptionsActivity.class);
        tap(options, R.string.note_list_options_title);
        listOptions = next(options, NoteListOptionsActivity.class);
        // Date and text are turned off and the title, off since the first round, is turned back
        // on. The row then reads Shopping plus a newline, and the date header is hidden.
        tap(listOptions, R.string.noteListShowDateTitle);
        tap(listOptions, R.string.noteListShowTitleTitle);
        tap(listOptions, R.string.noteListShowTextTitle);
        back(listOptions, options);
        back(options, settings);
        back(settings, main);
        row = listRow(main, id, "Shopping\n");
        assertEquals(View.GONE, row.findViewById(R.id.right_header).getVisibility());
    }

    @Test
    public void drawerOptionsTakeHiddenItemsOutOfTheDrawer() {
        MainActivity main = startApp();
        // Starred is listed while its preference is on.
        assertTrue(drawerItems(main).contains("Starred"));
        SettingsActivity settings = openSettings(main);
        tap(settings, R.string.options_title);
        OptionsActivity options = next(settings, OptionsActivity.class);
        tap(options, R.string.navigation_drawer_options_title);
        NavigationDrawerOptionsActivity drawerOptions = next(options, NavigationDrawerOptionsActivity.class);
        // Each tap flips one of the three items set visible in setUp to hidden.
        tap(drawerOptions, R.string.drawer_option_starred);
        tap(drawerOptions, R.string.drawer_option_reminders);
        tap(drawerOptions, R.string.drawer_option_trash);
        back(drawerOptions, options);
        back(options, settings);
        back(settings, main);
        // Only the four remaining items are listed, in this order.
        assertEquals(Arrays.asList("Notes", "Folders", "Tags", "Settings"), drawerItems(main));
        // The items below the hidden ones still open what they show.
        clickDrawer(main, R.string.drawer_title_settings);
        // next fails unless the click started SettingsActivity.
        next(main, SettingsActivity.class);
    }

    /**
     * Idles, then returns the view of the first NoteFragment that has one.
     */
    static View notePage(ViewNoteActivity viewer) {
        idle();
        for (android.app.Fragment f : viewer.getFragmentManager().getFragments()) {
            if (f instanceof NoteFragment && f.getView() != null) return f.getView();
        }
        throw new AssertionError("no note page");
    }

    /**
     * Two taps 150 ms apart, dispatched directly and followed by an idle, so that any editor the
     * gesture started would be queued before the check.
     */
    private static void doubleTap(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20, 20, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, 20, 20, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 200, MotionEvent.ACTION_UP, 20, 20, 0));
        idle();
    }

    @Test
    public void noteOptionsShowInTheViewer() throws Exception {
        // The black background is the dark background's option.
        AppPreferences.setAppBackground(ThemeMode.Dark);
        // The starting state for the note options; each tap below flips one of these.
        AppPreferences.setNoteBlackBackground(false);
        AppPreferences.setNoteKeepScreenOn(false);
        AppPreferences.setDoubleTapToEdit(true);
        AppPreferences.setLinkTypesVisible(true, true, true);
        AppPreferences.setViewNoteFontSizePerc(100);
        try {
            Note note = new Note();
            note.setTitle("Links");
            note.setContent("see www.example.com");
            long id = repo.insertNoteRow(note);
            MainActivity main = startApp();
            View row = listRow(main, id, "Links\nsee www.example.com");

            SettingsActivity settings = openSettings(main);
            tap(settings, R.string.options_title);
            OptionsActivity options = next(settings, OptionsActivity.class);
            tap(options, R.string.note_options_title);
            NoteOptionsActivity noteOptions = next(options, NoteOptionsActivity.class);
            // The taps turn black background and keep screen on on, and turn double tap to edit
            // off. The email and phone links also go off, leaving only web links.
            tap(noteOptions, R.string.note_option_black_background);
            tap(noteOptions, R.string.note_option_keep_screen_on);
            tap(noteOptions, R.string.note_option_double_tap_to_edit);
            tap(noteOptions, R.string.note_option_link_email);
            tap(noteOptions, R.string.note_option_link_phone);
            tap(noteOptions, R.string.note_option_text_size);
            // Position 10 of the text size list is 150, as the row's summary shows.
            pick(10);
            assertEquals("150", row(noteOptions, R.string.note_option_text_size).getSummary().toString());
            back(noteOptions, options);
            back(options, settings);
            back(settings, main);

            // The row found before the settings trip is tapped to open the viewer.
            row.performClick();
            ViewNoteActivity viewer = next(main, ViewNoteActivity.class);
            // Keep screen on appears as the window flag.
            assertTrue((viewer.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
            TextView body = notePage(viewer).findViewById(R.id.textBody);
            assertEquals(Linkify.WEB_URLS, body.getAutoLinkMask());
            // The expected size is the base dimension times 150 over 100 in integer arithmetic,
            // within half a pixel.
            assertEquals(viewer.getResources().getDimensionPixelSize(R.dimen.text_size) * 150 / 100, body.getTextSize(), 0.5f);
            // The body text takes the viewNoteTextDark color under these settings.
            assertEquals(viewer.getResources().getColor(R.color.viewNoteTextDark), body.getCurrentTextColor());
            // Double tap to edit is now off, so the gesture starts nothing.
            doubleTap(notePage(viewer).findViewById(R.id.scrollView));
            assertNull(shadowOf(viewer).getNextStartedActivity());
        } finally {
            // The app background is set back even when an assertion fails.
            AppPreferences.setAppBackground(ThemeMode.SystemDefault);
        }
    }

    @Test
    public void notificationsOpenTheReminderChannelSettings() {
        MainActivity main = startApp();
        SettingsActivity settings = openSettings(main);
        tap(settings, R.string.notification_options_title);
        NotificationOptionsActivity notifications = next(settings, NotificationOptionsActivity.class);
        // On the SDK level this run uses, the screen has no sound row and offers the reminder
        // channel's settings instead.
        assertFalse(rows(notifications).contains(notifications.getString(R.string.notification_sound)));
        tap(notifications, R.string.notification_channel_settings);
        Intent channel = shadowOf(notifications).getNextStartedActivity();
        // The row opens the system's channel settings for the channel named in the intent.
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, channel.getAction());
        assertEquals("notification_channel_reminders", channel.getStringExtra(Settings.EXTRA_CHANNEL_ID));
    }

    /** The device's sounds: one notification sound in the media store. */
    public static class MediaStoreStub extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Answers every query with one row shaped to the requested projection: column 0 holds
            // the id 7, column 2 the base URI, and every other column the title Chime.
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < row.length; i++) row[i] = i == 0 ? "7" : i == 2 ? "content://media/internal/audio/media" : "Chime";
            cursor.addRow(row);
            return cursor;
        }
        /**
         * Only the sound's URI, which ends in /7, has a type.
         */
        @Override public String getType(Uri uri) { return uri.toString().endsWith("/7") ? "audio/ogg" : null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void notificationsBeforeOreoPickTheReminderSound() {
        // Registers the stub under the media authority so sound lookups reach it, and gives the
        // media player info for that sound so it can be prepared.
        Robolectric.setupContentProvider(MediaStoreStub.class, "media");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Uri.parse("content://media/internal/audio/media/7")), new ShadowMediaPlayer.MediaInfo());
        // The real SDK level, restored in the finally block.
        int sdk = Build.VERSION.SDK_INT;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Starts with no sound set, so the summary reads none.
        AppPreferences.resetNotificationRingtone();
        MainActivity main = startApp();
        SettingsActivity settings = openSettings(main);
        tap(settings, R.string.notification_options_title);
        // The level is lowered after Settings is open but before the notifications screen is
        // created, so only that screen runs as it would before Oreo.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            NotificationOptionsActivity notifications = next(settings, NotificationOptionsActivity.class);
            assertFalse(rows(notifications).contains(notifications.getString(R.string.notification_channel_settings)));
            assertEquals(notifications.getString(R.string.sound_none), row(notifications, R.string.notification_sound).getSummary().toString());
            tap(notifications, R.string.notification_sound);
            // Position 1 is the stub's one sound, and the positive button confirms the choice.
            pick(1);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            // The stored URI is the stub's base URI with id 7, and the row's summary shows the
            // stored title.
            assertEquals("content://media/internal/audio/media/7", AppPreferences.getNotificationRingtoneUri());
            assertEquals(AppPreferences.getNotificationRingtoneTitle(), row(notifications, R.string.notification_sound).getSummary().toString());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void aboutShowsTheVersionTheNoticesAndTheDeveloperOptionsAfterTwentyQuickTaps() {
        // App lock starts off so that the last step can show it was turned on.
        AppPreferences.setAppLockEnabled(false);
        MainActivity main = startApp();
        SettingsActivity settings = openSettings(main);
        tap(settings, R.string.title_about);
        AboutActivity about = next(settings, AboutActivity.class);
        assertEquals(Arrays.asList("Version", "Third-party notices"), rows(about));
        assertEquals("My Notes version 1", row(about, R.string.prefTitle_about_version_name).getSummary().toString());

        tap(about, R.string.pref_third_party_notices);
        ThirdPartyNoticesActivity notices = next(about, ThirdPartyNoticesActivity.class);
        back(notices, about);

        // Nineteen taps start nothing, and the twentieth opens the developer options.
        for (int i = 0; i < 19; i++) tap(about, R.string.prefTitle_about_version_name);
        assertNull(shadowOf(about).getNextStartedActivity());
        tap(about, R.string.prefTitle_about_version_name);
        DeveloperOptionsActivity developer = next(about, DeveloperOptionsActivity.class);
        ((CheckBox) developer.findViewById(R.id.test_device)).performClick();
        // Checking the test_device box leaves app lock enabled.
        assertTrue(AppPreferences.isAppLockEnabled());
    }

    /** The widget's root view background color. */
    private static int widgetBackground(org.robolectric.shadows.ShadowAppWidgetManager widgets, int widgetId) {
        // Casts the root's background to ColorDrawable, so the widget layout must use a plain
        // color.
        return ((android.graphics.drawable.ColorDrawable) widgets.getViewFor(widgetId).findViewById(R.id.widget_note_root).getBackground()).getColor();
    }

    @Test
    public void widgetsBackgroundColorPickedInTheOptionsShowsOnEveryWidget() {
        AppPreferences.setAppWidgetsBackgroundColor(AccentColor.Default);
        org.robolectric.shadows.ShadowAppWidgetManager widgets = shadowOf(android.appwidget.AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        // A widget placed before any change shows white under the Default color.
        int placedBefore = widgets.createWidget(ViewNoteAppWidgetProvider.class, R.layout.widget_view_note);
        assertEquals(0xFFFFFFFF, widgetBackground(widgets, placedBefore));

        MainActivity main = startApp();
        SettingsActivity settings = openSettings(main);
        tap(settings, R.string.options_title);
        OptionsActivity options = next(settings, OptionsActivity.class);
        tap(options, R.string.widgets_options_title);
        WidgetsOptionsActivity widgetOptions = next(options, WidgetsOptionsActivity.class);
        tap(widgetOptions, R.string.widgets_option_background);
        android.app.DialogFragment picker = (android.app.DialogFragment) widgetOptions.getFragmentManager().findFragmentByTag("widgetsBackgroundColor");
        android.widget.TableLayout table = picker.getDialog().findViewById(R.id.color_table);
        View[] cells = new View[AccentColor.values().length];
        // The table holds four cells per row in AccentColor order, so cell i is in row i / 4,
        // column i % 4. For example, i = 5 is row 1, column 1.
        for (int i = 0; i < cells.length; i++) cells[i] = ((android.view.ViewGroup) table.getChildAt(i / 4)).getChildAt(i % 4);
        // The stored color (Default, the first) is checked.
        assertTrue(cells[0].findViewById(R.id.check_cell_light).getVisibility() == View.VISIBLE
                || cells[0].findViewById(R.id.check_cell_dark).getVisibility() == View.VISIBLE);

        // Picking Teal stores it, names it in the row's summary, and repaints both the existing
        // widget and any new one with Teal's secondary color.
        cells[AccentColor.Teal.ordinal()].performClick();
        idle();
        assertEquals(AccentColor.Teal, AppPreferences.getAppWidgetsBackgroundColor());
        assertEquals("Teal", row(widgetOptions, R.string.widgets_option_background).getSummary().toString());
        int teal = AccentColor.Teal.getSecondaryColor(widgetOptions);
        // The host view is kept to show later that the widget is updated in place.
        View hostView = widgets.getViewFor(placedBefore);
        assertEquals(teal, widgetBackground(widgets, placedBefore));
        assertEquals(teal, widgetBackground(widgets, widgets.createWidget(ViewNoteAppWidgetProvider.class, R.layout.widget_view_note)));

        // Back to Default: the widget placed first turns white again, on the same host view.
        tap(widgetOptions, R.string.widgets_option_background);
        picker = (android.app.DialogFragment) widgetOptions.getFragmentManager().findFragmentByTag("widgetsBackgroundColor");
        table = picker.getDialog().findViewById(R.id.color_table);
        ((android.view.ViewGroup) table.getChildAt(0)).getChildAt(0).performClick();
        idle();
        assertEquals(AccentColor.Default, AppPreferences.getAppWidgetsBackgroundColor());
        // The host view is the same as before, so the widget was updated rather than replaced.
        assertSame(hostView, widgets.getViewFor(placedBefore));
        assertEquals(0xFFFFFFFF, widgetBackground(widgets, placedBefore));
    }
}

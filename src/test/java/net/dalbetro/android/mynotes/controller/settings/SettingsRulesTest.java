/*
 * Robolectric tests that walk the settings screens from the main activity using the helpers
 * statically imported from Screens. They check stored preferences, the intents that get started,
 * and the local broadcasts that are sent. setUp writes a known starting state for every preference
 * the tests compare against. It also registers a receiver that appends the short action name of
 * each list-rebuild or button-visibility broadcast to the shared list, so a test can assert
 * exactly which announcements a screen made and in what order. Two tests reuse the media provider
 * stub and the row and page lookups from SettingsActivityTest.
 */
package net.dalbetro.android.mynotes.controller.settings;

import static net.dalbetro.android.mynotes.controller.settings.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DialogFragment;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.about.AppPreferences;
import app.core.AppManager;
import app.core.LaunchType;
import app.core.NavigationItem;
import app.notes.Note;
import app.notification.NotificationSettingsFragment;
import net.dalbetro.android.mynotes.R;
import net.dalbetro.android.mynotes.controller.MainActivity;
import net.dalbetro.android.mynotes.controller.note.ViewNoteActivity;
import net.dalbetro.android.mynotes.controller.settings.info.AboutActivity;
import net.dalbetro.android.mynotes.controller.settings.options.note.NoteOptionsActivity;
import net.dalbetro.android.mynotes.controller.settings.info.DeveloperOptionsActivity;
import net.dalbetro.android.mynotes.controller.settings.notification.NotificationOptionsActivity;
import net.dalbetro.android.mynotes.controller.settings.options.OptionsActivity;
import net.dalbetro.android.mynotes.controller.settings.options.notelist.NoteListFontSizeActivity;
import net.dalbetro.android.mynotes.controller.settings.options.notelist.NoteListOptionsActivity;

/** The rules under the settings screens: what asks the list to rebuild, the tap sequence, the sound's refusals. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {
    /**
     * Actions received during the current test, in arrival order and with the package prefix
     * removed; JUnit creates a new instance per test, so the list starts empty each time.
     */
    private final List<String> sent = new ArrayList<>();

    @Before
    public void setUp() {
        AppManager.getInstance().initialize(RuntimeEnvironment.getApplication());
        // Starting state that the assertions rely on: font size 100% (checked again after the
        // round trip) and the new-note button visible (expected to be hidden after one toggle).
        AppPreferences.setNavigationDrawerView(LaunchType.Default, NavigationItem.Notes);
        AppPreferences.setNavigationDrawerLearned(LaunchType.Default, true);
        AppPreferences.setNavigationDrawerSettingsVisible(true);
        AppPreferences.setNoteListFontSizePerc(100);
        AppPreferences.setFloatingActionButtonVisible(true);
        // Only these two actions are recorded; any other local broadcast is ignored by the
        // receiver.
        IntentFilter filter = new IntentFilter("net.dalbetro.android.mynotes.ACTION_NOTE_LIST_UPDATE_REQUIRED");
        filter.addAction("net.dalbetro.android.mynotes.ACTION_FAB_VISIBILITY_CHANGED");
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Stripping the prefix lets assertions compare against short names such as
                // "ACTION_FAB_VISIBILITY_CHANGED".
                sent.add(intent.getAction().replace("net.dalbetro.android.mynotes.", ""));
            }
        }, filter);
    }

    @Test
    public void onlyRealChangesAskTheListToRebuildAndTheButtonAloneOnlyHidesTheButton() {
        MainActivity main = startApp();
        SettingsActivity settings = openSettings(main);
        tap(settings, R.string.options_title);
        OptionsActivity options = next(settings, OptionsActivity.class);
        tap(options, R.string.note_list_options_title);
        NoteListOptionsActivity listOptions = next(options, NoteListOptionsActivity.class);

        // A size moved and moved back is no change.
        tap(listOptions, R.string.noteListFontSizeTitle);
        NoteListFontSizeActivity fontSize = next(listOptions, NoteListFontSizeActivity.class);
        SeekBar bar = fontSize.findViewById(R.id.font_size_seek_bar);
        // The bar has 15 steps; the assertions show that progress 15 stores 200% and progress 5
        // stores 100% again.
        assertEquals(15, bar.getMax());
        bar.setProgress(bar.getMax());
        assertEquals(200, AppPreferences.getNoteListFontSizePerc());
        bar.setProgress(5);
        // Leaving with the size back at its starting value must not count as a change, which the
        // broadcast check below depends on.
        back(fontSize, listOptions);
        assertEquals(100, AppPreferences.getNoteListFontSizePerc());

        // The new-note button alone: announced, no list rebuild.
        tap(listOptions, preferences(listOptions).findPreference(listOptions.getString(R.string.floatingActionButtonKey)));
        back(listOptions, options);
        assertFalse(AppPreferences.isFloatingActionButtonVisible());
        // Exactly one announcement is expected: the button toggle, and no list update for either
        // the restored size or the button.
        assertEquals(List.of("ACTION_FAB_VISIBILITY_CHANGED"), sent);
        // The main activity, still alive under the settings stack, has already hidden its button
        // when the test looks.
        assertEquals(View.GONE, main.findViewById(R.id.big_fab).getVisibility());
    }

    @Test
    public void developerOptionsNeedTwentyTapsInAQuickRun() throws InterruptedException {
        MainActivity main = startApp();
        SettingsActivity settings = openSettings(main);
        tap(settings, R.string.title_about);
        AboutActivity about = next(settings, AboutActivity.class);
        // Ten quick taps, then a 300 ms pause that breaks the run, so the next 19 taps alone must
        // not reach twenty.
        for (int i = 0; i < 10; i++) tap(about, R.string.prefTitle_about_version_name);
        Thread.sleep(300);
        for (int i = 0; i < 19; i++) tap(about, R.string.prefTitle_about_version_name);
        // 29 taps in total, but none of the runs has reached twenty quick taps, so no screen was
        // started.
        assertNull(shadowOf(about).getNextStartedActivity());
        tap(about, R.string.prefTitle_about_version_name);
        // The twentieth tap of the run after the pause starts the developer options screen.
        next(about, DeveloperOptionsActivity.class);
    }

    @Test
    public void beforeOreoAStaleSoundIsResetAndARefusedStoragePermissionIsExplained() {
        Robolectric.setupContentProvider(SettingsActivityTest.MediaStoreStub.class, "media");
        AppPreferences.setNotificationRingtone("content://media/internal/audio/media/99", "Gone");
        MainActivity main = startApp();
        SettingsActivity settings = openSettings(main);
        tap(settings, R.string.notification_options_title);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to API 25 before the notification screen is created, so that screen
        // takes the pre-Oreo path; the finally block restores the real value because the field is
        // static.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            NotificationOptionsActivity notifications = next(settings, NotificationOptionsActivity.class);
            // The stale sound is replaced by the "none" summary and the stored ringtone is
            // cleared.
            assertEquals(notifications.getString(R.string.sound_none), row(notifications, R.string.notification_sound).getSummary().toString());
            assertTrue(AppPreferences.isNotificationRingtoneEmpty());

            tap(notifications, R.string.notification_sound);
            // The fragment's request: the system's permission screen, asked for storage.
            Intent request = shadowOf(notifications).getNextStartedActivity();
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
            assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
            // No sound picker is shown while the storage permission is still being requested.
            assertNull(notifications.getFragmentManager().findFragmentByTag("notificationSound"));
            // The system's answer: refused.
            ((NotificationSettingsFragment) preferences(notifications)).onRequestPermissionsResult(1,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
            // Runs the posted work so that the explanation dialog is actually attached and
            // showing.
            idle();
            DialogFragment message = (DialogFragment) notifications.getFragmentManager().findFragmentByTag("message");
            assertNotNull(message);
            assertTrue(message.getDialog().isShowing());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void anOpenViewerFollowsTheTextSizeAndLinkTypesOnReturn() throws Exception {
        // All three link types start on and the viewer size starts at 100%, so the later mask and
        // size are measured against these.
        AppPreferences.setLinkTypesVisible(true, true, true);
        AppPreferences.setViewNoteFontSizePerc(100);
        Note note = new Note();
        note.setTitle("Links");
        note.setContent("see www.example.com");
        long id = AppManager.getInstance().getSettings().insertNoteRow(note);
        MainActivity main = startApp();
        // The row's text is the title and content joined by a newline, which is how the inserted
        // note is found.
        SettingsActivityTest.listRow(main, id, "Links\nsee www.example.com").performClick();
        ViewNoteActivity viewer = next(main, ViewNoteActivity.class);
        TextView body = SettingsActivityTest.notePage(viewer).findViewById(R.id.textBody);
        float size = body.getTextSize();

        shadowOf(viewer).clickMenuItem(R.id.action_options);
        NoteOptionsActivity noteOptions = next(viewer, NoteOptionsActivity.class);
        // Turns web links off; the mask asserted later keeps only email addresses and phone
        // numbers.
        tap(noteOptions, R.string.note_option_link_web);
        tap(noteOptions, R.string.note_option_text_size);
        // Picks the first text-size choice; the final assertion shows it halves the earlier size.
        pick(0);
        back(noteOptions, viewer);

        // The body is looked up again rather than reusing the earlier view, so the check reads the
        // page as it is after the return.
        body = SettingsActivityTest.notePage(viewer).findViewById(R.id.textBody);
        assertEquals(Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS, body.getAutoLinkMask());
        // A one-pixel tolerance absorbs rounding in the scaled text size.
        assertEquals(size / 2, body.getTextSize(), 1f);
    }

    @Test
    public void withNotificationsOffTheChannelRowOpensTheAppsNotificationSettings() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // With notifications disabled for the app, the channel row must open the app-level
        // notification settings, carrying this package's name.
        shadowOf(manager).setNotificationsEnabled(false);
        MainActivity main = startApp();
        SettingsActivity settings = openSettings(main);
        tap(settings, R.string.notification_options_title);
        NotificationOptionsActivity notifications = next(settings, NotificationOptionsActivity.class);
        tap(notifications, R.string.notification_channel_settings);
        Intent intent = shadowOf(notifications).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.getAction());
        assertEquals(notifications.getPackageName(), intent.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }
}

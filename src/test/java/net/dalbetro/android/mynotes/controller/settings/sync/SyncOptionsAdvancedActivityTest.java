/*
 * Robolectric tests for the advanced sync options screen and the "how it works" screen, run
 * against a LocalDriveServer that is started for each test. The server's root URL is published
 * through the system property GoogleDriveUtils.ROOT_URL_PROPERTY, and tearDown clears it again.
 * setUp registers two Google accounts and selects the first one as the sync account, which gives
 * the picker test another account to switch to. Preferences are reached through the fragment
 * tagged "syncOptionsAdvanced", and their click listeners are called directly.
 */
package net.dalbetro.android.mynotes.controller.settings.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;
import android.preference.Preference;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.core.AppManager;
import app.drive.sync.GoogleDriveUtils;
import app.notes.Note;
import app.settings.AccountSettingsFragment;
import app.sync.SyncAccounts;
import app.sync.SyncAdapter;
import app.sync.SyncSettings;
import net.dalbetro.android.mynotes.R;
import stubs.drive.LocalDriveServer;

/** The advanced sync options (Drive account, delete of the hidden app data) and the "how it works" screen. */
@RunWith(RobolectricTestRunner.class)
public class SyncOptionsAdvancedActivityTest {
    private Context context;
    private LocalDriveServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = LocalDriveServer.start(0);
        System.setProperty(GoogleDriveUtils.ROOT_URL_PROPERTY, server.getRootUrl());
        shadowOf(AccountManager.get(context)).addAccount(new Account("someone@example.com", "com.google"));
        shadowOf(AccountManager.get(context)).addAccount(new Account("other@example.com", "com.google"));
        AppManager.getInstance().initialize(context);
        SyncSettings.setAccountName("someone@example.com");
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty(GoogleDriveUtils.ROOT_URL_PROPERTY);
    }

    private AccountSettingsFragment fragment(Activity activity) {
        // Returns null if no fragment with that tag is attached, which makes the cast result null
        // as well.
        return (AccountSettingsFragment) activity.getFragmentManager().findFragmentByTag("syncOptionsAdvanced");
    }

    private void click(AccountSettingsFragment fragment, int keyResId) {
        // The key comes from a string resource and is passed to the listener directly, with no
        // view click involved.
        Preference preference = fragment.findPreference(context.getString(keyResId));
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    @Test
    public void deleteHiddenAppDataEmptiesTheAppDataFolder() throws Exception {
        Note note = new Note();
        note.setTitle("Plan");
        note.setContent("text");
        AppManager.getInstance().getSettings().insertNoteRow(note);
        Bundle manual = new Bundle();
        manual.putBoolean("net.dalbetro.android.mynotes.SYNC_PERFORMED_MANUALLY", true);
        // A manual sync uploads the inserted note, so the server holds files before the delete;
        // the assertion that follows confirms this.
        new SyncAdapter(context).onPerformSync(SyncAccounts.getAccount(), manual,
                "net.dalbetro.android.mynotes.provider", null, new SyncResult());
        assertFalse(server.getFiles().isEmpty());

        Activity activity = Robolectric.buildActivity(SyncOptionsAdvancedActivity.class).setup().get();
        click(fragment(activity), R.string.pref_key_delete_hidden_app_data);
        // The most recent alert dialog is the delete confirmation, and its positive button starts
        // the delete.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Polls for at most 500 rounds of 10 ms (about 5 s), idling the main looper each round,
        // until the server is empty and a toast has appeared.
        for (int i = 0; i < 500 && (!server.getFiles().isEmpty() || ShadowToast.getLatestToast() == null); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(server.getFiles().isEmpty());
        assertEquals(context.getString(R.string.message_hidden_app_data_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theAccountChosenInThePickerIsTheSyncAccount() {
        Activity activity = Robolectric.buildActivity(SyncOptionsAdvancedActivity.class).setup().get();
        AccountSettingsFragment fragment = fragment(activity);
        assertEquals("someone@example.com",
                fragment.findPreference(context.getString(R.string.pref_key_sync_account)).getSummary().toString());

        click(fragment, R.string.pref_key_sync_account);
        // The account picker is captured as an activity started for a result, and the same intent
        // is then answered with the other account's name.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertNotNull(picker);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "other@example.com"));

        // The result updates both the stored sync account and the row's summary.
        assertEquals("other@example.com", SyncSettings.getAccountName());
        assertEquals("other@example.com",
                fragment.findPreference(context.getString(R.string.pref_key_sync_account)).getSummary().toString());
    }

    @Test
    public void syncDetailsExplainsDriveSyncAndHomeCloses() {
        Activity activity = Robolectric.buildActivity(SyncDetailsActivity.class).setup().get();
        String text = ((TextView) activity.findViewById(R.id.text_description)).getText().toString();
        assertTrue(text, text.contains(context.getString(R.string.sync_google_drive)));
        assertEquals(context.getString(R.string.how_it_works), activity.getTitle().toString());

        // Pressing the home item must finish the details screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}

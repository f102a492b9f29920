/*
 * Robolectric tests of the drawer's sync button and status line against a local Drive server
 * started for each test. setUp points the Drive client at that server through a system property,
 * adds an account to the shadow AccountManager, resets the sync status to Never and clears
 * SyncService's static syncAdapter. A button click only records a sync request in
 * ShadowContentResolver, so the tests play the sync host themselves. They bind SyncService, read
 * its adapter by reflection and call onPerformSync with the recorded extras. One test lets a sync
 * finish and checks the upload and the footer; the other cancels a sync held in retries by a
 * failing server.
 */
package net.dalbetro.android.mynotes.controller.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import app.core.AppManager;
import app.core.BackupStatus;
import app.drive.sync.GoogleDriveUtils;
import app.notes.Note;
import app.sync.SyncAccounts;
import app.sync.SyncAdapter;
import app.sync.SyncSettings;
import net.dalbetro.android.mynotes.R;
import net.dalbetro.android.mynotes.controller.LaunchActivity;
import net.dalbetro.android.mynotes.controller.MainActivity;
import net.dalbetro.android.mynotes.sync.SyncService;
import stubs.drive.LocalDriveServer;

/** The drawer's sync button and status line on the main screen, with the local Drive server. */
@RunWith(RobolectricTestRunner.class)
public class NavigationDrawerSyncTest {
    /**
     * Authority under which the tests look up the recorded sync request; it has to match the one
     * the app requests syncs with, or request() finds nothing.
     */
    private static final String AUTHORITY = "net.dalbetro.android.mynotes.provider";

    private Context context;
    private LocalDriveServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port; getRootUrl reports the address actually bound.
        server = LocalDriveServer.start(0);
        // Routes the Drive calls made during a sync to the local server.
        System.setProperty(GoogleDriveUtils.ROOT_URL_PROPERTY, server.getRootUrl());
        shadowOf(AccountManager.get(context)).addAccount(new Account("someone@example.com", "com.google"));
        AppManager.getInstance().initialize(context);
        SyncSettings.setAccountName("someone@example.com");
        SyncSettings.setStatus(BackupStatus.Never, "");
        // The field is static and would otherwise keep the adapter of an earlier test; clearing it
        // means boundAdapter returns the one made by this test's bind.
        Field adapter = SyncService.class.getDeclaredField("syncAdapter");
        adapter.setAccessible(true);
        adapter.set(null, null);
    }

    @After
    public void tearDown() {
        server.stop();
        // Cleared so the property does not point later tests at a stopped server.
        System.clearProperty(GoogleDriveUtils.ROOT_URL_PROPERTY);
    }

    private MainActivity startMain() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(context, LaunchActivity.class.getName());
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, launcher).setup().get();
        Intent next = shadowOf(launch).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** The host's part: bind SyncService and hand the requested sync to its adapter. */
    private SyncAdapter boundAdapter() throws Exception {
        // Binding with the sync adapter action is what the system host does before it runs a sync;
        // the static field is read only after this call.
        Robolectric.buildService(SyncService.class).create().get().onBind(new Intent("android.content.SyncAdapter"));
        Field field = SyncService.class.getDeclaredField("syncAdapter");
        field.setAccessible(true);
        return (SyncAdapter) field.get(null);
    }

    /**
     * Null when no request was recorded for this account and authority, which the first assertion
     * allows for.
     */
    private ShadowContentResolver.Status request() {
        return ShadowContentResolver.getStatus(SyncAccounts.getAccount(), AUTHORITY);
    }

    @Test
    public void syncButtonStartsASyncAndTheFooterShowsTheLastSyncTime() throws Exception {
        Note note = new Note();
        note.setTitle("Plan");
        note.setContent("text");
        // Inserted before the main screen starts so the sync has a note to upload.
        AppManager.getInstance().getSettings().insertNoteRow(note);
        MainActivity main = startMain();

        main.findViewById(R.id.syncButton).performClick();

        assertTrue("sync requested", request() != null && request().syncRequests > 0);
        // A copy, so the adapter works on its own bundle rather than on the shadow's stored one.
        Bundle extras = new Bundle(request().syncExtras);
        assertTrue(extras.getBoolean("net.dalbetro.android.mynotes.SYNC_PERFORMED_MANUALLY"));
        // Called directly on the test thread, so the whole pass has run by the time this returns;
        // the provider client is null.
        boundAdapter().onPerformSync(SyncAccounts.getAccount(), extras, AUTHORITY, null, new SyncResult());
        // Clears the recorded request, as the host would once its pass is done.
        request().syncRequests = 0;
        shadowOf(Looper.getMainLooper()).idle();

        // Counts what reached the server; the uploaded note alone does not account for the lower
        // bound of two.
        assertTrue(server.getFiles().size() >= 2);
        String label = ((TextView) main.findViewById(R.id.syncLabel)).getText().toString();
        assertTrue(label, label.startsWith("Last synced "));
    }

    @Test
    public void syncButtonCancelsARunningSync() throws Exception {
        MainActivity main = startMain();
        main.findViewById(R.id.syncButton).performClick();
        final Bundle extras = new Bundle(request().syncExtras);
        final SyncAdapter adapter = boundAdapter();
        // The server fails, so the pass waits between retries while the user taps the button again.
        server.setFailure(500);
        // Runs on its own thread because the pass stays in its retry waits while the test clicks
        // again.
        Thread pass = new Thread(() -> adapter.onPerformSync(SyncAccounts.getAccount(), extras, AUTHORITY, null, new SyncResult()));
        pass.start();
        Field engine = SyncAdapter.class.getDeclaredField("engine");
        engine.setAccessible(true);
        // Waits up to about 10 seconds for the adapter's engine field to be set, taken as the sign
        // that the pass has started; the loop ends as soon as it is.
        for (int i = 0; i < 1000 && engine.get(adapter) == null; i++) Thread.sleep(10); // the pass's engine runs
        assertEquals(BackupStatus.InProgress, SyncSettings.getStatus());

        // A click while the status is InProgress acts as cancel.
        main.findViewById(R.id.syncButton).performClick();

        // Cancelling removes the recorded request, so its count drops back to 0.
        assertEquals("the request was cancelled", 0, request().syncRequests);
        adapter.onSyncCanceled(); // the host's answer to ContentResolver.cancelSync
        server.setFailure(0);
        // Bounded wait, so a pass that never ends fails the next assertion instead of hanging the
        // test.
        pass.join(15000);
        assertTrue(!pass.isAlive());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BackupStatus.Canceled, SyncSettings.getStatus());
        // Every upload attempt failed with 500 until the cancel, so nothing should have been
        // stored.
        assertTrue(server.getFiles().isEmpty());
        assertEquals(context.getString(R.string.status_sync_canceled),
                ((TextView) main.findViewById(R.id.syncLabel)).getText().toString());
    }
}

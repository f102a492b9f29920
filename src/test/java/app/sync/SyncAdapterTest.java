/*
 * Runs Drive sync the way the system would: SyncAccounts.requestSync records a request with the
 * Robolectric content resolver, runRequestedSync binds SyncService and calls its adapter's
 * onPerformSync with that request's extras, and the adapter talks to a LocalDriveServer whose root
 * URL is passed through a system property. Two devices are imitated on one app by moving the
 * database file aside under a device suffix and reopening AppManager, so syncs on A and B share
 * only the server. The tests check which files are uploaded, how notes, folders and tags travel
 * and merge between devices, the versions the sync table records, and the status and message
 * stored for offline, refused and account-less syncs.
 */
package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.net.ConnectivityManager;
import android.os.Bundle;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import app.about.YearQuarter;
import app.core.AppManager;
import app.core.BackupStatus;
import app.drive.sync.GoogleDriveUtils;
import app.notes.Folder;
import app.notes.Note;
import app.notes.Tag;
import net.dalbetro.android.mynotes.R;
import net.dalbetro.android.mynotes.sync.SyncService;
import notes.db.NotesRepository;
import stubs.drive.LocalDriveServer;

/**
 * Drive sync as the app runs it: SyncAccounts.requestSync records the request, the host binds
 * SyncService and runs its adapter's onPerformSync with the request's extras, against the local
 * Drive server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncAdapterTest {
    /**
     * The authority runRequestedSync looks the request status up by, together with the sync
     * account; a request filed under any other authority would fail its sync-requested check.
     */
    static final String AUTHORITY = "net.dalbetro.android.mynotes.provider";
    static final String GOOGLE_ACCOUNT = "someone@example.com";

    private Context context;
    private LocalDriveServer server;
    /**
     * Suffix under which switchTo parks the open database; every test begins on device A.
     */
    private String currentDevice = "A";

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = LocalDriveServer.start(0);
        // The Drive client reads its root URL from this property, so every request goes to the
        // local server; tearDown clears it again.
        System.setProperty(GoogleDriveUtils.ROOT_URL_PROPERTY, server.getRootUrl());
        // The account has to exist in the AccountManager, since the no-account test shows a chosen
        // name that is absent from the device fails the sync.
        shadowOf(AccountManager.get(context)).addAccount(new Account(GOOGLE_ACCOUNT, "com.google"));
        AppManager.getInstance().initialize(context);
        SyncSettings.setAccountName(GOOGLE_ACCOUNT);
        // Status starts at Never with an empty message, so each test sees only what its own syncs
        // stored.
        SyncSettings.setStatus(BackupStatus.Never, "");
        // The service keeps one adapter for the process; each test is a new process.
        Field adapter = SyncService.class.getDeclaredField("syncAdapter");
        // The static adapter is cleared so the next onBind in this test creates a new one against
        // the settings just set up.
        adapter.setAccessible(true);
        adapter.set(null, null);
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty(GoogleDriveUtils.ROOT_URL_PROPERTY);
    }

    /** What the host does for a requested sync: bind SyncService and run its adapter with the request's extras. */
    static SyncAdapter runRequestedSync(Context context) throws Exception {
        // The shadow content resolver keeps, per account and authority, how many syncs were
        // requested and the extras of the request.
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(SyncAccounts.getAccount(), AUTHORITY);
        assertTrue("a sync was requested", status.syncRequests > 0);
        // The extras are copied so that the adapter gets its own Bundle rather than the one the
        // shadow keeps.
        Bundle extras = new Bundle(status.syncExtras);
        SyncService service = Robolectric.buildService(SyncService.class).create().get();
        // onBind is checked for a binder before the adapter is read from the static field, which
        // it is expected to hold by then.
        assertNotNull(service.onBind(new Intent("android.content.SyncAdapter")));
        Field field = SyncService.class.getDeclaredField("syncAdapter");
        field.setAccessible(true);
        SyncAdapter adapter = (SyncAdapter) field.get(null);
        // onPerformSync gets no provider client and a fresh SyncResult; results are read back
        // through SyncSettings instead.
        adapter.onPerformSync(SyncAccounts.getAccount(), extras, AUTHORITY, null, new SyncResult());
        // Resetting the count makes the next call's sync-requested check depend on a new
        // requestSync.
        status.syncRequests = 0;
        return adapter;
    }

    private void sync() throws Exception {
        // Requests the sync the way the app does, then runs it at once in this thread.
        SyncAccounts.requestSync(true);
        runRequestedSync(context);
    }

    private NotesRepository repo() {
        return AppManager.getInstance().getSettings();
    }

    private List<String> serverNames() {
        List<String> names = new ArrayList<>();
        for (LocalDriveServer.StoredFile file : server.getFiles()) {
            names.add(file.name);
        }
        Collections.sort(names);
        return names;
    }

    /** Two devices, two app databases: the current one is put aside and the other one opened. */
    private void switchTo(String device) {
        // The repository is closed first so the database file is not held open while it is
        // renamed.
        repo().close();
        File db = context.getDatabasePath("mynotes.db");
        assertTrue(db.renameTo(new File(db.getPath() + "." + currentDevice)));
        File other = new File(db.getPath() + "." + device);
        // On the first switch to a device there is no saved file, so that device opens without the
        // other device's database.
        if (other.exists()) {
            assertTrue(other.renameTo(db));
        }
        currentDevice = device;
        AppManager.getInstance().initialize(context);
        // The account name is set again after initialize, as in setUp.
        SyncSettings.setAccountName(GOOGLE_ACCOUNT);
    }

    private long addNote(String title, String content, Folder folder, Tag tag) {
        Note note = new Note();
        note.setTitle(title);
        note.setContent(content);
        note.setFolder(folder);
        if (tag != null) {
            note.setTags(new HashSet<>(Collections.singleton(tag)));
        }
        return repo().insertNoteRow(note);
    }

    private Folder addFolder(String name) {
        Folder folder = new Folder();
        folder.setName(name);
        repo().insertFolder(folder);
        return folder;
    }

    private Tag addTag(String name) {
        Tag tag = new Tag();
        tag.setName(name);
        repo().insertTag(tag);
        return tag;
    }

    @Test
    public void firstSyncUploadsAppFolderTagAndNoteFilesAndStoresTheLastSyncTime() throws Exception {
        Folder folder = addFolder("Work");
        Tag tag = addTag("red");
        long noteId = addNote("Plan", "first text", folder, tag);
        // Notes are stored on the server in one file per YearQuarter, named from the note's date.
        YearQuarter key = repo().getNoteDetail(noteId).getSqlDate();
        long before = System.currentTimeMillis();

        sync();

        List<String> names = serverNames();
        // Exactly four files: app data, folders, tags and the one quarter the note falls in.
        assertEquals(names.toString(), 4, names.size());
        assertTrue(names.contains("app.json"));
        assertTrue(names.contains("folders.json"));
        assertTrue(names.contains("tags.json"));
        assertTrue(names.contains("notes#" + key + ".json"));
        // Bodies are JSON lists of the items (names and text pass through the app's encoding).
        for (LocalDriveServer.StoredFile file : server.getFiles()) {
            String body = file.getBodyText();
            if (file.name.equals("folders.json")) assertTrue(body, body.contains("\"_id\":" + folder.getId()));
            if (file.name.equals("tags.json")) assertTrue(body, body.contains("\"_id\":" + tag.getId()));
            if (file.name.startsWith("notes#")) assertTrue(body, body.contains("\"_id\":" + noteId));
        }
        // A new process reads the status and both sync times back from storage.
        for (String cache : new String[]{"status", "statusMessage", "statusTime", "lastSyncTime"}) {
            Field field = SyncSettings.class.getDeclaredField(cache);
            field.setAccessible(true);
            field.set(null, null);
        }
        SyncSettings.SyncInfo info = SyncSettings.getSyncInfo();
        assertEquals(info.message, BackupStatus.Success, info.status);
        // The status time and the last sync time are both taken no earlier than the moment before
        // the sync started.
        assertTrue(info.time >= before);
        assertTrue(SyncSettings.getLastSyncTime() >= before);
    }

    @Test
    public void twoDevicesShareNotesEditsDeletionsFoldersAndTags() throws Exception {
        Folder folder = addFolder("Work");
        Tag tag = addTag("red");
        long noteId = addNote("Plan", "first text", folder, tag);
        sync();

        // Device B starts without a database, so the note, its folder and its tag all come from
        // the server.
        switchTo("B");
        sync();
        Note onB = repo().getNoteDetail(noteId);
        assertNotNull("note reached device B", onB);
        assertEquals("first text", onB.getContent());
        assertEquals("Work", onB.getFolder().getName());
        assertEquals("red", onB.getTags().iterator().next().getName());

        // Edit on B, add a folder and a tag on B.
        onB.setContent("edited on B");
        repo().updateNote(onB);
        addFolder("Home");
        addTag("blue");
        // The pause puts B's edits at least a few milliseconds after the times already synced.
        Thread.sleep(5);
        sync();

        // Back on A, the first sync pulls B's edited text and the new folder and tag.
        switchTo("A");
        sync();
        assertEquals("edited on B", repo().getNoteDetail(noteId).getContent());
        List<String> folders = new ArrayList<>();
        for (Object f : repo().listFolders()) folders.add(((Folder) f).getName());
        assertTrue(folders.toString(), folders.contains("Home"));
        List<String> tags = new ArrayList<>();
        for (Object t : repo().listTags()) tags.add(((Tag) t).getName());
        assertTrue(tags.toString(), tags.contains("blue"));

        // Delete on A: the note, the folder "Home" and the tag "blue".
        repo().deleteNotes(new long[]{noteId});
        for (Object f : repo().listFolders()) if (((Folder) f).getName().equals("Home")) repo().deleteFolder((Folder) f);
        for (Object t : repo().listTags()) if (((Tag) t).getName().equals("blue")) repo().deleteTag((Tag) t);
        sync();

        switchTo("B");
        sync();
        assertNull(repo().getNoteDetail(noteId));
        for (Object f : repo().listFolders()) assertFalse(((Folder) f).getName().equals("Home"));
        for (Object t : repo().listTags()) assertFalse(((Tag) t).getName().equals("blue"));
        assertEquals(BackupStatus.Success, SyncSettings.getStatus());
    }

    /**
     * The version of a server file is the "version" number in the JSON held in the file's
     * description; a missing file fails with the list of names on the server.
     */
    private long versionOf(String name) throws Exception {
        for (LocalDriveServer.StoredFile file : server.getFiles()) {
            if (file.name.equals(name)) return new org.json.JSONObject(file.description).getLong("version");
        }
        throw new AssertionError(name + " not on the server: " + serverNames());
    }

    @Test
    public void tagsAndVersionsSyncRight() throws Exception {
        Tag tag = addTag("red");
        long noteId = addNote("Plan", "text", null, tag);
        YearQuarter key = repo().getNoteDetail(noteId).getSqlDate();
        sync();
        // The sync table records the versions of the files it uploaded, locally and remotely.
        assertEquals(versionOf("app.json"), repo().getNoteIdByTitle(GOOGLE_ACCOUNT));
        assertEquals(versionOf("folders.json"), repo().getTagIdByName(GOOGLE_ACCOUNT));
        assertEquals(versionOf("folders.json"), repo().getFolderIdByName(GOOGLE_ACCOUNT));
        assertEquals(versionOf("tags.json"), repo().findNoteIdByPath(GOOGLE_ACCOUNT));
        assertEquals(versionOf("tags.json"), repo().findFolderId(GOOGLE_ACCOUNT));
        assertEquals(versionOf("notes#" + key + ".json"), repo().countNotesInFolder(GOOGLE_ACCOUNT, key));
        assertEquals(versionOf("notes#" + key + ".json"), repo().findNoteIdInFolder(GOOGLE_ACCOUNT, key));
        // With nothing changed, a second sync leaves the server as it is.
        List<LocalDriveServer.StoredFile> before = server.getFiles();
        sync();
        assertEquals(before.size(), server.getFiles().size());
        for (int i = 0; i < before.size(); i++) assertEquals(before.get(i).id, server.getFiles().get(i).id);

        switchTo("B");
        sync();
        Tag onB = (Tag) repo().listTags().get(0);
        assertEquals("red", onB.getName());
        onB.setName("crimson");
        // The renamed tag is passed to isTagInUse; the following sync then gives tags.json a
        // nonzero version.
        repo().isTagInUse(onB);
        sync();
        assertTrue(server.getFiles().toString(), versionOf("tags.json") != 0);

        switchTo("A");
        sync();
        List<String> names = new ArrayList<>();
        for (Object t : repo().listTags()) names.add(((Tag) t).getName());
        // A has only the tag renamed on B, not a second one, and its recorded tags.json version
        // matches the server's.
        assertEquals(Collections.singletonList("crimson"), names);
        assertEquals(versionOf("tags.json"), repo().findFolderId(GOOGLE_ACCOUNT));
        // The note on A keeps its tag, now under the new name.
        assertEquals("crimson", repo().getNoteDetail(noteId).getTags().iterator().next().getName());
    }

    @Test
    public void withoutNetworkTheSyncEndsOffline() throws Exception {
        addNote("Plan", "text", null, null);
        // With the server stopped and no active network the adapter gives up with the offline
        // message and flags the sync as offline.
        server.stop();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);

        sync();

        assertEquals(BackupStatus.Failure, SyncSettings.getStatus());
        assertEquals(context.getString(R.string.status_offline), SyncSettings.getSyncInfo().message);
        assertTrue(SyncSettings.isOffline());
        // A new server is started because tearDown stops the server held in the field.
        server = LocalDriveServer.start(0);
    }

    @Test
    public void aServerRefusalEndsWithItsMessage() throws Exception {
        // Every request to the server now answers 403.
        server.setFailure(403);

        sync();

        assertEquals(BackupStatus.Failure, SyncSettings.getStatus());
        // A 403 gives the sync_error text with the code, followed by the failure text the server
        // sends.
        assertEquals(context.getString(R.string.sync_error, "403") + " Failure set on the local Drive server.",
                SyncSettings.getSyncInfo().message);
        // The refusal comes before any upload, so the server holds no file.
        assertTrue(server.getFiles().isEmpty());
    }

    @Test
    public void otherServerErrorsGiveTheirCodesMessages() throws Exception {
        // A 429 is reported with the bad request message carrying its code, while 500 gives the
        // server-unavailable message with no code.
        server.setFailure(429);
        sync();
        assertEquals(context.getString(R.string.status_bad_request, "429"), SyncSettings.getSyncInfo().message);

        server.setFailure(500);
        sync();
        assertEquals(context.getString(R.string.status_server_unavailable), SyncSettings.getSyncInfo().message);
        assertEquals(BackupStatus.Failure, SyncSettings.getStatus());
    }

    @Test
    public void withoutAGoogleAccountOnTheDeviceNothingIsSent() throws Exception {
        // With no account name chosen, the sync stops with Failure_NoGoogleAccount and its
        // message.
        SyncSettings.setAccountName("");
        sync();
        assertEquals(BackupStatus.Failure_NoGoogleAccount, SyncSettings.getStatus());
        assertEquals(context.getString(R.string.status_no_google_cloud_account), SyncSettings.getSyncInfo().message);

        SyncSettings.setStatus(BackupStatus.Never, "");
        SyncSettings.setAccountName("nobody@example.com"); // chosen once, since removed from the device
        sync();
        assertEquals(BackupStatus.Failure_NoGoogleAccount, SyncSettings.getStatus());
        // A named account that the device lacks fails the same way and uploads nothing.
        assertTrue(server.getFiles().isEmpty());
    }

    @Test
    public void editsOfOneNoteOnTwoDevicesMergeFieldByFieldTheNewestWinning() throws Exception {
        long noteId = addNote("Plan", "first text", null, null);
        sync();
        switchTo("B");
        sync();

        // Both devices edit the note before syncing: A its title, then B its text twice, A's text edit being older.
        switchTo("A");
        Note onA = repo().getNoteDetail(noteId);
        onA.setTitle("Plan from A");
        onA.setContent("text from A");
        repo().updateNote(onA);
        // The pause makes B's text edit, made after this, the newer of the two text edits.
        Thread.sleep(5);
        switchTo("B");
        Note onB = repo().getNoteDetail(noteId);
        onB.setContent("text from B");
        repo().updateNote(onB);
        // B syncs first and A afterwards, yet B's text must still win because it is the newer
        // edit; the final sync on B brings A's title there.
        sync();
        switchTo("A");
        sync();
        switchTo("B");
        sync();

        // Both devices end with A's title and B's text, each field taken from the newer edit of
        // that field.
        for (String device : new String[]{"A", "B"}) {
            if (!device.equals(currentDevice)) switchTo(device);
            Note note = repo().getNoteDetail(noteId);
            assertEquals(device, "Plan from A", note.getTitle());
            assertEquals(device, "text from B", note.getContent());
        }
    }
}

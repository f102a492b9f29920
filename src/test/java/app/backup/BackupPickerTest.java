/*
 * Drives the backups screen, reached from Settings, through three picker flows: saving a backup to
 * a picked document, restoring and previewing a picked backup, and refusing a picked file by its
 * extension. Docs answers as the document provider for the DOCS authority and maps each document
 * uri to the file of the same name in a temporary folder; doc() builds those uris. setUp must run
 * first: it resets FileProvider's cache, makes the folder and registers the provider. answerPicker
 * takes the next activity started for result, checks its action and feeds it a result, as the
 * system picker would.
 */
package app.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static net.dalbetro.android.mynotes.controller.backup.ManageBackupsActivityTest.clickPositive;
import static net.dalbetro.android.mynotes.controller.backup.ManageBackupsActivityTest.fragment;
import static net.dalbetro.android.mynotes.controller.backup.ManageBackupsActivityTest.idle;
import static net.dalbetro.android.mynotes.controller.backup.ManageBackupsActivityTest.rows;
import static net.dalbetro.android.mynotes.controller.backup.ManageBackupsActivityTest.waitUntil;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.about.AppPreferences;
import app.core.AppManager;
import app.notes.Note;
import net.dalbetro.android.mynotes.R;
import net.dalbetro.android.mynotes.controller.backup.PreviewBackupActivity;
import net.dalbetro.android.mynotes.controller.backup.SelectedStorageBackupsActivity;
import net.dalbetro.android.mynotes.controller.settings.Screens;
import net.dalbetro.android.mynotes.controller.settings.SettingsActivity;
import notes.db.NotesRepository;

/**
 * The Android 10+ path: backups saved to and opened from a document the system file picker hands
 * back, reached from the launcher (drawer, Settings, Backups). The test answers each picker that the
 * screen starts, as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupPickerTest {
    /**
     * The authority that doc() builds uris under and that setUp registers Docs for.
     */
    private static final String DOCS = "com.android.externalstorage.documents";

    /** The system's document provider, as the picker hands a document of it back. */
    public static class Docs extends ContentProvider {
        /**
         * Static so that setUp can point the provider instance Robolectric creates at each test's
         * fresh folder.
         */
        public static File dir;
        @Override public boolean onCreate() { return true; }
        /**
         * Only the display name is answered, taken from the decoded last segment. For example,
         * "primary:Download/saved.bkp" gives the File name "saved.bkp".
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
            c.addRow(new Object[] { new File(Uri.decode(uri.getLastPathSegment())).getName() });
            return c;
        }
        /**
         * The "primary:Download/" prefix is dropped and the file is looked up by name in dir. The
         * mode the caller passes, such as "r" or "w", is turned into descriptor flags.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(dir, new File(uri.getLastPathSegment()).getName()),
                    ParcelFileDescriptor.parseMode(mode));
        }
        /**
         * Any call is treated as a delete of the document in EXTRA_URI, the extra that
         * DocumentsContract's delete request carries; the method name is not checked.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI);
            new File(dir, new File(uri.getLastPathSegment()).getName()).delete();
            return new Bundle();
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    Context context;
    NotesRepository repo;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        context = RuntimeEnvironment.getApplication();
        // Storage is marked mounted and write permission granted before AppManager is initialized.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppManager.getInstance().initialize(context);
        // repo is the app's own notes database, which the launcher screens show and backups are
        // made from.
        repo = AppManager.getInstance().getSettings();
        // FileProvider keeps its roots in a static cache, but each test has other storage dirs.
        ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
        // A fresh temporary folder per test, so a file saved by one test is never seen by another.
        Docs.dir = Files.createTempDirectory("docs").toFile();
        // After this, content resolver requests for doc() uris reach Docs.
        Robolectric.buildContentProvider(Docs.class).create(DOCS);
    }

    static Uri doc(String name) {
        // For example, doc("saved.bkp") names the document "primary:Download/saved.bkp".
        // Uri.encode escapes the colon and the slash, so the whole name stays one path segment.
        return Uri.parse("content://" + DOCS + "/document/" + Uri.encode("primary:Download/" + name));
    }

    /**
     * Inserts the row directly and returns the id that insertNoteRow set on the note.
     */
    long addNote(String title) {
        Note note = new Note();
        note.setTitle(title);
        note.setContent(title + " text");
        note.setDateCreated(System.currentTimeMillis());
        note.setDateUpdated(System.currentTimeMillis());
        repo.insertNoteRow(note);
        return note.getId();
    }

    static String text(DialogFragment dialog, int id) {
        return ((TextView) dialog.getDialog().findViewById(id)).getText().toString();
    }

    /**
     * The neutral button opens the info dialog's options menu. The item is then invoked on the
     * PopupMenu read from the private optionsMenu field, and idle() lets the chosen action run.
     */
    static void pickFromInfoMenu(DialogFragment info, int itemId) throws Exception {
        ((AlertDialog) info.getDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        java.lang.reflect.Field f = info.getClass().getDeclaredField("optionsMenu");
        f.setAccessible(true);
        ((androidx.appcompat.widget.PopupMenu) f.get(info)).getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    /** Drawer, Settings, Backups, on the host's SDK 35. */
    static SelectedStorageBackupsActivity openBackups() {
        SettingsActivity settings = Screens.openSettings(Screens.startApp());
        Screens.tap(settings, R.string.backups_caption);
        SelectedStorageBackupsActivity host = Screens.next(settings, SelectedStorageBackupsActivity.class);
        // Clearing the queue means the next started intent the tests see is one the backups screen
        // starts, not the one that opened it.
        shadowOf(host).clearNextStartedActivities();
        return host;
    }

    /** The picker that the screen has started, answered with this result; returns its intent. */
    static Intent answerPicker(Activity host, String action, int resultCode, Intent result) {
        // Waits until a start for result appears, then takes it and clears the queue, so a later
        // call sees only the next picker.
        waitUntil(() -> shadowOf(host).peekNextStartedActivityForResult() != null);
        Intent picker = shadowOf(host).getNextStartedActivityForResult().intent;
        shadowOf(host).clearNextStartedActivities();
        // The action tells a save picker (ACTION_CREATE_DOCUMENT) from an open picker
        // (ACTION_OPEN_DOCUMENT).
        assertEquals(action, picker.getAction());
        // Delivers the result to the host against the picker's request code, as the system does
        // after a choice.
        shadowOf(host).receiveResult(picker, resultCode, result);
        return picker;
    }

    @Test
    public void backupIsSavedToTheDocumentThePickerReturns() throws Exception {
        addNote("Plain");
        SelectedStorageBackupsActivity host = openBackups();
        Screens.tap(host, R.string.create_backup);
        waitUntil(() -> shadowOf(host).peekNextStartedActivityForResult() != null);
        // The suggested name is stored before the picker opens. It must be MyNotesBackup_, eight
        // digits, an underscore, four digits and .bkp; String.valueOf prints "null" in the failure
        // message when nothing was stored.
        String temp = AppPreferences.getSelectedStorageBackupTempFileName();
        assertTrue(String.valueOf(temp), temp != null && temp.matches("MyNotesBackup_\\d{8}_\\d{4}\\.bkp"));

        // The picker is left without a choice: the retry is offered, and Continue opens it again.
        Intent picker = answerPicker(host, Intent.ACTION_CREATE_DOCUMENT, Activity.RESULT_CANCELED, null);
        // Both the first picker and the retried one offer the stored name as their title.
        assertEquals(temp, picker.getStringExtra(Intent.EXTRA_TITLE));
        assertNotNull(picker.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI));
        clickPositive(fragment(host, "retryBackupToSelectedStorage"));
        // This answer picks doc("saved.bkp"), so the backup is written through Docs.openFile into
        // Docs.dir/saved.bkp.
        picker = answerPicker(host, Intent.ACTION_CREATE_DOCUMENT, Activity.RESULT_OK, new Intent().setData(doc("saved.bkp")));
        assertEquals(temp, picker.getStringExtra(Intent.EXTRA_TITLE));

        // The info dialog appears once writing ends, so the file checks below only run after that.
        waitUntil(() -> fragment(host, "backupInfo") != null);
        File saved = new File(Docs.dir, "saved.bkp");
        assertTrue(saved.length() > 0);
        // isValidZip checks that the file is a readable archive, beyond having nonzero length.
        assertTrue(ZipHelper.isValidZip(saved));
        List<String> rows = rows(fragment(host, "backupInfo"));
        // Rows are label=value strings. The file name row shows the display name that Docs.query
        // returned for the picked document.
        assertTrue(rows.toString(), rows.contains(context.getString(R.string.backup_info_file_name) + "=saved.bkp"));

        DialogFragment info = fragment(host, "backupInfo");
        pickFromInfoMenu(info, R.id.action_share_backup_file);
        // The share goes through a chooser, so the ACTION_SEND intent is read from its
        // EXTRA_INTENT.
        Intent share = shadowOf(host).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("application/zip", share.getType());
        // The bytes read through the shared stream must equal the saved document's bytes.
        try (java.io.InputStream in = context.getContentResolver().openInputStream(share.getParcelableExtra(Intent.EXTRA_STREAM))) {
            assertTrue(java.util.Arrays.equals(Files.readAllBytes(saved.toPath()), in.readAllBytes()));
        }
        pickFromInfoMenu(info, R.id.action_delete_backup_file);
        // Confirming the delete dialog reaches Docs.call, which removes the file. The test then
        // polls until the file is gone and the deleted toast is the latest one.
        clickPositive(fragment(host, "delete"));
        waitUntil(() -> !saved.exists());
        waitUntil(() -> context.getString(R.string.toast_file_deleted).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void pickedBackupIsRestoredAndPreviewed() throws Exception {
        long plain = addNote("Plain");
        long other = addNote("Other");
        // backup() returns the name of a file in the app's backups folder; the file is copied into
        // Docs.dir under a backup-style name.
        String name = AppManager.getInstance().getNoteRepository().backup();
        assertNotNull(name);
        File made = BackupHelper.getBackupFileIn(context, name);
        Files.copy(made.toPath(), new File(Docs.dir, "MyNotesBackup_20260301_0915.bkp").toPath());
        // Both notes are deleted after the backup, so their titles coming back can only come from
        // the restore.
        repo.deleteNotes(new long[] {plain, other});
        Uri picked = doc("MyNotesBackup_20260301_0915.bkp");
        SelectedStorageBackupsActivity host = openBackups();

        Screens.tap(host, R.string.options_dialog_title);
        // The same Docs document is picked here and again for the preview below.
        Intent picker = answerPicker(host, Intent.ACTION_OPEN_DOCUMENT, Activity.RESULT_OK, new Intent().setData(picked));
        assertNotNull(picker.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI));
        DialogFragment restore = fragment(host, "restoreBackupConfirm");
        // The confirmation shows the picked document's display name and a created date whose year
        // matches the digits in that name.
        assertEquals("MyNotesBackup_20260301_0915.bkp", text(restore, R.id.backup_created_from_text));
        assertTrue(text(restore, R.id.backup_created_date_text), text(restore, R.id.backup_created_date_text).contains("2026"));
        clickPositive(restore);
        // The restoreBackup progress dialog is gone once the restore ends.
        waitUntil(() -> fragment(host, "restoreBackup") == null);
        assertEquals(context.getString(R.string.import_completed), ShadowToast.getTextOfLatestToast());
        assertEquals("Plain", repo.getNoteDetail(plain).getTitle());
        assertEquals("Other", repo.getNoteDetail(other).getTitle());

        // Preview: the picker, the confirmation, the check, then the preview screen.
        repo.deleteNotes(new long[] {plain});
        // Reset so that the toast checked after the preview restore is that restore's own.
        ShadowToast.reset();
        Screens.tap(host, R.string.restore_backup);
        picker = answerPicker(host, Intent.ACTION_OPEN_DOCUMENT, Activity.RESULT_OK, new Intent().setData(picked));
        // A location outside the backups folder was picked before, so this picker opens there instead.
        assertNull(picker.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI));
        // Confirming starts the backup check, then PreviewBackupActivity, which is why the test
        // waits for a started activity.
        clickPositive(fragment(host, "previewBackupConfirm"));
        waitUntil(() -> shadowOf(host).peekNextStartedActivity() != null);
        PreviewBackupActivity preview = Screens.next(host, PreviewBackupActivity.class);
        // The preview receives the picked document's display name in the
        // SelectedStorageBackupFileName extra.
        assertEquals("MyNotesBackup_20260301_0915.bkp", preview.getIntent().getStringExtra("SelectedStorageBackupFileName"));

        // Only plain was deleted this time, so its title coming back shows the restore done from
        // the preview's big button.
        preview.findViewById(R.id.big_fab).performClick();
        clickPositive(fragment(preview, "restoreBackupConfirm"));
        waitUntil(() -> fragment(preview, "restoreBackup") == null);
        assertEquals(context.getString(R.string.import_completed), ShadowToast.getTextOfLatestToast());
        assertEquals("Plain", repo.getNoteDetail(plain).getTitle());
    }

    @Test
    public void pickedFileThatIsNoBackupIsRefusedByItsName() throws Exception {
        // The file has readable content; the test expects it to be refused by its name alone.
        Files.write(new File(Docs.dir, "notes.txt").toPath(), "text".getBytes("UTF-8"));
        SelectedStorageBackupsActivity host = openBackups();

        Screens.tap(host, R.string.options_dialog_title);
        answerPicker(host, Intent.ACTION_OPEN_DOCUMENT, Activity.RESULT_OK, new Intent().setData(doc("notes.txt")));
        // No restore confirmation is shown. The info dialog's message joins the cannot-be-opened
        // line, a blank line, the invalid-file line and the expected-type line filled with "bkp".
        assertNull(fragment(host, "restoreBackupConfirm"));
        DialogFragment error = fragment(host, "info");
        assertEquals(context.getString(R.string.backup_file_can_not_be_opened) + "\n\n" + context.getString(R.string.invalid_backup_file)
                + " " + context.getString(R.string.invalid_backup_file_type, "bkp"),
                ((TextView) error.getDialog().findViewById(android.R.id.message)).getText().toString());
    }
}

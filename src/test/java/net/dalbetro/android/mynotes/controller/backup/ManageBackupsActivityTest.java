/*
 * Tests for backups on legacy external storage, driven through ManageBackupsActivity's UI under
 * Robolectric. Covered cases: making a backup zip, listing it, describing it, previewing its
 * notes, restoring all or some of them, sharing it, deleting it, refusing broken files, the
 * storage permission, unmounted storage, and name clashes. `start()` fakes SDK_INT as P and walks
 * from the launcher to the screen, and `tearDown` puts SDK_INT back. Many steps finish only after
 * queued work, so `idle` and `waitUntil` pump the main looper until a condition holds. Every test
 * shares the NotesRepository from the AppManager singleton, and the backups directory on external
 * storage.
 */
package net.dalbetro.android.mynotes.controller.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import app.core.AppManager;
import app.notes.Folder;
import app.notes.Note;
import app.notes.Tag;
import app.ui.ListDialogFragment;
import backup.dialog.BackupInfoFragment;
import net.dalbetro.android.mynotes.R;
import net.dalbetro.android.mynotes.controller.settings.Screens;
import net.dalbetro.android.mynotes.controller.settings.SettingsActivity;
import notes.db.NotesRepository;

/** Backups on the device's storage, made and managed from ManageBackupsActivity. */
@RunWith(RobolectricTestRunner.class)
public class ManageBackupsActivityTest {

    /**
     * Read when the test instance is built, before start() overwrites SDK_INT, so tearDown can
     * restore the real value.
     */
    final int sdk = Build.VERSION.SDK_INT;
    Context context;
    NotesRepository repo;

    @Before
    public void setUp() {
        // Mounted storage is the default; the unmounted-storage test overrides this before it
        // starts the screen.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        context = RuntimeEnvironment.getApplication();
        // Write permission is granted by default; the permission test denies it again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppManager.getInstance().initialize(context);
        repo = AppManager.getInstance().getSettings();
        // FileProvider keeps its roots in a static cache, but each test has other storage dirs.
        ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 1000 times with a 10 ms sleep, so it gives up after about 10 s plus idle time by
     * failing with "timed out".
     */
    public static void waitUntil(BooleanSupplier done) {
        for (int i = 0; i < 1000; i++) {
            idle();
            if (done.getAsBoolean()) return;
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        fail("timed out");
    }

    /**
     * Idles first so pending fragment transactions are committed; returns null when no fragment
     * has the tag, and the unchecked cast only fails where the caller assigns it.
     */
    public static <T extends Fragment> T fragment(Activity activity, String tag) {
        idle();
        @SuppressWarnings("unchecked") T f = (T) activity.getFragmentManager().findFragmentByTag(tag);
        return f;
    }

    /**
     * Assumes the dialog is an AlertDialog; idling afterwards lets the click's effects run before
     * the caller checks them.
     */
    public static void clickPositive(DialogFragment dialog) {
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Rows come out as "label=value" strings in adapter order; with no adapter the list is empty.
     */
    public static List<String> rows(DialogFragment dialog) {
        ListAdapter adapter = ((ListView) dialog.getDialog().findViewById(R.id.listView)).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            ListDialogFragment.Item item = (ListDialogFragment.Item) adapter.getItem(i);
            rows.add(item.getLabel() + "=" + item.getValue());
        }
        return rows;
    }

    /**
     * Backups are expected at this fixed path under the external storage root; the tests read and
     * write files there directly.
     */
    static File backupsDir() {
        return new File(Environment.getExternalStorageDirectory(), "DalbeTro/MyNotes/Backups");
    }

    long addNote(String title, String text) {
        Note note = new Note();
        note.setTitle(title);
        note.setContent(text);
        note.setDateCreated(System.currentTimeMillis());
        note.setDateUpdated(System.currentTimeMillis());
        repo.insertNoteRow(note);
        // The id is read back from the note object after insertion, not taken from insertNoteRow's
        // return value.
        return note.getId();
    }

    /** Notes "Plain", "Filed" in folder Work and "Tagged" with tag red; returns their ids. */
    long[] addNotes() {
        Folder folder = new Folder();
        folder.setName("Work");
        long folderId = repo.insertFolder(folder);
        Tag tag = new Tag();
        tag.setName("red");
        repo.insertTag(tag);
        long plain = addNote("Plain", "plain text");
        long filed = addNote("Filed", "filed text");
        // The note is reloaded, given the folder and saved again, because it was inserted without
        // one.
        Note n = repo.getNoteDetail(filed);
        n.setFolder(repo.getFolderById(folderId));
        repo.updateNote(n);
        long tagged = addNote("Tagged", "tagged text");
        n = repo.getNoteDetail(tagged);
        // The tag set holds just the stored tag, fetched by the id that insertTag left on the
        // object.
        n.setTags(new HashSet<>(Arrays.asList(repo.getTagById(tag.getId()))));
        repo.updateNote(n);
        // Callers index this array as 0 = Plain, 1 = Filed, 2 = Tagged.
        return new long[] {plain, filed, tagged};
    }

    /** From the launcher: drawer, Settings, Backups, on legacy storage (below API 29), where that row opens this screen. */
    static ManageBackupsActivity start() {
        // Build.VERSION_CODES.P is API 28, below 29, so the app takes its legacy-storage path; the
        // value stays until tearDown.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        SettingsActivity settings = Screens.openSettings(Screens.startApp());
        Screens.tap(settings, R.string.backups_caption);
        // Takes the activity that the Backups row started and builds it as a
        // ManageBackupsActivity.
        return Screens.next(settings, ManageBackupsActivity.class);
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    static ListView backupList(Activity activity) {
        return activity.findViewById(android.R.id.list);
    }

    /** Create in the menu, OK in the confirmation; waits for the "backup created" info dialog. */
    static BackupInfoFragment createBackup(ManageBackupsActivity activity) {
        // Runs the options item as a tap would; the confirmation dialog appears under the tag
        // createBackup.
        shadowOf(activity).clickMenuItem(R.id.action_create_backup);
        clickPositive(fragment(activity, "createBackup"));
        // The info dialog comes only after the backup is written, so this polls for it.
        waitUntil(() -> fragment(activity, "backupInfo") != null);
        return fragment(activity, "backupInfo");
    }

    @Test
    public void createdBackupHoldsEveryNoteIsListedAndDescribed() throws Exception {
        long[] ids = addNotes();
        ManageBackupsActivity activity = start();
        // No backup exists yet, so the list starts empty.
        assertEquals(0, backupList(activity).getAdapter().getCount());

        BackupInfoFragment info = createBackup(activity);

        File[] files = backupsDir().listFiles();
        assertEquals(1, files.length);
        File backup = files[0];
        // For example MyNotesBackup_20260101_1200.bkp: 8 digits for the date and 4 for the hour
        // and minute.
        assertTrue(backup.getName(), backup.getName().matches("MyNotesBackup_\\d{8}_\\d{4}\\.bkp"));
        List<String> entries = new ArrayList<>();
        StringBuilder notes = new StringBuilder();
        // Every entry is read as UTF-8 and appended to one string, so the checks below can match
        // text in any entry.
        try (ZipFile zip = new ZipFile(backup)) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                entries.add(entry.getName());
                notes.append(new String(zip.getInputStream(entry).readAllBytes(), "UTF-8"));
            }
        }
        // containsAll accepts further entries beside these three.
        assertTrue(entries.toString(), entries.containsAll(Arrays.asList("header.json", "folders.json", "notes_1.json")));
        String all = notes.toString();
        // A plain substring match, so it depends on key order and on the JSON having no spaces.
        assertTrue(all, all.contains("\"appId\":\"dalbetro.mynotes\",\"version\":2"));
        // Each note must open an object as {"_id":<id>, somewhere in the backup.
        for (long id : ids) assertTrue(all, all.contains("{\"_id\":" + id + ","));
        Note filed = repo.getNoteDetail(ids[1]);
        Note tagged = repo.getNoteDetail(ids[2]);
        // The folder and tags are checked as objects under a "v" key; for tags only the opening of
        // the array with the first tag id is matched.
        assertTrue(all, all.contains("\"folder\":{\"v\":" + filed.getFolder().getId() + ","));
        assertTrue(all, all.contains("\"tags\":{\"v\":[" + tagged.getTags().iterator().next().getId() + "]"));

        // A freshly made backup gets the "created" title, unlike the plain title used when a row
        // is tapped.
        assertEquals(context.getString(R.string.backup_info_title_created), String.valueOf(shadowOf(info.getDialog()).getTitle()));
        List<String> rows = rows(info);
        // Four rows in this order: date, file name, size, location.
        assertEquals(4, rows.size());
        // The expected date is derived from the file name through parseBackupDate, then formatted
        // in the Long style.
        assertEquals(context.getString(R.string.backup_info_date) + "=" + app.about.NoteFormatter.formatDateTime(
                app.core.DateFormatStyle.Long, app.backup.BackupHelper.parseBackupDate(backup.getName())), rows.get(0));
        assertEquals(context.getString(R.string.backup_info_file_name) + "=" + backup.getName(), rows.get(1));
        assertEquals(context.getString(R.string.backup_info_size) + "=" + app.util.StringUtils.formatFileSize(backup.length(), true), rows.get(2));
        assertEquals(context.getString(R.string.backup_info_location) + "=" + backupsDir().getAbsolutePath(), rows.get(3));

        // The list only picks up the new file after the dialog appears, so it is polled.
        waitUntil(() -> backupList(activity).getAdapter().getCount() == 1);
    }

    /** The backup row's "more" icon, then the item of its popup. */
    static void pickFromRowMenu(ManageBackupsActivity activity, int itemId) throws Exception {
        // The helper always uses the first row, so it waits until exactly one backup is listed.
        waitUntil(() -> backupList(activity).getAdapter().getCount() == 1);
        ListView list = backupList(activity);
        // measure(0, 0) passes UNSPECIFIED specs; laying the list out in 320 by 2000 px makes it
        // create its row views, without which getChildAt(0) is null.
        list.measure(0, 0);
        list.layout(0, 0, 320, 2000);
        list.getChildAt(0).findViewById(R.id.backup_more).performClick();
        // The popup opened by the click is held in the private field moreMenu; it is reached by
        // reflection, and its item is run as if tapped.
        java.lang.reflect.Field f = ManageBackupsActivity.class.getDeclaredField("moreMenu");
        f.setAccessible(true);
        ((androidx.appcompat.widget.PopupMenu) f.get(activity)).getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    /** A made backup with the info dialog closed. */
    static File madeBackup(ManageBackupsActivity activity) {
        // Closes the info dialog. listFiles()[0] is the new backup only while it is the only file
        // in the directory.
        clickPositive(createBackup(activity));
        return backupsDir().listFiles()[0];
    }

    static List<Long> rowIds(Activity activity) {
        android.widget.ExpandableListView list = activity.findViewById(android.R.id.list);
        // Laying out the list makes its rows exist; child rows without a left_block, or whose tag
        // is not a Long, are skipped.
        list.measure(0, 0);
        list.layout(0, 0, 320, 2000);
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            android.view.View block = list.getChildAt(i).findViewById(R.id.left_block);
            if (block != null && block.getTag() instanceof Long) ids.add((Long) block.getTag());
        }
        return ids;
    }

    static android.view.View row(Activity activity, long noteId) {
        android.widget.ExpandableListView list = activity.findViewById(android.R.id.list);
        // Called only for its layout side effect, so getChildAt below finds rows.
        rowIds(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            android.view.View block = list.getChildAt(i).findViewById(R.id.left_block);
            // The tag is compared as a boxed Long, so a tag stored as another number type would
            // not match.
            if (block != null && Long.valueOf(noteId).equals(block.getTag())) return list.getChildAt(i);
        }
        throw new AssertionError("no row for " + noteId);
    }

    /** Preview from the row menu: the check runs, then the preview screen the app asks for is started. */
    static PreviewBackupActivity openPreview(ManageBackupsActivity activity, int notes) throws Exception {
        pickFromRowMenu(activity, R.id.action_backup_preview);
        // peekNextStartedActivity waits without consuming the start; getNextStartedActivity then
        // takes it.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        android.content.Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreviewBackupActivity.class.getName(), intent.getComponent().getClassName());
        PreviewBackupActivity preview = Robolectric.buildActivity(PreviewBackupActivity.class, intent).setup().visible().get();
        // The preview is ready once it shows the expected number of note rows.
        waitUntil(() -> rowIds(preview).size() == notes);
        return preview;
    }

    @Test
    public void previewListsTheBackupsNotesAndPagesThroughThem() throws Exception {
        long[] ids = addNotes();
        ManageBackupsActivity activity = start();
        madeBackup(activity);
        // Plain is deleted after the backup, so the preview still lists it while the database does
        // not have it.
        repo.deleteNotes(new long[] {ids[0]});

        PreviewBackupActivity preview = openPreview(activity, 3);
        assertTrue(rowIds(preview).containsAll(Arrays.asList(ids[0], ids[1], ids[2])));
        assertNull(repo.getNoteDetail(ids[0]));
        assertNotNull(preview.getFragmentManager().findFragmentById(R.id.navigationFragment));
        assertNotNull(shadowOf(preview).getOptionsMenu().findItem(R.id.menu_search));

        row(preview, ids[0]).performClick();
        android.content.Intent open = shadowOf(preview).getNextStartedActivity();
        assertEquals(PreviewNoteActivity.class.getName(), open.getComponent().getClassName());
        PreviewNoteActivity pager = Robolectric.buildActivity(PreviewNoteActivity.class, open).setup().visible().get();
        idle();
        androidx.viewpager.widget.ViewPager viewPager = pager.findViewById(R.id.notesPager);
        // One pager page per note in the backup.
        assertEquals(3, viewPager.getAdapter().getCount());
        List<String> titles = new ArrayList<>();
        // Page order is not assumed, so the titles are collected and compared as a set; each page
        // is selected first, so its fragment has a view.
        for (int i = 0; i < 3; i++) {
            viewPager.setCurrentItem(i);
            idle();
            titles.add(pageTitle(pager, i));
        }
        assertTrue(titles.toString(), titles.containsAll(Arrays.asList("Plain", "Filed", "Tagged")));

        // The current page is moved to Plain, so the Restore menu item acts on that note.
        viewPager.setCurrentItem(titles.indexOf("Plain"));
        idle();
        shadowOf(pager).clickMenuItem(R.id.action_restore);
        clickPositive(fragment(pager, "restoreNotesConfirm"));
        assertEquals("Plain", repo.getNoteDetail(ids[0]).getTitle());
        // 3 counts the restored Plain together with Filed and Tagged.
        assertEquals(3, repo.getStarredNoteIds().length);
    }

    static String pageTitle(Activity pager, int position) {
        for (Fragment f : pager.getFragmentManager().getFragments()) {
            // The default of -1 keeps fragments with no Position argument from matching position
            // 0.
            if (f.getView() != null && f.getArguments() != null && f.getArguments().getInt("Position", -1) == position) {
                return ((android.widget.TextView) f.getView().findViewById(R.id.textTitle)).getText().toString();
            }
        }
        throw new AssertionError("no page " + position);
    }

    @Test
    public void restoringAllFromTheBackupBringsBackDeletedNotes() throws Exception {
        long[] ids = addNotes();
        ManageBackupsActivity activity = start();
        madeBackup(activity);
        // Plain and Tagged are deleted, and Later is added after the backup, before restoring all.
        repo.deleteNotes(new long[] {ids[0], ids[2]});
        addNote("Later", "made after the backup");

        pickFromRowMenu(activity, R.id.action_restore);
        DialogFragment confirm = fragment(activity, "restoreBackupConfirm");
        ((android.widget.CheckBox) confirm.getDialog().findViewById(R.id.etSavePassword)).setChecked(true);
        clickPositive(confirm);
        // The restore has finished once the fragment tagged restoreBackup is gone.
        waitUntil(() -> fragment(activity, "restoreBackup") == null);

        assertEquals(context.getString(R.string.import_completed), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals("Plain", repo.getNoteDetail(ids[0]).getTitle());
        assertEquals("Tagged", repo.getNoteDetail(ids[2]).getTitle());
        assertEquals("red", repo.getNoteDetail(ids[2]).getTags().iterator().next().getName());
        assertEquals("Work", repo.getNoteDetail(ids[1]).getFolder().getName());
        // The expected 4 matches the three backed-up notes plus Later.
        assertEquals(4, repo.getStarredNoteIds().length);
    }

    /** Long-clicks the note's row in the preview, then Restore in the action mode, and confirms. */
    static void restoreFromPreview(PreviewBackupActivity preview, boolean asCopy, long... noteIds) {
        android.widget.ExpandableListView list = preview.findViewById(android.R.id.list);
        for (long noteId : noteIds) {
            android.view.View r = row(preview, noteId);
            // Calls the list's long-click listener directly, with the position from
            // getPositionForView and an id of 0.
            list.getOnItemLongClickListener().onItemLongClick(list, r, list.getPositionForView(r), 0);
            idle();
        }
        // The action item is delivered straight to the activity with a null action mode and a fake
        // menu item.
        preview.onActionItemClicked(null, new org.robolectric.fakes.RoboMenuItem(R.id.action_restore));
        DialogFragment confirm = fragment(preview, "restoreNotesConfirm");
        ((android.widget.CheckBox) confirm.getDialog().findViewById(R.id.etSecureRemove)).setChecked(asCopy);
        clickPositive(confirm);
    }

    @Test
    public void restoringSelectedNotesFromThePreviewAddsJustThose() throws Exception {
        long[] ids = addNotes();
        ManageBackupsActivity activity = start();
        madeBackup(activity);
        repo.deleteNotes(new long[] {ids[0], ids[2]});
        PreviewBackupActivity preview = openPreview(activity, 3);

        // Restoring Plain without the copy option brings it back under its old id, and Tagged
        // stays missing: the count goes from 1 to 2.
        restoreFromPreview(preview, false, ids[0]);
        assertEquals("Plain", repo.getNoteDetail(ids[0]).getTitle());
        assertNull(repo.getNoteDetail(ids[2]));
        assertEquals(2, repo.getStarredNoteIds().length);

        // With asCopy set, Filed is added again beside the existing Filed: the count is 3, and two
        // notes are titled Filed.
        restoreFromPreview(preview, true, ids[1]);
        assertEquals(3, repo.getStarredNoteIds().length);
        int filed = 0;
        for (long id : repo.getStarredNoteIds()) if ("Filed".equals(repo.getNoteDetail(id).getTitle())) filed++;
        assertEquals(2, filed);
        assertNull(repo.getNoteDetail(ids[2]));

        // Plain is already back, so only Tagged adds to the count: 3 becomes 4. A restore of
        // several notes finishes later, so it is polled.
        restoreFromPreview(preview, false, ids[0], ids[2]);
        waitUntil(() -> fragment(preview, "restoreNotes") == null && repo.getNoteDetail(ids[2]) != null);
        assertEquals("Tagged", repo.getNoteDetail(ids[2]).getTitle());
        assertEquals(4, repo.getStarredNoteIds().length);
    }

    @Test
    public void backupIsSharedAndDeletedFromItsMenu() throws Exception {
        addNote("Plain", "plain text");
        ManageBackupsActivity activity = start();
        File backup = madeBackup(activity);

        pickFromRowMenu(activity, R.id.action_backup_share);
        android.content.Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser wraps the real share intent in EXTRA_INTENT.
        android.content.Intent share = chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        assertEquals(android.content.Intent.ACTION_SEND, share.getAction());
        assertEquals("application/zip", share.getType());
        android.net.Uri stream = share.getParcelableExtra(android.content.Intent.EXTRA_STREAM);
        // The shared content URI must read back the same bytes as the backup file; the
        // FileProvider cache cleared in setUp makes the URI resolve against this test's storage.
        try (java.io.InputStream in = context.getContentResolver().openInputStream(stream)) {
            assertTrue(Arrays.equals(java.nio.file.Files.readAllBytes(backup.toPath()), in.readAllBytes()));
        }

        pickFromRowMenu(activity, R.id.action_backup_delete);
        clickPositive(fragment(activity, "deleteBackupConfirm"));
        assertFalse(backup.exists());
        assertEquals(context.getString(R.string.bkp_file_deleted), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        waitUntil(() -> backupList(activity).getAdapter().getCount() == 0);
    }

    /** A copy of the backup with header.json replaced (null: left out). */
    static File rewritten(File backup, String name, String header) throws Exception {
        // The copy is written next to the source backup, in the backups directory.
        File out = new File(backup.getParentFile(), name);
        try (ZipFile zip = new ZipFile(backup);
             java.util.zip.ZipOutputStream zos = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(out))) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                byte[] bytes = zip.getInputStream(entry).readAllBytes();
                if (entry.getName().equals("header.json")) {
                    // A null header leaves header.json out; every other entry is copied with its
                    // bytes, in the original order.
                    if (header == null) continue;
                    bytes = header.getBytes("UTF-8");
                }
                // Each entry is given a new ZipEntry with only its name, so the copy does not
                // carry the source entry's other metadata.
                zos.putNextEntry(new ZipEntry(entry.getName()));
                zos.write(bytes);
                zos.closeEntry();
            }
        }
        return out;
    }

    static String message(DialogFragment dialog) {
        return ((android.widget.TextView) dialog.getDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Restore (replacing) of the only listed backup; returns the message the app shows. */
    static String refusedRestore(ManageBackupsActivity activity) throws Exception {
        pickFromRowMenu(activity, R.id.action_restore);
        // This is the same restore path as the restore-all test, but here the app is expected to
        // refuse and show the dialog tagged info.
        DialogFragment confirm = fragment(activity, "restoreBackupConfirm");
        ((android.widget.CheckBox) confirm.getDialog().findViewById(R.id.etSavePassword)).setChecked(true);
        clickPositive(confirm);
        waitUntil(() -> fragment(activity, "info") != null);
        DialogFragment info = fragment(activity, "info");
        String text = message(info);
        clickPositive(info);
        return text;
    }

    @Test
    public void fileThatIsNotAValidBackupIsRefusedAndTheDatabaseIsUnchanged() throws Exception {
        long[] ids = addNotes();
        ManageBackupsActivity activity = start();
        File good = madeBackup(activity);
        // Deleting Plain and renaming Filed after the backup makes any restore from a bad file
        // show up in the checks below.
        repo.deleteNotes(new long[] {ids[0]});
        Note filed = repo.getNoteDetail(ids[1]);
        filed.setTitle("Renamed");
        repo.updateNote(filed);
        File noHeader = rewritten(good, "a.tmp", null);
        File otherApp = rewritten(good, "b.tmp", "{\"appId\":\"other.app\",\"version\":2}");
        File newer = rewritten(good, "c.tmp", "{\"appId\":\"dalbetro.mynotes\",\"version\":3}");
        File notZip = new File(backupsDir(), "d.tmp");
        java.nio.file.Files.write(notZip.toPath(), "not a zip".getBytes("UTF-8"));
        // The good backup is removed, so only the bad file being tested is listed.
        assertTrue(good.delete());
        // Refused restores show this summary, a blank line, then the reason; the preview shows the
        // reason alone.
        String summary = context.getString(R.string.restore_summary) + "\n\n";
        String[][] cases = {
            {noHeader.getName(), summary + context.getString(R.string.bkp_header_missing)},
            {otherApp.getName(), summary + context.getString(R.string.bkp_header_missing) + " " + context.getString(R.string.bkp_random_zip_message)},
            {newer.getName(), summary + context.getString(R.string.bkp_invalid_version, context.getString(R.string.app_name))},
            {notZip.getName(), summary + context.getString(R.string.bkp_invalid_file)},
        };
        for (String[] c : cases) {
            File bad = new File(backupsDir(), c[0]);
            // Each bad file is given a valid backup name so the screen lists it, and
            // sendBackupsOnLegacyStorageChanged makes the list refresh.
            File listed = new File(backupsDir(), "MyNotesBackup_20260101_1200.bkp");
            assertTrue(bad.renameTo(listed));
            app.about.BroadcastSender.sendBackupsOnLegacyStorageChanged(context);
            waitUntil(() -> backupList(activity).getAdapter().getCount() == 1
                    && ((app.backup.BackupFileInfo) backupList(activity).getAdapter().getItem(0)).getName().equals(listed.getName()));
            assertEquals(c[0], c[1], refusedRestore(activity));
            pickFromRowMenu(activity, R.id.action_backup_preview);
            waitUntil(() -> fragment(activity, "info") != null);
            // The preview message is the expected text with the summary prefix cut off.
            assertEquals(c[0], c[1].substring(summary.length()), message(fragment(activity, "info")));
            clickPositive(fragment(activity, "info"));
            // A refused preview must not start PreviewBackupActivity.
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertNull(repo.getNoteDetail(ids[0]));
            assertEquals("Renamed", repo.getNoteDetail(ids[1]).getTitle());
            assertEquals(2, repo.getStarredNoteIds().length);
            // The listed file is deleted so the next case starts with an empty directory.
            assertTrue(listed.delete());
        }
    }

    @Test
    public void createAsksForTheStoragePermissionAndExplainsARefusal() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ManageBackupsActivity activity = start();

        // Without the permission, Create asks for it with request code 101 and shows no
        // confirmation.
        shadowOf(activity).clickMenuItem(R.id.action_create_backup);
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(101, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        assertNull(fragment(activity, "createBackup"));

        // A denial is answered with a message dialog; after the grant, the same callback goes on
        // to the create confirmation.
        activity.onRequestPermissionsResult(101, request.requestedPermissions, new int[] {android.content.pm.PackageManager.PERMISSION_DENIED});
        DialogFragment refused = fragment(activity, "message");
        assertEquals(context.getString(R.string.title_backup), String.valueOf(shadowOf(refused.getDialog()).getTitle()));
        assertEquals(context.getString(R.string.backup_need_storage_permission), message(refused));
        clickPositive(refused);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(101, request.requestedPermissions, new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED});
        assertNotNull(fragment(activity, "createBackup"));
    }

    @Test
    public void withoutMountedStorageNoBackupIsMadeAndTheErrorIsShown() throws Exception {
        addNote("Plain", "plain text");
        // The storage state is set before start(), so the screen opens already showing the
        // not-mounted empty text.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        ManageBackupsActivity activity = start();
        assertEquals(context.getString(R.string.no_backups_sdcard_not_mounted),
                ((android.widget.TextView) activity.findViewById(R.id.empty_text)).getText().toString());

        // Create is still offered; only the attempt fails, with the error and reason joined by a
        // blank line.
        shadowOf(activity).clickMenuItem(R.id.action_create_backup);
        clickPositive(fragment(activity, "createBackup"));
        waitUntil(() -> fragment(activity, "info") != null);
        DialogFragment error = fragment(activity, "info");
        assertEquals(context.getString(R.string.backup_error) + "\n\n" + context.getString(R.string.bkp_storage_unavailable), message(error));
        assertNull(fragment(activity, "backupInfo"));
        File[] files = backupsDir().listFiles();
        // listFiles returns null when the directory does not exist, so both null and empty count
        // as no backup.
        assertTrue(files == null || files.length == 0);
    }

    @Test
    public void secondBackupInTheSameMinuteGetsANumberAndATappedRowShowsItsInfo() throws Exception {
        addNote("Plain", "plain text");
        ManageBackupsActivity activity = start();
        // Names have minute resolution: both backups are made within one minute.
        while (java.util.Calendar.getInstance().get(java.util.Calendar.SECOND) > 40) Thread.sleep(200);
        File first = madeBackup(activity);
        clickPositive(createBackup(activity));
        // The clash is resolved with a _1 suffix, for example MyNotesBackup_20260101_1200_1.bkp.
        File second = new File(backupsDir(), first.getName().replace(".bkp", "_1.bkp"));
        assertTrue(second.getName(), second.exists());
        assertEquals(2, backupsDir().listFiles().length);
        waitUntil(() -> backupList(activity).getAdapter().getCount() == 2);
        ListView list = backupList(activity);
        list.measure(0, 0);
        list.layout(0, 0, 320, 2000);
        // The list order of the two backups is not assumed; the first row's name decides which row
        // holds the first backup.
        int row = ((android.widget.TextView) list.getChildAt(0).findViewById(R.id.backup_name)).getText().toString()
                .equals(first.getName()) ? 0 : 1;

        // A tapped row opens the same info dialog, but with the plain title, unlike the created
        // title after Create.
        list.performItemClick(list.getChildAt(row), row, row);
        BackupInfoFragment info = fragment(activity, "backupInfo");
        assertEquals(context.getString(R.string.backup_info_title), String.valueOf(shadowOf(info.getDialog()).getTitle()));
        // Row 1 of the dialog is the file name row.
        assertTrue(rows(info).toString(), rows(info).get(1).endsWith("=" + first.getName()));
    }
}

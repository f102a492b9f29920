/*
 * Tests exporting notes from the note list in MainActivity, from the export menu through the
 * options dialog to the saved file and the dialog describing it. On the default API level the
 * export is written to a temporary file, the save picker is answered with a document of the Docs
 * provider, the file is copied there and the temporary file is removed; with SDK_INT set to 28 the
 * export instead needs the storage permission and is written under external storage. Each test
 * resets the export and list settings, which are cached in statics, and the helpers move every
 * step along by idling the main looper or by polling through waitUntil. The tests check the text
 * and HTML formats, date ranges, a selected note, renaming, sharing, previewing and deleting the
 * exported file, and the errors and refusals.
 */
package exportdialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Build;
import android.content.pm.PackageManager;
import org.robolectric.shadows.ShadowActivity;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import java.io.InputStream;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import app.export.ExportFiles;
import app.util.StorageUtils2;
import app.export.NoteExporter;
import app.core.DateSortField;
import android.widget.TextView;
import net.dalbetro.android.mynotes.controller.export.PreviewExportedFileActivity;
import net.dalbetro.android.mynotes.controller.settings.options.OptionsActivity;
import net.dalbetro.android.mynotes.controller.settings.options.export.ExportOptionsActivity;
import net.dalbetro.android.mynotes.controller.settings.options.export.ExportToHtmlFileOptionsActivity;
import net.dalbetro.android.mynotes.controller.settings.options.export.ExportToTextFileOptionsActivity;
import static org.junit.Assert.assertNull;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.os.Looper;
import android.app.DatePickerDialog;
import android.view.Menu;
import android.view.View;
import androidx.appcompat.widget.Toolbar;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import app.backup.BackupPickerTest.Docs;
import app.calendar.events.NoteListFragment;
import app.about.AppPreferences;
import app.about.NoteFormatter;
import app.core.AppManager;
import app.core.DateGroupPeriod;
import app.core.ExpandMode;
import app.core.LaunchType;
import app.core.NavigationItem;
import app.core.NoteGrouping;
import app.core.SortDirection;
import app.search.ActionBroadcaster;
import app.core.DateFormatStyle;
import app.export.ExportSettings;
import app.notes.Folder;
import app.notes.Note;
import app.ui.ListDialogFragment;
import net.dalbetro.android.mynotes.R;
import net.dalbetro.android.mynotes.controller.MainActivity;
import notes.db.NotesRepository;

/** Exporting notes from the note list (MainActivity), as on the host's API level (the save picker). */
@RunWith(RobolectricTestRunner.class)
public class ExportNotesTest {
    /**
     * One day in milliseconds, used to place notes and range bounds whole days back from now.
     */
    private static final long DAY = 24L * 3600 * 1000;
    /**
     * Authority of the external storage documents provider; the Docs provider is registered under
     * it so the picker's answer resolves to files in Docs.dir.
     */
    private static final String DOCS = "com.android.externalstorage.documents";

    private Context context;
    private NotesRepository repo;

    @Before
    public void setUp() throws Exception {
        // Mounted storage by default; the failure test unmounts it for the legacy path.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        context = RuntimeEnvironment.getApplication();
        AppManager.getInstance().initialize(context);
        repo = AppManager.getInstance().getSettings();
        // Documents saved through the picker end up as files in this directory, where the tests
        // read them back.
        Docs.dir = new File(context.getCacheDir(), "docs");
        Docs.dir.mkdirs();
        Robolectric.buildContentProvider(Docs.class).create(DOCS);
        // FileProvider caches its roots, which lie in the previous test's directories.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // Settings are cached in statics across tests: start each from the defaults.
        LaunchType d = LaunchType.Default;
        AppPreferences.setNavigationDrawerView(d, NavigationItem.Notes);
        AppPreferences.setNavigationDrawerLearned(d, true);
        AppPreferences.setNoteGrouping(d, ExpandMode.ExpandAll);
        AppPreferences.setNoteGroupBy(d, DateGroupPeriod.Month);
        AppPreferences.setNoteSortBy(d, NoteGrouping.Date);
        AppPreferences.setNoteSortByDate(d, DateSortField.Created);
        AppPreferences.setNoteSortByDateDirection(d, SortDirection.NewestFirst);
        ActionBroadcaster.getInstance().clearSearch(d);
        // Every test starts from a text export of all time with date, title and text shown and the
        // folder hidden.
        AppPreferences.setLastExportFileType(ExportSettings.ExportFileType.Text);
        AppPreferences.setLastExportDateRange(ExportSettings.DateRange.AllTime);
        textOptions(true, true, true, false);
    }

    /**
     * Idles the main looper and polls the condition up to 500 times with 10 ms pauses, so about
     * five seconds plus the idling time before the test fails with a timeout; export work that
     * runs off the main thread is waited for this way.
     */
    static void waitUntil(BooleanSupplier done) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        fail("timed out");
    }

    long addNote(String title, String text, long daysAgo, Folder folder) {
        // A note daysAgo days back from now, with the created and updated times the same; 0 means
        // now.
        return addNoteAt(title, text, System.currentTimeMillis() - daysAgo * DAY, folder);
    }

    long addNoteAt(String title, String text, long time, Folder folder) {
        Note note = new Note();
        note.setTitle(title);
        note.setContent(text);
        note.setDateCreated(time);
        note.setDateUpdated(time);
        note.setFolder(folder);
        repo.insertNoteRow(note);
        // The id is read from the note after the insert, which sets it on the note.
        return note.getId();
    }

    MainActivity startMain(int notes) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The activity is only ready once the list fragment shows exactly the expected number of
        // notes, which it may load after setup.
        waitUntil(() -> list(activity) != null && list(activity).getCount() == notes);
        return activity;
    }

    static NoteListFragment list(Activity activity) {
        return (NoteListFragment) activity.getFragmentManager().findFragmentById(R.id.noteListFragment);
    }

    static <T extends Fragment> T fragment(Activity activity, String tag) {
        // Idling first lets pending fragment transactions commit, so a dialog shown just before
        // can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        @SuppressWarnings("unchecked") T f = (T) activity.getFragmentManager().findFragmentByTag(tag);
        return f;
    }

    /**
     * Reads a PopupMenu kept in a private field of the owner by reflection and performs one of its
     * items directly, without showing the popup.
     */
    static void pickFromPopup(Object owner, String field, int itemId) throws Exception {
        Field f = owner.getClass().getDeclaredField(field);
        f.setAccessible(true);
        ((PopupMenu) f.get(owner)).getMenu().performIdentifierAction(itemId, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the options dialog's Export, answers the save picker with a document, returns the info dialog. */
    ExportedFileDialog exportAndSave(MainActivity activity, String docName) {
        // Pressing Export starts the save picker for a result, possibly only after the export has
        // been written, hence the wait.
        ExportOptionsDialog options = fragment(activity, "exportNotes");
        ((AlertDialog) options.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        // A document under the primary volume's Download folder, which the Docs provider maps into
        // Docs.dir.
        Uri doc = Uri.parse("content://" + DOCS + "/document/" + Uri.encode("primary:Download/" + docName));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(doc));
        // The copy to the picked document runs before the info dialog is shown, so its appearance
        // means the file is written.
        waitUntil(() -> fragment(activity, "exportInfo") != null);
        return fragment(activity, "exportInfo");
    }

    /**
     * Each row of the info dialog as label=value, for example Name=all.txt.
     */
    static List<String> rows(DialogFragment dialog) {
        ListAdapter adapter = ((ListView) dialog.getDialog().findViewById(R.id.listView)).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            ListDialogFragment.Item item = (ListDialogFragment.Item) adapter.getItem(i);
            rows.add(item.getLabel() + "=" + item.getValue());
        }
        return rows;
    }

    /** Opens the menu's export, picks a date range in the options dialog. */
    ExportOptionsDialog openExport(MainActivity activity, int rangeItem) throws Exception {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        activity.onOptionsItemSelected(menu.findItem(R.id.menu_export));
        ExportOptionsDialog options = fragment(activity, "exportNotes");
        options.getDialog().findViewById(R.id.dlg_export_date_range).performClick();
        pickFromPopup(options, "dateMenu", rangeItem);
        return options;
    }

    static void pickDate(Activity activity, DialogFragment range, int field, long time) {
        range.getDialog().findViewById(field).performClick();
        // The date picker opened from the range dialog's start or end field is found by its tag
        // and set to the day, month and year of the given time.
        DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) fragment(activity, "datePicker")).getDialog();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    String exportText(MainActivity activity, int rangeItem, String docName) throws Exception {
        ExportOptionsDialog options = openExport(activity, rangeItem);
        // For the custom range the start is 105 days ago and the end 95 days ago, so of the notes
        // in the range test only the one from 100 days ago falls inside.
        if (rangeItem == R.id.menu_date_range_custom) {
            DialogFragment range = fragment(activity, "dateRange");
            pickDate(activity, range, R.id.startDate, System.currentTimeMillis() - 105 * DAY);
            pickDate(activity, range, R.id.endDate, System.currentTimeMillis() - 95 * DAY);
            ((AlertDialog) range.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        ExportedFileDialog info = exportAndSave(activity, docName);
        byte[] bytes = Files.readAllBytes(new File(Docs.dir, docName).toPath());
        // The info dialog names the document, gives its size in bytes and shows where it lies,
        // with a no-break space around each arrow of the path.
        assertEquals(Arrays.asList("Name=" + docName, "Size=" + bytes.length + " B",
                "Location=Internal storage\u00A0> Download\u00A0> " + docName), rows(info));
        // Text exports begin with the UTF-8 byte order mark, which is skipped before the text is
        // decoded.
        assertArrayEquals(new byte[] { (byte) 0xef, (byte) 0xbb, (byte) 0xbf }, Arrays.copyOf(bytes, 3));
        String text = new String(bytes, 3, bytes.length - 3, "UTF-8");
        // Once every CR LF pair is taken out no lone LF or CR remains, so each line break in the
        // file is CR LF, including the LF alone in the first note's text.
        assertFalse(text.replace("\r\n", "").contains("\n"));
        assertFalse(text.replace("\r\n", "").contains("\r"));
        ((AlertDialog) info.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the info dialog is closed the temporary export directory is empty again.
        assertEquals(0, ExportFiles.getExportFile(context).list().length);
        return text;
    }

    @Test
    public void notesInViewAreExportedToTextForEachDateRange() throws Exception {
        Folder work = new Folder();
        work.setName("Work");
        repo.insertFolder(work);
        addNote("Today", "line 1\r\nline 2\nline 3", 0, work);
        addNote("Ten days", "ten", 10, null);
        addNote("Forty days", "forty", 40, null);
        addNote("Hundred days", "hundred", 100, null);
        MainActivity activity = startMain(4);

        // A note from today starts the all-time export with today's long date, its title and its
        // text; the hidden folder is left out and notes are separated by a dashed line.
        String all = exportText(activity, R.id.menu_date_range_all_time, "all.txt");
        String today = NoteFormatter.formatDate(DateFormatStyle.Long, Calendar.getInstance());
        assertTrue(all, all.startsWith(today + "\r\n"));
        assertTrue(all, all.contains("\r\n\r\nToday\r\n\r\nline 1\r\nline 2\r\nline 3\r\n"));
        assertFalse(all, all.contains("Work"));
        assertTrue(all, all.contains("\r\n- - - - - - - - - - - - - - - \r\n\r\n"));
        assertTrue(all, all.contains("Ten days") && all.contains("Forty days") && all.contains("Hundred days"));

        // Seven days keep today's note but not the ten-day one; thirty days keep the ten-day note
        // but not the forty-day one.
        String week = exportText(activity, R.id.menu_date_range_last_7_days, "week.txt");
        assertTrue(week, week.contains("Today") && !week.contains("Ten days"));
        String month = exportText(activity, R.id.menu_date_range_last_30_days, "month.txt");
        assertTrue(month, month.contains("Ten days") && !month.contains("Forty days"));
        String custom = exportText(activity, R.id.menu_date_range_custom, "custom.txt");
        assertTrue(custom, custom.contains("Hundred days") && !custom.contains("Forty days") && !custom.contains("Today"));
    }

    /**
     * Sets which parts of each note a text export shows: date, title, text and folder name.
     */
    static void textOptions(boolean date, boolean title, boolean text, boolean folder) {
        AppPreferences.setExportToTextFileDateVisible(date);
        AppPreferences.setExportToTextFileTitleVisible(title);
        AppPreferences.setExportToTextFileTextVisible(text);
        AppPreferences.setExportToTextFileFolderVisible(folder);
    }

    @Test
    public void notesInViewAreExportedToHtml() throws Exception {
        // Every part is shown in the HTML export, including the folder.
        AppPreferences.setExportToHtmlFileDateVisible(true);
        AppPreferences.setExportToHtmlFileTitleVisible(true);
        AppPreferences.setExportToHtmlFileTextVisible(true);
        AppPreferences.setExportToHtmlFileFolderVisible(true);
        Folder work = new Folder();
        work.setName("Work & play");
        repo.insertFolder(work);
        // The title and text contain HTML markup characters and a line break, and the folder name
        // an ampersand, to check escaping.
        addNote("A <b> title", "x < y\nand more", 0, work);
        MainActivity activity = startMain(1);

        ExportOptionsDialog options = openExport(activity, R.id.menu_date_range_all_time);
        options.getDialog().findViewById(R.id.dlg_export_file_type).performClick();
        pickFromPopup(options, "fileTypeMenu", R.id.menu_export_file_type_html);
        exportAndSave(activity, "notes.html");

        String html = new String(Files.readAllBytes(new File(Docs.dir, "notes.html").toPath()), "UTF-8");
        assertTrue(html, html.contains("charset=UTF-8"));
        assertTrue(html, html.contains("<title>" + context.getString(R.string.title_notes) + "</title>"));
        // Title and text are escaped, and the text's line break becomes a br tag.
        assertTrue(html, html.contains("<div class=\"title\">A &lt;b&gt; title</div>"));
        assertTrue(html, html.contains("<div class=\"content\">x &lt; y<br>and more</div>"));
        assertTrue(html, html.contains("<div class=\"folderName\">Folder: Work &amp; play</div>"));
        // Exporting as HTML also saves HTML as the last file type.
        assertEquals(ExportSettings.ExportFileType.HTML, AppPreferences.getLastExportFileType());
    }

    @Test
    public void selectedNotesOnlyAreExported() throws Exception {
        addNote("Chosen", "chosen text", 1, null);
        long other = addNote("Other", "other text", 2, null);
        MainActivity activity = startMain(2);

        // Long-pressing each visible row that is not the other note selects only the chosen note,
        // whose id the row's left block carries as its tag.
        ListView listView = (ListView) list(activity).getView().findViewById(android.R.id.list);
        for (int i = 0; i < listView.getChildCount(); i++) {
            View row = listView.getChildAt(i);
            View left = row.findViewById(R.id.left_block);
            if (left != null && !Long.valueOf(other).equals(left.getTag())) {
                listView.getOnItemLongClickListener().onItemLongClick(listView, row, listView.getFirstVisiblePosition() + i, 0);
            }
        }
        assertEquals(1, list(activity).getSelectedCount());
        activity.onActionItemClicked(null, new RoboMenuItem(R.id.menu_export));
        ExportOptionsDialog options = fragment(activity, "exportNotes");
        // The hint about the current view is hidden when the export covers selected notes.
        assertEquals(View.GONE, options.getDialog().findViewById(R.id.dlg_export_current_view_hint).getVisibility());
        exportAndSave(activity, "chosen.txt");

        String text = new String(Files.readAllBytes(new File(Docs.dir, "chosen.txt").toPath()), "UTF-8");
        assertTrue(text, text.contains("Chosen") && !text.contains("Other"));
        // The selection is cleared once the export is done.
        assertEquals(0, list(activity).getSelectedCount());
    }

    /**
     * Opens the info dialog's menu with its neutral button and performs one item of the popup it
     * keeps in its popupMenu field.
     */
    static void pickFromInfoMenu(ExportedFileDialog info, int itemId) throws Exception {
        ((AlertDialog) info.getDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        pickFromPopup(info, "popupMenu", itemId);
    }

    /**
     * Confirms the dialog shown under the delete tag and lets the deletion run.
     */
    static void confirmDelete(Activity activity) {
        DialogFragment confirm = fragment(activity, "delete");
        ((AlertDialog) confirm.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void exportedFileIsRenamedAndDeletedOnLegacyStorage() throws Exception {
        // API level 28 takes the legacy storage path; the finally block sets SDK_INT to 35 again
        // even when an assertion fails.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            addNote("Legacy", "legacy text", 0, null);
            MainActivity activity = startMain(1);
            ExportOptionsDialog options = openExport(activity, R.id.menu_date_range_all_time);
            ((AlertDialog) options.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Here Export writes straight to external storage, with no picker, and then shows the
            // info dialog.
            waitUntil(() -> fragment(activity, "exportInfo") != null);
            ExportedFileDialog info = fragment(activity, "exportInfo");

            File dir = new File(Environment.getExternalStorageDirectory(), "DalbeTro/MyNotes/Export/Text");
            File[] files = dir.listFiles();
            assertEquals(1, files.length);
            File exported = files[0];
            // The file name is the fixed prefix, eight digits, an underscore and four digits, with
            // the .txt extension.
            assertTrue(exported.getName(), exported.getName().matches("MyNotes_\\d{8}_\\d{4}\\.txt"));
            assertEquals(Arrays.asList("Name=" + exported.getName(), "Size=" + exported.length() + " B",
                    "Location=" + dir.getAbsolutePath()), rows(info));
            // A second file that the rename must not overwrite.
            assertTrue(new File(dir, "taken.txt").createNewFile());

            pickFromInfoMenu(info, R.id.menu_rename_exported_file);
            DialogFragment rename = fragment(activity, "rename");
            EditText name = rename.getDialog().findViewById(R.id.renameFileDialog_nameField);
            Button renameButton = ((AlertDialog) rename.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
            // A name of spaces only is refused as empty.
            name.setText("  ");
            renameButton.performClick();
            assertEquals(context.getString(R.string.exportFile_errorEmptyName), String.valueOf(name.getError()));
            name.setText("taken.txt");
            renameButton.performClick();
            // A name that is already taken is refused and the exported file stays where it was.
            assertEquals(context.getString(R.string.exportFile_errorFileExists), String.valueOf(name.getError()));
            assertTrue(exported.exists());
            name.setText("renamed.txt");
            renameButton.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(exported.exists());
            assertTrue(new File(dir, "renamed.txt").exists());
            // A successful rename moves the file and updates the name row of the info dialog.
            assertEquals("Name=renamed.txt", rows(info).get(0));

            pickFromInfoMenu(info, R.id.menu_share_exported_file);
            // Share starts a chooser that wraps the share intent; its stream must still open after
            // the rename.
            Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            try (InputStream in = context.getContentResolver().openInputStream(share.getParcelableExtra(Intent.EXTRA_STREAM))) {
                assertTrue(new String(readAll(in), "UTF-8").contains("legacy text"));
            }

            pickFromInfoMenu(info, R.id.menu_delete_exported_file);
            confirmDelete(activity);
            assertFalse(new File(dir, "renamed.txt").exists());
            // On legacy storage the deletion toast is toast_export_file_deleted, while the picker
            // test expects toast_file_deleted.
            assertEquals(context.getString(R.string.toast_export_file_deleted), ShadowToast.getTextOfLatestToast());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void exportedFileIsSharedPreviewedAndDeleted() throws Exception {
        addNote("Shared", "shared text", 0, null);
        MainActivity activity = startMain(1);
        openExport(activity, R.id.menu_date_range_all_time);
        ExportedFileDialog info = exportAndSave(activity, "shared.txt");

        pickFromInfoMenu(info, R.id.menu_share_exported_file);
        // The started activity is a chooser; the share intent is inside it as its extra intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The stream is read through the content resolver, which must return the exported text.
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        try (InputStream in = context.getContentResolver().openInputStream(stream)) {
            assertTrue(new String(readAll(in), "UTF-8").contains("shared text"));
        }

        pickFromInfoMenu(info, R.id.menu_preview_exported_file);
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreviewExportedFileActivity.class.getName(), preview.getComponent().getClassName());
        // The preview takes the document name as its title and loads the intent's data URI into
        // its web view; that URI's path is a file that exists.
        PreviewExportedFileActivity previewActivity = Robolectric.buildActivity(PreviewExportedFileActivity.class, preview).setup().get();
        assertEquals("shared.txt", String.valueOf(previewActivity.getTitle()));
        WebView webView = previewActivity.findViewById(R.id.wvDetails);
        assertEquals(preview.getData().toString(), shadowOf(webView).getLastLoadedUrl());
        assertTrue(new File(preview.getData().getPath()).exists());

        pickFromInfoMenu(info, R.id.menu_delete_exported_file);
        confirmDelete(activity);
        // Deletion of the picked document and its toast may come later, so both are polled.
        waitUntil(() -> !new File(Docs.dir, "shared.txt").exists());
        waitUntil(() -> context.getString(R.string.toast_file_deleted).equals(ShadowToast.getTextOfLatestToast()));
    }

    static byte[] readAll(InputStream in) throws java.io.IOException {
        return in.readAllBytes();
    }

    @Test
    public void aRangeWithoutNotesIsRefusedAndWritesNoFile() throws Exception {
        addNote("Old", "old text", 100, null);
        MainActivity activity = startMain(1);
        // Seven days hold no note here, since the only one is 100 days old.
        ExportOptionsDialog options = openExport(activity, R.id.menu_date_range_last_7_days);
        Button export = ((AlertDialog) options.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
        export.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The refusal is a toast and the options dialog stays open with Export still enabled.
        assertEquals(context.getString(R.string.toast_notes_not_in_selected_range), ShadowToast.getTextOfLatestToast());
        assertTrue(options.getDialog().isShowing());
        assertTrue(export.isEnabled());
        // Nothing is started: no storage dialog, no picker, and the temporary directory is empty
        // or missing.
        assertNull(fragment(activity, "exportToSelectedStorage"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        File[] temp = ExportFiles.getExportFile(context).listFiles();
        assertEquals(0, temp == null ? 0 : temp.length);
    }

    /**
     * Clicks the row of a preference found by key, passing the row's child view, and fails if no
     * row holds it; unlike clickLink it does not idle afterwards.
     */
    static void clickPreference(PreferenceFragment fragment, int keyId) {
        Preference preference = fragment.findPreference(fragment.getString(keyId));
        ListView listView = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            if (listView.getAdapter().getItem(i) == preference) {
                listView.performItemClick(listView.getChildAt(i), i, listView.getAdapter().getItemId(i));
                return;
            }
        }
        fail("no preference " + fragment.getString(keyId));
    }

    @Test
    public void textOptionsScreenChangesALaterExport() throws Exception {
        Folder work = new Folder();
        work.setName("Work");
        repo.insertFolder(work);
        addNote("My title", "my text", 0, work);
        MainActivity activity = startMain(1);

        ExportOptionsDialog options = openExport(activity, R.id.menu_date_range_all_time);
        ((AlertDialog) options.getDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // The neutral button of the options dialog opens the text options screen for a result.
        Intent optionsIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ExportToTextFileOptionsActivity.class.getName(), optionsIntent.getComponent().getClassName());
        ActivityController<ExportToTextFileOptionsActivity> screen =
                Robolectric.buildActivity(ExportToTextFileOptionsActivity.class, optionsIntent).setup();
        PreferenceFragment prefs = (PreferenceFragment) screen.get().getFragmentManager().findFragmentById(R.id.container);
        // Both rows toggle their setting: the title goes from shown to hidden and the folder from
        // hidden to shown.
        clickPreference(prefs, R.string.pref_key_text_file_title);
        clickPreference(prefs, R.string.pref_key_text_file_folder);
        // The options screen is taken through pause, stop and destroy before the export.
        screen.pause().stop().destroy();

        exportAndSave(activity, "options.txt");
        String text = new String(Files.readAllBytes(new File(Docs.dir, "options.txt").toPath()), "UTF-8");
        assertFalse(text, text.contains("My title"));
        // With the title hidden the text line follows the date line, and the folder line is added
        // after it.
        assertTrue(text, text.contains("\r\nmy text\r\n\r\nFolder: Work\r\n"));
    }

    /**
     * A time daysAgo days back at the given hour on the minute, keeping the seconds and
     * milliseconds of now.
     */
    long atHour(int daysAgo, int hour) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -daysAgo);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        return c.getTimeInMillis();
    }

    @Test
    public void aCustomRangeTakesTheWholeFirstAndLastDay() throws Exception {
        // The picker starts from the view's bounds, at 08:00 and 20:00; the user picks days only.
        addNoteAt("Bound one", "b1", atHour(6, 8), null);
        addNoteAt("Bound two", "b2", atHour(1, 20), null);
        addNoteAt("Early on the first day", "e", atHour(4, 6), null);
        addNoteAt("Late on the last day", "l", atHour(2, 22), null);
        MainActivity activity = startMain(4);

        ExportOptionsDialog options = openExport(activity, R.id.menu_date_range_custom);
        DialogFragment range = fragment(activity, "dateRange");
        // The picked days are four and two days back; the dates are taken at noon so the picked
        // day is the same whatever the time now.
        pickDate(activity, range, R.id.startDate, atHour(4, 12));
        pickDate(activity, range, R.id.endDate, atHour(2, 12));
        ((AlertDialog) range.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        exportAndSave(activity, "days.txt");

        String text = new String(Files.readAllBytes(new File(Docs.dir, "days.txt").toPath()), "UTF-8");
        // The notes at 06:00 on the first day and 22:00 on the last day are in, so the range
        // covers each picked day from its start to its end; the two bound notes, six days and one
        // day back, are out.
        assertTrue(text, text.contains("Early on the first day") && text.contains("Late on the last day"));
        assertFalse(text, text.contains("Bound"));
    }

    @Test
    public void aSavedPdfTypeFallsBackToTextAndPdfIsNeverReportedWritten() throws Exception {
        // A PDF type saved from before does not carry into the dialog, which shows text and writes
        // a text file.
        AppPreferences.setLastExportFileType(ExportSettings.ExportFileType.PDF);
        addNote("Typed", "typed text", 0, null);
        MainActivity activity = startMain(1);

        ExportOptionsDialog options = openExport(activity, R.id.menu_date_range_all_time);
        TextView type = options.getDialog().findViewById(R.id.dlg_export_file_type).findViewById(R.id.dlg_icon_item_title);
        assertEquals(context.getString(R.string.export_file_type_option_text), type.getText().toString());
        exportAndSave(activity, "typed.txt");
        assertTrue(new String(Files.readAllBytes(new File(Docs.dir, "typed.txt").toPath()), "UTF-8").contains("typed text"));

        NoteExporter exporter = AppManager.getInstance().getDataStore();
        long[] ids = list(activity).getSelectedIds();
        // Asked for PDF, both the storage export and the synchronous export return null and leave
        // an error message that starts with the export error text.
        assertNull(exporter.exportToStorage(repo, ExportSettings.ExportFileType.PDF, "", ids, DateSortField.Created));
        assertNull(exporter.exportSync(repo, ExportSettings.ExportFileType.PDF, "", ids, DateSortField.Created));
        assertTrue(exporter.getErrorMessage(), exporter.getErrorMessage().startsWith(context.getString(R.string.export_error)));
        String[] pdf = new File(Environment.getExternalStorageDirectory(), "DalbeTro/MyNotes/Export/PDF").list();
        // The PDF export folder stays missing or empty.
        assertTrue(pdf == null || pdf.length == 0);
    }

    @Test
    public void aCancelledPickerOffersARetryOrDropsTheExport() throws Exception {
        addNote("Retry", "retry text", 0, null);
        MainActivity activity = startMain(1);
        ExportOptionsDialog options = openExport(activity, R.id.menu_date_range_all_time);
        ((AlertDialog) options.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The picker suggests the temporary file's name and opens in the app's Export folder of
        // external storage.
        String tempName = picker.getStringExtra(Intent.EXTRA_TITLE);
        assertEquals(StorageUtils2.buildExternalDocumentUri("DalbeTro/MyNotes/Export"),
                picker.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI));
        File temp = new File(ExportFiles.getExportFile(context), tempName);
        // The temporary export is already written when the picker opens.
        assertTrue(temp.exists());

        // Cancelling the picker offers a retry dialog instead of dropping the export.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        DialogFragment retry = waitForFragment(activity, "retryExportToSelectedStorage");
        ((AlertDialog) retry.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent again = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, again.getAction());
        // Retrying opens the picker again with the same suggested name, for the same temporary
        // file.
        assertEquals(tempName, again.getStringExtra(Intent.EXTRA_TITLE));

        shadowOf(activity).receiveResult(again, Activity.RESULT_CANCELED, null);
        retry = waitForFragment(activity, "retryExportToSelectedStorage");
        ((AlertDialog) retry.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Declining the second retry deletes the temporary file and opens no picker.
        assertFalse(temp.exists());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    /**
     * Waits until the tagged dialog fragment exists and has created its dialog, so its buttons can
     * be pressed.
     */
    static <T extends Fragment> T waitForFragment(Activity activity, String tag) {
        waitUntil(() -> fragment(activity, tag) != null && ((DialogFragment) fragment(activity, tag)).getDialog() != null);
        return fragment(activity, tag);
    }

    @Test
    public void aSecondExportInTheSameMinuteGetsItsOwnName() throws Exception {
        long id = addNote("Twice", "twice", 0, null);
        NoteExporter exporter = AppManager.getInstance().getDataStore();
        File dir = new File(Environment.getExternalStorageDirectory(), "DalbeTro/MyNotes/Export/Text");
        String[] names = new String[3];
        // exportSync returns the written file's name; three exports of the same note are made into
        // an emptied Text folder.
        do { // again if the minute turned during the three exports
            for (File f : dir.exists() ? dir.listFiles() : new File[0]) f.delete();
            for (int i = 0; i < 3; i++)
                names[i] = exporter.exportSync(repo, ExportSettings.ExportFileType.Text, "", new long[] { id }, DateSortField.Created);
        } while (!names[0].substring(0, 21).equals(names[2].substring(0, 21)));
        // A name already taken in the same minute gets _1, then _2, before its extension, and all
        // three files are kept.
        assertEquals(names[0].replace(".txt", "_1.txt"), names[1]);
        assertEquals(names[0].replace(".txt", "_2.txt"), names[2]);
        assertEquals(3, dir.list().length);
    }

    /**
     * Clicks a link row of a settings screen's container fragment and returns the intent of the
     * activity it starts for a result.
     */
    static Intent clickLink(Activity screen, int keyId) {
        clickPreference((PreferenceFragment) screen.getFragmentManager().findFragmentById(R.id.container), keyId);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(screen).getNextStartedActivityForResult().intent;
    }

    @Test
    public void htmlOptionsReachedFromTheOptionsScreenChangeALaterExport() throws Exception {
        // HTML shows date, title and text but no folder, and HTML is the last file type, so the
        // later export is HTML without picking a type.
        AppPreferences.setExportToHtmlFileDateVisible(true);
        AppPreferences.setExportToHtmlFileTitleVisible(true);
        AppPreferences.setExportToHtmlFileTextVisible(true);
        AppPreferences.setExportToHtmlFileFolderVisible(false);
        AppPreferences.setLastExportFileType(ExportSettings.ExportFileType.HTML);

        Activity optionsScreen = Robolectric.buildActivity(OptionsActivity.class).setup().get();
        // The HTML options screen is reached through the options screen and the export options
        // screen, and the text options link is checked on the way.
        Intent exportIntent = clickLink(optionsScreen, R.string.pref_key_export);
        assertEquals(ExportOptionsActivity.class.getName(), exportIntent.getComponent().getClassName());
        Activity exportScreen = Robolectric.buildActivity(ExportOptionsActivity.class, exportIntent).setup().get();
        assertEquals(ExportToTextFileOptionsActivity.class.getName(),
                clickLink(exportScreen, R.string.pref_key_export_to_text_file).getComponent().getClassName());
        Intent htmlIntent = clickLink(exportScreen, R.string.pref_key_export_to_html_file);
        assertEquals(ExportToHtmlFileOptionsActivity.class.getName(), htmlIntent.getComponent().getClassName());
        Activity htmlScreen = Robolectric.buildActivity(ExportToHtmlFileOptionsActivity.class, htmlIntent).setup().get();
        // Clicking the date row hides the date in later HTML exports.
        clickPreference((PreferenceFragment) htmlScreen.getFragmentManager().findFragmentById(R.id.container), R.string.pref_key_html_file_date);

        addNote("Dateless", "dateless text", 0, null);
        MainActivity activity = startMain(1);
        openExport(activity, R.id.menu_date_range_all_time);
        exportAndSave(activity, "dateless.html");
        String html = new String(Files.readAllBytes(new File(Docs.dir, "dateless.html").toPath()), "UTF-8");
        assertTrue(html, html.contains("<div class=\"title\">Dateless</div>"));
        // The title is still exported, but no element has the date class.
        assertFalse(html, html.contains("class=\"date\""));
    }

    @Test
    public void legacyStorageExportWaitsForTheStoragePermission() throws Exception {
        // Without the permission granted the export menu asks for it first.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            addNote("Asked", "asked", 0, null);
            MainActivity activity = startMain(1);
            Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
            activity.onOptionsItemSelected(menu.findItem(R.id.menu_export));
            shadowOf(Looper.getMainLooper()).idle();
            // Until the permission is granted no options dialog is shown.
            assertNull(fragment(activity, "exportNotes"));
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));

            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
            // A denial shows a message dialog and still no options dialog.
            DialogFragment message = fragment(activity, "message");
            assertNull(fragment(activity, "exportNotes"));
            ((AlertDialog) message.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Once granted, the options dialog opens and shows the current view hint, since no
            // notes are selected.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
            ExportOptionsDialog options = fragment(activity, "exportNotes");
            assertEquals(View.VISIBLE, options.getDialog().findViewById(R.id.dlg_export_current_view_hint).getVisibility());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    /**
     * Waits for the tagged dialog and returns the message argument it was created with.
     */
    static String message(Activity activity, String tag) {
        waitUntil(() -> fragment(activity, tag) != null);
        return ((DialogFragment) fragment(activity, tag)).getArguments().getCharSequence("message").toString();
    }

    @Test
    public void aFailedWriteOrCopyIsReportedAndShowsNoFile() throws Exception {
        addNote("Failing", "failing text", 0, null);
        MainActivity activity = startMain(1);

        // The picker's document cannot be opened (its provider is gone): the copy fails and the
        // temporary export goes.
        ExportOptionsDialog options = openExport(activity, R.id.menu_date_range_all_time);
        ((AlertDialog) options.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // No provider is registered for this authority, so the picked document cannot be opened.
        Uri gone = Uri.parse("content://com.example.gone/document/" + Uri.encode("primary:Download/y.txt"));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(gone));
        // The failure shows a message starting with the export error text, no info dialog, and the
        // temporary export is removed.
        assertTrue(message(activity, "info").startsWith(context.getString(R.string.export_error)));
        assertNull(fragment(activity, "exportInfo"));
        assertEquals(0, ExportFiles.getExportFile(context).list().length);
        ((DialogFragment) fragment(activity, "info")).dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        // Legacy storage that is not mounted: the error names it and nothing is written.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // On legacy storage with the storage unmounted, export fails before writing anything.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
            options = openExport(activity, R.id.menu_date_range_all_time);
            ((AlertDialog) options.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitUntil(() -> fragment(activity, "info") != null);
            // The message is the export error text, a blank line, and the not-mounted text.
            assertEquals(context.getString(R.string.export_error) + "\n\n" + context.getString(R.string.external_storage_not_mounted),
                    message(activity, "info"));
            assertNull(fragment(activity, "exportInfo"));
            // The Text export folder is not even created.
            assertFalse(new File(Environment.getExternalStorageDirectory(), "DalbeTro/MyNotes/Export/Text").exists());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }
}

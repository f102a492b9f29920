/*
 * Drives MainActivity the way a launcher reaches it: LaunchActivity gets the MAIN/LAUNCHER intent,
 * and the intent it starts is fed to a new MainActivity. settle() then spins the main looper until
 * the NoteListFragment's loader has filled the list and the window is laid out at 480x800. The
 * tests read rows back as text through shown() and click drawer items, the sort popup,
 * selection-mode actions and dialogs. They check preferences, repository contents and the intents
 * that were started. setUp resets the static preferences and the search state before each test,
 * since both outlive a test and change what the list shows.
 */
package net.dalbetro.android.mynotes.controller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.appcompat.widget.ActionBarContextView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import java.time.Duration;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import app.about.AppPreferences;
import app.calendar.events.NoteListFragment;
import app.core.AppManager;
import app.core.DateGroupPeriod;
import app.core.DateSortField;
import app.core.ExpandMode;
import app.core.LaunchType;
import app.core.NavigationItem;
import app.core.NoteGrouping;
import app.core.SortDirection;
import app.notes.Folder;
import app.notes.Note;
import app.notes.Reminder;
import app.notes.Tag;
import app.search.ActionBroadcaster;
import app.ui2.SortDialog;
import net.dalbetro.android.mynotes.R;
import net.dalbetro.android.mynotes.controller.note.EditNoteActivity;
import net.dalbetro.android.mynotes.controller.note.ViewNoteActivity;
import net.dalbetro.android.mynotes.controller.taglist.ManageTagsActivity;
import notes.db.NotesRepository;

/** The note list as a device reaches it: from LaunchActivity with the launcher intent. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Every list preference here is read and written for the Default launch type.
     */
    private static final LaunchType D = LaunchType.Default;
    private NotesRepository repo;

    @Before
    public void setUp() {
        AppManager.getInstance().initialize(RuntimeEnvironment.getApplication());
        repo = AppManager.getInstance().getSettings();
        // Static settings outlive a test: put back the ones these tests rely on.
        AppPreferences.setNavigationDrawerView(D, NavigationItem.Notes);
        AppPreferences.setNavigationDrawerLearned(D, true);
        // Default listing: all groups expanded, grouped by month of creation, newest first.
        AppPreferences.setNoteGrouping(D, ExpandMode.ExpandAll);
        AppPreferences.setNoteGroupBy(D, DateGroupPeriod.Month);
        AppPreferences.setNoteSortBy(D, NoteGrouping.Date);
        AppPreferences.setNoteSortByDate(D, DateSortField.Created);
        AppPreferences.setNoteSortByDateDirection(D, SortDirection.NewestFirst);
        AppPreferences.setNoteListTitleVisible(true);
        AppPreferences.setNoteListTextVisible(true);
        AppPreferences.setNoteListDateVisible(true);
        AppPreferences.setFloatingActionButtonVisible(true);
        // An earlier test's search would otherwise still filter the list.
        ActionBroadcaster.getInstance().clearSearch(D);
    }

    private long addNote(String title, String text, long created) {
        Note note = new Note();
        note.setTitle(title);
        note.setContent(text);
        // With 0 the note keeps its own dates. Otherwise created and updated are equal, so sorting
        // by either gives the same order until a test moves one.
        if (created != 0) {
            note.setDateCreated(created);
            note.setDateUpdated(created);
        }
        repo.insertNoteRow(note);
        // The id is read back from the note itself after the insert.
        return note.getId();
    }

    private static long day(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        // clear() drops the current time's fields, so the result depends only on the arguments.
        // Month is 1-based here and becomes Calendar's 0-based month. Noon local time, so day(y,
        // 3, 2) + 3600000 is 13:00 on the same day.
        c.clear();
        c.set(year, month - 1, day, 12, 0);
        return c.getTimeInMillis();
    }

    /** The host's part: the launcher intent to LaunchActivity, then the activity it starts. */
    private MainActivity start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), LaunchActivity.class.getName());
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, launcher).setup().get();
        Intent next = shadowOf(launch).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // LaunchActivity only forwards; it finishes after starting MainActivity.
        assertTrue(launch.isFinishing());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        settle(main);
        // Later checks of started activities then see only what the test itself caused.
        shadowOf(main).clearNextStartedActivities();    // the host's record of starting MainActivity
        return main;
    }

    private NoteListFragment listFragment(MainActivity main) {
        return (NoteListFragment) main.getFragmentManager().findFragmentById(R.id.noteListFragment);
    }

    /** Runs the main looper until the list's loader has delivered and lays the window out. */
    private void settle(MainActivity main) throws Exception {
        // The loader delivers on its own thread, so real time has to pass: up to 300 rounds with
        // 20 ms sleeps. The wait stops once the fragment has a view and isEmptyVisible() is false.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            NoteListFragment f = listFragment(main);
            if (f != null && f.getView() != null && !f.isEmptyVisible()) {
                // A short extra wait and idle pick up work posted after the first delivery. The
                // layout then creates the row views that shown() reads.
                Thread.sleep(30);
                shadowOf(Looper.getMainLooper()).idle();
                layout(main.getWindow().getDecorView());
                return;
            }
            Thread.sleep(20);
        }
        fail("the list never loaded");
    }

    private static void layout(View v) {
        // Exact 480x800 specs give the same row set every run; rows past 800 px are not children
        // and do not appear in shown().
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 800);
    }

    private AbsListView listView(MainActivity main) {
        return listFragment(main).getView().findViewById(android.R.id.list);
    }

    /** Row texts as shown; group headers as "# title". */
    private List<String> shown(MainActivity main) {
        List<String> out = new ArrayList<>();
        AbsListView lv = listView(main);
        for (int i = 0; i < lv.getChildCount(); i++) {
            View row = lv.getChildAt(i);
            // Note rows have noteContent and group headers have dateOrTitle. A row with neither is
            // skipped.
            TextView text = row.findViewById(R.id.noteContent);
            TextView header = row.findViewById(R.id.dateOrTitle);
            // Newlines become "|", so title and text read "Work|call Bob". With text hidden the
            // title still ends in a newline, giving "Beta|".
            if (text != null) out.add(text.getText().toString().replace("\n", "|"));
            else if (header != null) out.add("# " + header.getText());
        }
        return out;
    }

    private View rowOf(MainActivity main, String startOfText) {
        AbsListView lv = listView(main);
        for (int i = 0; i < lv.getChildCount(); i++) {
            TextView text = lv.getChildAt(i).findViewById(R.id.noteContent);
            // Returns the first laid-out row whose text starts with the prefix; the failure
            // message lists what was shown.
            if (text != null && text.getText().toString().startsWith(startOfText)) return lv.getChildAt(i);
        }
        throw new AssertionError("no row " + startOfText + " in " + shown(main));
    }

    private String title(MainActivity main) {
        return ((TextView) main.getSupportActionBar().getCustomView().findViewById(R.id.titleTextView)).getText().toString();
    }

    private void clickSortPopupItem(MainActivity main, int position) throws Exception {
        // Tapping the title in the action bar's custom view opens the sort popup. Its items are
        // chosen by position; the callers note which position is which.
        main.getSupportActionBar().getCustomView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView items = (ListView) popup.getContentView();
        items.performItemClick(null, position, position);
        // Choosing an item reloads the list, so the test waits again.
        settle(main);
    }

    @Test
    public void launcherOpensTheNoteListWithTheNotesInTheDatabase() throws Exception {
        addNote("Shopping", "buy milk", day(2026, 1, 10));
        addNote("Work", "call Bob", day(2026, 3, 5));
        MainActivity main = start();
        // Newest first: each note sits under its month header, the later month on top.
        assertEquals(Arrays.asList("# March 2026", "Work|call Bob", "# January 2026", "Shopping|buy milk"), shown(main));
    }

    @Test
    public void rowsFollowTheListSettingsAndTheSortPopupRegroupsAndResorts() throws Exception {
        // Only titles show, so each row reads "Title|".
        AppPreferences.setNoteListTextVisible(false);
        long a = addNote("Alpha", "first", day(2026, 1, 10));
        long b = addNote("Beta", "second", day(2026, 3, 5));
        Note alpha = repo.getNoteDetail(a);
        // Alpha's updated date is moved past Beta's creation while its creation date stays
        // earliest. Sorting by updated then puts Alpha first, and grouping follows the updated
        // month.
        alpha.setDateUpdated(day(2026, 4, 1));
        repo.updateNote(alpha);
        MainActivity main = start();
        // Title only, with the date column; grouped by the month the notes were created.
        assertEquals(Arrays.asList("# March 2026", "Beta|", "# January 2026", "Alpha|"), shown(main));
        // The date column is still filled although the text is hidden.
        assertFalse(((TextView) rowOf(main, "Beta").findViewById(R.id.date)).getText().toString().isEmpty());

        clickSortPopupItem(main, 3);    // No groups
        assertEquals(ExpandMode.None, AppPreferences.getNoteGrouping(D));
        // With no groups the rows keep the created, newest-first order and no headers.
        assertEquals(Arrays.asList("Beta|", "Alpha|"), shown(main));

        clickSortPopupItem(main, 6);    // Date updated
        assertEquals(DateSortField.Updated, AppPreferences.getNoteSortByDate(D));
        assertEquals(Arrays.asList("Alpha|", "Beta|"), shown(main));

        clickSortPopupItem(main, 1);    // Expand all: groups by the updated month now
        assertEquals(Arrays.asList("# April 2026", "Alpha|", "# March 2026", "Beta|"), shown(main));

        clickSortPopupItem(main, 7);    // More
        assertTrue(main.getFragmentManager().findFragmentByTag("sortBy") instanceof SortDialog);
    }

    @Test
    public void drawerListsItemsWithCountsAndChoosingOneFiltersTheListAndSetsTheTitle() throws Exception {
        // One note in a folder, one tagged, one starred and one trashed. Notes counts the three
        // not trashed, Starred and Trash count one each, and Reminders, Folders and Tags show an
        // empty count.
        Folder folder = new Folder();
        folder.setName("Projects");
        long folderId = repo.insertFolder(folder);
        Tag tag = new Tag();
        tag.setName("red");
        repo.insertTag(tag);
        long inFolder = addNote("Report", "numbers", day(2026, 3, 1));
        Note n = repo.getNoteDetail(inFolder);
        n.setFolder(repo.getFolderById(folderId));
        repo.updateNote(n);
        long tagged = addNote("Idea", "paint", day(2026, 3, 2));
        n = repo.getNoteDetail(tagged);
        n.setTags(new HashSet<>(Arrays.asList(repo.getTagById(tag.getId()))));
        repo.updateNote(n);
        long starred = addNote("Star", "shine", day(2026, 3, 3));
        repo.setStarred(new long[] {starred}, true);
        long trashed = addNote("Old", "gone", day(2026, 3, 4));
        repo.setTrashed(new long[] {trashed}, true);
        // Without grouping, shown() holds only note rows, so filtered lists compare directly.
        AppPreferences.setNoteGrouping(D, ExpandMode.None);

        MainActivity main = start();
        assertEquals("Notes", title(main));
        ExpandableListView drawer = main.getFragmentManager().findFragmentById(R.id.navigationFragment).getView().findViewById(android.R.id.list);
        List<String> groups = new ArrayList<>();
        for (int i = 0; i < drawer.getExpandableListAdapter().getGroupCount(); i++) {
            // Group views are built straight from the adapter, so they can be read whether or not
            // the drawer is open.
            View row = drawer.getExpandableListAdapter().getGroupView(i, false, null, drawer);
            groups.add(((TextView) row.findViewById(R.id.title_text)).getText() + "=" + ((TextView) row.findViewById(R.id.count_text)).getText());
        }
        // Only the first six drawer items are compared.
        assertEquals(Arrays.asList("Notes=3", "Starred=1", "Reminders=", "Folders=", "Tags=", "Trash=1"), groups.subList(0, 6));

        clickGroup(main, drawer, "Starred");
        assertEquals("Starred", title(main));
        assertEquals(Arrays.asList("Star|shine"), shown(main));

        clickGroup(main, drawer, "Trash");
        assertEquals("Trash", title(main));
        assertEquals(Arrays.asList("Old|gone"), shown(main));

        // clickChild also checks that the folder row counts one note.
        clickChild(main, drawer, "Folders", "Projects", "1");

        assertEquals("Projects", title(main));
        assertEquals(Arrays.asList("Report|numbers"), shown(main));

        clickChild(main, drawer, "Tags", "red", "1");
        assertEquals("red", title(main));
        assertEquals(Arrays.asList("Idea|paint"), shown(main));

        // The tag deleted on the tags screen, the list started again falls back to Notes and says so.
        ManageTagsActivity tags = Robolectric.buildActivity(ManageTagsActivity.class).setup().get();
        ListView tagList = tags.findViewById(android.R.id.list);
        // The tag list loads asynchronously; the loop waits until its adapter has rows.
        for (int i = 0; i < 300 && (tagList.getAdapter() == null || tagList.getAdapter().isEmpty()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The row's thumbnail opens the delete confirmation, found by the fragment tag "delete".
        tagList.getAdapter().getView(0, null, tagList).findViewById(R.id.thumbnail).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment delete = (DialogFragment) tags.getFragmentManager().findFragmentByTag("delete");
        ((AlertDialog) delete.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(repo.getTagById(tag.getId()));
        // A fresh start() reads the saved drawer view again.
        assertEquals("Notes", title(start()));
    }

    private int groupIndex(ExpandableListView drawer, String name) {
        for (int i = 0; i < drawer.getExpandableListAdapter().getGroupCount(); i++) {
            View row = drawer.getExpandableListAdapter().getGroupView(i, false, null, drawer);
            // Matches the drawer item's title text exactly.
            if (((TextView) row.findViewById(R.id.title_text)).getText().toString().equals(name)) return i;
        }
        throw new AssertionError("no drawer item " + name);
    }

    /** Opens the drawer as a swipe does, when it is not open yet. */
    private void openDrawer(MainActivity main) {
        DrawerLayout drawerLayout = main.findViewById(R.id.drawerLayout);
        // false opens it without the slide animation.
        drawerLayout.openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the drawer's slide finish: frames drawn while the clock moves on. */
    private void animate(MainActivity main) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        // 30 steps of 20 ms move the clock 600 ms, with a frame drawn at each step.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            main.getWindow().getDecorView().draw(canvas);
        }
    }

    private void clickGroup(MainActivity main, ExpandableListView drawer, String name) throws Exception {
        openDrawer(main);
        int i = groupIndex(drawer, name);
        // Clicks a freshly built group view of the adapter; choosing the item must also close the
        // drawer.
        drawer.getExpandableListAdapter().getGroupView(i, false, null, drawer).findViewById(R.id.title_container).performClick();
        animate(main);
        assertFalse(((DrawerLayout) main.findViewById(R.id.drawerLayout)).isDrawerOpen(GravityCompat.START));
        settle(main);
    }

    /** Clicks the row "name" under the drawer item "group", after checking the row's count. */
    private void clickChild(MainActivity main, ExpandableListView drawer, String group, String name, String count) throws Exception {
        int g = groupIndex(drawer, group);
        // Each child row's name is compared exactly; the count text must match before the click.
        for (int c = 0; c < drawer.getExpandableListAdapter().getChildrenCount(g); c++) {
            View row = drawer.getExpandableListAdapter().getChildView(g, c, false, null, drawer);
            if (((TextView) row.findViewById(R.id.subtitle_text)).getText().toString().equals(name)) {
                assertEquals(count, ((TextView) row.findViewById(R.id.count_text)).getText().toString());
                openDrawer(main);
                row.findViewById(R.id.container).performClick();
                animate(main);
                settle(main);
                return;
            }
        }
        throw new AssertionError("no drawer row " + name);
    }

    private SearchView searchView(MainActivity main) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // The search box is the action view of menu_search on the activity's toolbar.
        return (SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView();
    }

    @Test
    public void searchFiltersAndHighlightsAndClearingBringsAllNotesBack() throws Exception {
        AppPreferences.setNoteGrouping(D, ExpandMode.None);
        addNote("Shopping", "buy milk", day(2026, 1, 10));
        addNote("Work", "call Bob", day(2026, 3, 5));
        MainActivity main = start();

        // Opens the search box; submitting the query with true reloads the list.
        main.onSearchRequested();
        shadowOf(Looper.getMainLooper()).idle();
        searchView(main).setQuery("milk", true);
        settle(main);
        assertEquals(Arrays.asList("Shopping|buy milk"), shown(main));
        CharSequence text = ((TextView) rowOf(main, "Shopping").findViewById(R.id.noteContent)).getText();
        // Exactly one background span marks the match, and it covers the word searched for.
        BackgroundColorSpan[] marks = ((Spanned) text).getSpans(0, text.length(), BackgroundColorSpan.class);
        assertEquals(1, marks.length);
        assertEquals("milk", text.subSequence(((Spanned) text).getSpanStart(marks[0]), ((Spanned) text).getSpanEnd(marks[0])).toString());

        // Back closes the search, and both notes return, newest first.
        main.onBackPressed();
        settle(main);
        assertEquals(Arrays.asList("Work|call Bob", "Shopping|buy milk"), shown(main));

        main.onSearchRequested();
        shadowOf(Looper.getMainLooper()).idle();
        searchView(main).setQuery("zebra", true);
        settle(main);
        assertEquals(Arrays.asList(), shown(main));
        // No note matches, so the list is empty and the empty view gives the no-match message.
        TextView empty = listFragment(main).getView().findViewById(R.id.list_empty_text_view);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(main.getString(R.string.no_items_match_search), empty.getText().toString());
    }

    private ActionBarContextView actionBarContext(View v) {
        // Only a visible context bar counts, so null after a selection means the selection mode
        // has ended.
        if (v instanceof ActionBarContextView && v.getVisibility() == View.VISIBLE) return (ActionBarContextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ActionBarContextView found = actionBarContext(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private View overflowButton(View v) {
        // Matched by simple class name.
        if (v.getClass().getSimpleName().equals("OverflowMenuButton")) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = overflowButton(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private View actionItem(View v, int id) {
        // Matches an action item view by the id of its menu item.
        if (v instanceof ActionMenuItemView && ((ActionMenuItemView) v).getItemData().getItemId() == id) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = actionItem(((ViewGroup) v).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void longPressSelectsAndMoveSendsTheNotesToTheChosenFolderAndShareSendsThem() throws Exception {
        AppPreferences.setNoteGrouping(D, ExpandMode.None);
        Folder folder = new Folder();
        folder.setName("Projects");
        long folderId = repo.insertFolder(folder);
        long a = addNote("Shopping", "buy milk", day(2026, 1, 10));
        long b = addNote("Work", "call Bob", day(2026, 3, 5));
        MainActivity main = start();

        assertTrue(rowOf(main, "Shopping").performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        layout(main.getWindow().getDecorView());
        // The selection bar's title is the number of selected notes.
        assertEquals("1", actionBarContext(main.getWindow().getDecorView()).getTitle().toString());
        rowOf(main, "Work").performClick();     // a tap in selection mode adds the note
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2", actionBarContext(main.getWindow().getDecorView()).getTitle().toString());

        // Laying out again creates the action item views before one is clicked.
        layout(main.getWindow().getDecorView());
        actionItem(main.getWindow().getDecorView(), R.id.menu_share).performClick();
        ShadowActivity.IntentForResult sent = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(2002, sent.requestCode);
        // The share is started for a result as a wrapper holding the SEND intent in EXTRA_INTENT.
        Intent send = sent.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text follows the list order: each note is title, newline, text, with a blank
        // line between notes.
        assertEquals("Work\ncall Bob\n\nShopping\nbuy milk", send.getStringExtra(Intent.EXTRA_TEXT));

        // Move sits in the overflow menu of the selection bar.
        ActionBarContextView bar = actionBarContext(main.getWindow().getDecorView());
        overflowButton(bar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView overflow = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        int moveAt = -1;
        for (int i = 0; i < overflow.getAdapter().getCount(); i++) {
            // Move is found by item id, not position, since the overflow's order is not fixed
            // here.
            if (((android.view.MenuItem) overflow.getAdapter().getItem(i)).getItemId() == R.id.menu_move) moveAt = i;
        }
        overflow.performItemClick(null, moveAt, moveAt);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment picker = (DialogFragment) main.getFragmentManager().findFragmentByTag("moveNotes");
        ListView folders = null;
        // The picker's folder list loads asynchronously; the loop waits until it has at least two
        // rows.
        for (int i = 0; i < 100 && (folders == null || folders.getAdapter().getCount() < 2); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            folders = picker.getDialog().findViewById(android.R.id.list);
        }
        int row = -1;
        for (int i = 0; i < folders.getAdapter().getCount(); i++) {
            // The folder is picked by matching the adapter's item id with the folder's row id.
            if (folders.getAdapter().getItemId(i) == folderId) row = i;
        }
        folders.performItemClick(null, row, folderId);
        // The move is written off the main thread, so the loop polls the repository until the
        // second note has a folder.
        for (int i = 0; i < 100 && repo.getNoteDetail(b).getFolder() == null; i++) {
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(folderId, repo.getNoteDetail(a).getFolder().getId());
        assertEquals(folderId, repo.getNoteDetail(b).getFolder().getId());
        // A finished move ends the selection mode.
        assertNull(actionBarContext(main.getWindow().getDecorView()));
    }

    @Test
    public void tappingANoteOpensTheViewerAndTheNewNoteButtonOpensTheEditor() throws Exception {
        AppPreferences.setNoteGrouping(D, ExpandMode.None);
        long a = addNote("Shopping", "buy milk", day(2026, 1, 10));
        long b = addNote("Work", "call Bob", day(2026, 3, 5));
        MainActivity main = start();

        rowOf(main, "Shopping").performClick();
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ViewNoteActivity.class.getName(), opened.intent.getComponent().getClassName());
        // The viewer gets every note id in list order (newest first), not only the tapped one.
        assertEquals(1, opened.requestCode);
        assertEquals(a, opened.intent.getLongExtra("NoteId", -1));
        assertArrayEquals(new long[] {b, a}, opened.intent.getLongArrayExtra("NoteIds"));

        View fab = listFragment(main).getView().findViewById(R.id.big_fab);
        assertEquals(View.VISIBLE, fab.getVisibility());
        // The button shows its icon and says what it does.
        assertEquals(main.getString(R.string.title_new_note), fab.getContentDescription());
        // getIconDrawable is called by reflection; its drawable must come from the ic_new_note
        // resource.
        android.graphics.drawable.Drawable icon = org.robolectric.util.ReflectionHelpers.callInstanceMethod(fab, "getIconDrawable");
        assertEquals(R.drawable.ic_new_note, shadowOf(icon).getCreatedFromResId());
        fab.performClick();
        assertEquals(EditNoteActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    // ---- rules and branches the jobs rest on ----

    /** Group sizes in the order shown, from the "# header" entries of shown(). */
    private List<Integer> groupSizes(MainActivity main) {
        // Each header opens a new count and each row adds to the last one: ["# X", "a", "b", "#
        // Y", "c"] gives [2, 1]. A row before any header would fail at index -1.
        List<Integer> sizes = new ArrayList<>();
        for (String entry : shown(main)) {
            if (entry.startsWith("# ")) sizes.add(0);
            else sizes.set(sizes.size() - 1, sizes.get(sizes.size() - 1) + 1);
        }
        return sizes;
    }

    private void choosePeriodInSortDialog(MainActivity main, DateGroupPeriod period) throws Exception {
        clickSortPopupItem(main, 7);    // More
        AlertDialog dialog = (AlertDialog) ((DialogFragment) main.getFragmentManager().findFragmentByTag("sortBy")).getDialog();
        RadioGroup periods = (RadioGroup) findPeriodGroup(dialog.getWindow().getDecorView());
        // Assumes the period radio buttons have ids equal to the period's ordinal plus one.
        periods.check(period.ordinal() + 1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(main);
    }

    /** The sort dialog's second radio group is the period. */
    private View findPeriodGroup(View root) {
        List<RadioGroup> groups = new ArrayList<>();
        collectGroups(root, groups);
        // Second radio group in depth-first order.
        return groups.get(1);
    }

    private void collectGroups(View v, List<RadioGroup> out) {
        // Depth-first pre-order, so nested groups come after the group that holds them.
        if (v instanceof RadioGroup) out.add((RadioGroup) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectGroups(((ViewGroup) v).getChildAt(i), out);
        }
    }

    @Test
    public void weekAndDayPeriodsGroupTheNotesOfOneWeekAndOfOneDay() throws Exception {
        // Notes on day 2 (twice, an hour apart), day 4 and day 9 of one month. By month they make
        // one group of 4.
        addNote("Mon", "a", day(2026, 3, 2));
        addNote("Mon later", "b", day(2026, 3, 2) + 3600000L);
        addNote("Wed", "c", day(2026, 3, 4));
        addNote("Next Mon", "d", day(2026, 3, 9));
        MainActivity main = start();
        assertEquals(Arrays.asList(4), groupSizes(main));    // one month

        choosePeriodInSortDialog(main, DateGroupPeriod.Week);
        assertEquals(DateGroupPeriod.Week, AppPreferences.getNoteGroupBy(D));
        // Newest first by week: the note on day 9 alone, then the three earlier notes together.
        assertEquals(Arrays.asList(1, 3), groupSizes(main));

        choosePeriodInSortDialog(main, DateGroupPeriod.Day);
        // By day: day 9, day 4, then the two notes of day 2.
        assertEquals(Arrays.asList(1, 1, 2), groupSizes(main));
        // Entries run header, row, header, row, header, so index 5 is the first row of the day-2
        // group. The note made an hour later comes first.
        assertEquals("Mon later|b", shown(main).get(5));
    }

    @Test
    public void remindersViewListsEachReminderUnderTheHeadingOfItsState() throws Exception {
        long now = System.currentTimeMillis();
        // Each row is {note id, date, last fired}, passed in that order to setRepeatInterval,
        // setDate and setLastFired. One date is past and not fired, one is in the future, one past
        // and already fired.
        long[][] reminders = {
            {addNote("Dentist", "was at 9", day(2026, 3, 2)), now - 3600000L, 0},
            {addNote("Call", "mum", day(2026, 3, 3)), now + 3600000L, 0},
            {addNote("Rent", "paid", day(2026, 3, 4)), now - 7200000L, now - 3600000L},
        };
        for (long[] r : reminders) {
            Reminder reminder = new Reminder();
            reminder.setRepeatInterval(r[0]);
            reminder.setDate(r[1]);
            reminder.setLastFired(r[2]);
            repo.insertNote(reminder);
        }
        MainActivity main = start();
        ExpandableListView drawer = main.getFragmentManager().findFragmentById(R.id.navigationFragment).getView().findViewById(android.R.id.list);
        clickGroup(main, drawer, "Reminders");
        // One heading per state in a fixed order, each over its one reminder.
        assertEquals(Arrays.asList("# Reminders", "Dentist|was at 9", "# Upcoming", "Call|mum", "# Done", "Rent|paid"), shown(main));
    }

    @Test
    public void aFolderMadeWhileTheFolderPickerIsOpenShowsInIt() throws Exception {
        AppPreferences.setNoteGrouping(D, ExpandMode.None);
        addNote("Shopping", "buy milk", day(2026, 1, 10));
        MainActivity main = start();
        rowOf(main, "Shopping").performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        layout(main.getWindow().getDecorView());
        overflowButton(actionBarContext(main.getWindow().getDecorView())).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView overflow = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < overflow.getAdapter().getCount(); i++) {
            if (((android.view.MenuItem) overflow.getAdapter().getItem(i)).getItemId() == R.id.menu_move) overflow.performItemClick(null, i, i);
        }
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment picker = (DialogFragment) main.getFragmentManager().findFragmentByTag("moveNotes");
        // Rows already in the picker before the new folder exists.
        int before = waitForRows(picker, 1);

        Folder folder = new Folder();
        folder.setName("Projects");
        repo.insertFolder(folder);
        // The broadcast must make the open picker reload, and it should gain exactly one row.
        app.about.BroadcastSender.sendFoldersChanged(main);    // as the folder editor does
        assertEquals(before + 1, waitForRows(picker, before + 1));
    }

    private int waitForRows(DialogFragment picker, int atLeast) throws Exception {
        ListView folders = null;
        // Up to 100 rounds of 20 ms. The count found is returned even if short, so the caller's
        // assertEquals reports the real number.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            folders = picker.getDialog().findViewById(android.R.id.list);
            if (folders.getAdapter().getCount() >= atLeast) break;
            Thread.sleep(20);
        }
        return folders.getAdapter().getCount();
    }

    @Test
    public void aReminderNotificationOpensItsNoteInTheViewerKeepingTheAction() {
        long id = addNote("Dentist", "at 9", day(2026, 3, 2));
        Intent fromNotification = new Intent("net.dalbetro.android.mynotes.NOTIFICATION_VIEW_NOTE")
                .setClassName(RuntimeEnvironment.getApplication(), LaunchActivity.class.getName()).putExtra("NoteId", id);
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, fromNotification).setup().get();
        Intent next = shadowOf(launch).getNextStartedActivity();
        // The notification action is forwarded straight to the viewer, keeping the action and the
        // note id.
        assertEquals(ViewNoteActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("net.dalbetro.android.mynotes.NOTIFICATION_VIEW_NOTE", next.getAction());
        assertEquals(id, next.getLongExtra("NoteId", -1));
        // NoteIds holds only this note.
        assertArrayEquals(new long[] {id}, next.getLongArrayExtra("NoteIds"));
    }

    @Test
    public void aSecondTapOpensNoSecondViewerUntilTheFirstReturnsAndTrashOffersNoSearch() throws Exception {
        AppPreferences.setNoteGrouping(D, ExpandMode.None);
        addNote("Shopping", "buy milk", day(2026, 1, 10));
        MainActivity main = start();
        rowOf(main, "Shopping").performClick();
        ShadowActivity.IntentForResult first = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull(first);
        rowOf(main, "Shopping").performClick();
        // While the first viewer is pending, a second tap starts nothing.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        // Returning the first viewer's result lets taps open a viewer again.
        shadowOf(main).receiveResult(first.intent, android.app.Activity.RESULT_OK, null);
        rowOf(main, "Shopping").performClick();
        assertNotNull(shadowOf(main).getNextStartedActivityForResult());

        // The next start() opens the Trash view from the saved drawer preference.
        AppPreferences.setNavigationDrawerView(D, NavigationItem.Trash);
        MainActivity trash = start();
        trash.onSearchRequested();
        shadowOf(Looper.getMainLooper()).idle();
        android.view.MenuItem search = ((Toolbar) trash.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search);
        // In Trash the search item stays hidden and does not expand even when search is requested.
        assertFalse(search.isVisible());
        assertFalse(search.isActionViewExpanded());
        TextView empty = listFragment(trash).getView().findViewById(R.id.list_empty_text_view);
        // The empty Trash shows the no-notes text, not the no-match one.
        assertEquals(trash.getString(R.string.no_notes), empty.getText().toString());
    }
}

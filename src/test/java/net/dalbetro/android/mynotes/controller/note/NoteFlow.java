/*
 * Test helpers for the note tests that drive the app screen by screen as a user would. repo sets
 * the preferences the tests rely on and returns the repository, seed stores dated notes, and
 * startList builds the main list. start, startOver, startFromList, back and returnToList play the
 * system's part in moving between screens. They pause and stop the screen underneath, build the
 * started activity from its intent, and on the way back deliver the result and resume it. The
 * static list controller, lastStarted intent and screens map carry that state between calls, so
 * each test calls startList before the screen helpers, and startList clears the map. The remaining
 * helpers read what is shown: row ids, the pager's current page, menu visibility and texts.
 */
package net.dalbetro.android.mynotes.controller.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.about.AppPreferences;
import app.core.AppManager;
import app.core.DateSortField;
import app.core.LaunchType;
import app.core.ListVisibility;
import app.core.NavigationItem;
import app.notes.Note;
import notes.db.NotesRepository;
import net.dalbetro.android.mynotes.R;
import net.dalbetro.android.mynotes.controller.MainActivity;

/** The user's way in: notes in the database, the note list, a tap on a row. */
final class NoteFlow {
    private NoteFlow() {
    }

    /**
     * Fixes the preferences the tests depend on before any screen reads them: the drawer opens on
     * notes, double tap opens the editor, autosave is on and the list sorts by creation date.
     */
    static NotesRepository repo() {
        AppManager.getInstance().initialize(RuntimeEnvironment.getApplication());
        AppPreferences.setNavigationDrawerView(LaunchType.Default, NavigationItem.Notes);
        AppPreferences.setNoteInfoBarVisibility(ListVisibility.VisibleOpened);
        AppPreferences.setNoteDateVisible(true);
        AppPreferences.setDoubleTapToEdit(true);
        AppPreferences.setAutoSave(true);
        AppPreferences.setNoteSortByDate(LaunchType.Default, DateSortField.Created);
        AppPreferences.setNoteTextLengthLimit(app.core.NoteLimit.Limit_100000);
        return AppManager.getInstance().getSettings();
    }

    /** Stores notes "title i"/"body i"; the first one is the newest, so it stands first in the list. */
    static long[] seed(NotesRepository repo, int count) {
        long[] ids = new long[count];
        long now = System.currentTimeMillis();
        for (int i = 0; i < count; i++) {
            Note n = new Note();
            n.setTitle("title " + i);
            n.setContent("body " + i);
            n.setDateCreated(now - 86400000L * (i + 1));
            n.setDateUpdated(now - 3600000L * (i + 1));
            ids[i] = repo.insertNoteRow(n);
        }
        return ids;
    }

    /**
     * Controller of the list screen set by startList; startFromList and returnToList drive its
     * lifecycle through it.
     */
    private static org.robolectric.android.controller.ActivityController<MainActivity> list;
    /**
     * The intent startFromList saw started for result, or null, in which case returnToList
     * delivers no result.
     */
    private static Intent lastStarted;

    static MainActivity startList() {
        // The map is static, so without this it would keep activities from earlier tests.
        screens.clear();
        // The list is kept in list and not in screens, so startOver and back cannot take it as the
        // screen underneath; returnToList covers that case.
        list = Robolectric.buildActivity(MainActivity.class).setup().visible();
        ShadowLooper.idleMainLooper();
        return list.get();
    }

    /** Back on the list: the started screen's result comes in and the list resumes. */
    static void returnToList(Activity from, int resultCode) {
        // Idling first lets work posted by the top screen run before it finishes.
        ShadowLooper.idleMainLooper();
        from.finish();
        if (lastStarted != null) {
            shadowOf(list.get()).receiveResult(lastStarted, resultCode, null);
        }
        // Restart then resume is the lifecycle a stopped activity goes through when it comes back
        // to the front.
        list.restart().resume();
        ShadowLooper.idleMainLooper();
    }

    /** The rows' note ids, top to bottom. */
    static List<Long> rowIds(MainActivity main) {
        // The list loads on a background thread: wait until its progress panel is gone.
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            View progress = main.findViewById(R.id.list_empty_progress_container);
            if (progress != null && progress.getVisibility() != View.VISIBLE) {
                break;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ExpandableListView list = main.findViewById(android.R.id.list);
        // A fixed 320 by 2000 pixel layout makes the list create its child views; only rows that
        // fit in that height are read.
        list.measure(0, 0);
        list.layout(0, 0, 320, 2000);
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View block = list.getChildAt(i).findViewById(R.id.left_block);
            // Only rows whose left_block carries a Long tag count as note rows; other children are
            // skipped.
            if (block != null && block.getTag() instanceof Long) {
                ids.add((Long) block.getTag());
            }
        }
        return ids;
    }

    static View row(MainActivity main, long noteId) {
        ExpandableListView list = main.findViewById(android.R.id.list);
        // Called for its waiting and layout; its list of ids is not needed here.
        rowIds(main);
        for (int i = 0; i < list.getChildCount(); i++) {
            View block = list.getChildAt(i).findViewById(R.id.left_block);
            if (block != null && Long.valueOf(noteId).equals(block.getTag())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row for note " + noteId);
    }

    /** Taps the row and returns the viewer the list starts. */
    static ViewNoteActivity openNote(MainActivity main, long noteId) {
        row(main, noteId).performClick();
        return startFromList(main, ViewNoteActivity.class);
    }

    /** Starts the screen the list has just asked for, with the list put in the background. */
    static <T extends Activity> T startFromList(MainActivity main, Class<T> type) {
        // Takes the next started intent off the shadow's queue and fails if it is missing or names
        // another class.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // filterEquals compares action, data, type, class and categories but not extras, so this
        // is enough to tell whether the same start was made for result.
        org.robolectric.shadows.ShadowActivity.IntentForResult forResult = shadowOf(main).peekNextStartedActivityForResult();
        lastStarted = forResult != null && forResult.intent.filterEquals(intent) ? intent : null;
        list.pause().stop();
        return start(type, intent);
    }

    private static final java.util.Map<Activity, org.robolectric.android.controller.ActivityController<?>> screens =
            new java.util.HashMap<>();

    /**
     * Each screen built here is kept in screens under its activity, so startOver and back can
     * later pause, stop, restart and resume it.
     */
    static <T extends Activity> T start(Class<T> type, Intent intent) {
        org.robolectric.android.controller.ActivityController<T> c = Robolectric.buildActivity(type, intent).setup().visible();
        screens.put(c.get(), c);
        ShadowLooper.idleMainLooper();
        return c.get();
    }

    /** Starts, over the screen under it (which goes to the background), the screen it has just asked for. */
    static <T extends Activity> T startOver(Activity under, Class<T> type) {
        Intent intent = shadowOf(under).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // under has to have come from start; any other activity has no entry in screens.
        screens.get(under).pause().stop();
        T started = start(type, intent);
        // The request is stored in the started screen's own intent, so back can hand the result to
        // the screen underneath for that request.
        started.getIntent().putExtra("t4.request", intent);
        return started;
    }

    /** Back from the screen on top: it finishes, its result comes to the screen under it, which resumes. */
    static void back(Activity top, Activity under) {
        // What the top screen posted (broadcasts) is delivered before the screen under it comes back, as on a device.
        ShadowLooper.idleMainLooper();
        // Finishes only when the screen has not already finished itself, for example through
        // onBackPressed.
        if (!top.isFinishing()) {
            top.finish();
        }
        // Present only on screens started with startOver, so back works for those alone.
        Intent request = top.getIntent().getParcelableExtra("t4.request");
        shadowOf(under).receiveResult(request, shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
        screens.get(under).restart().resume();
        ShadowLooper.idleMainLooper();
    }

    /** The current page's view. */
    static View page(NotePagerActivity viewer) {
        ShadowLooper.idleMainLooper();
        ViewPager pager = viewer.findViewById(R.id.notesPager);
        // The pager keeps neighbouring pages alive too, so the page is picked by its Position
        // argument matching the current item.
        for (Fragment f : viewer.getFragmentManager().getFragments()) {
            if (f instanceof NoteFragment && f.getView() != null
                    && f.getArguments().getInt("Position") == pager.getCurrentItem()) {
                return f.getView();
            }
        }
        throw new AssertionError("no page " + pager.getCurrentItem());
    }

    static String pageBody(NotePagerActivity viewer) {
        return ((TextView) page(viewer).findViewById(R.id.textBody)).getText().toString();
    }

    /** Clicks the shown view whose content description is the string. */
    static void clickDescribed(Activity activity, int stringId) {
        ArrayList<View> found = new ArrayList<>();
        // Matches on content description rather than text; the first match that is shown gets the
        // click, and hidden ones are passed over.
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(stringId),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (View v : found) {
            if (v.isShown()) {
                v.performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("nothing shown described " + activity.getString(stringId));
    }

    /** Presses a button of the dialog fragment shown under the tag. */
    static void press(Activity activity, String tag, int which) {
        // Idling first lets a dialog whose show was posted get added to the fragment manager.
        ShadowLooper.idleMainLooper();
        android.app.DialogFragment f = (android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        assertNotNull("no dialog " + tag, f);
        ((android.app.AlertDialog) f.getDialog()).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Every text shown under the view, adapter rows included. */
    static String texts(View v) {
        // Works recursively and appends each text followed by '|', so a layout holding texts "a"
        // and then "b" gives "a|b|".
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) {
            sb.append(((TextView) v).getText()).append('|');
        }
        // For an adapter view the adapter's rows are inflated fresh, rows beyond the screen
        // included, and its own child views are not walked as well.
        if (v instanceof android.widget.AdapterView && ((android.widget.AdapterView<?>) v).getAdapter() != null) {
            android.widget.Adapter a = ((android.widget.AdapterView<?>) v).getAdapter();
            for (int i = 0; i < a.getCount(); i++) {
                sb.append(texts(a.getView(i, null, (android.view.ViewGroup) v)));
            }
        } else if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                sb.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    static boolean menuVisible(Activity activity, int itemId) {
        // Idling first lets posted menu updates run before visibility is read from the toolbar.
        ShadowLooper.idleMainLooper();
        androidx.appcompat.widget.Toolbar toolbar = activity.findViewById(R.id.toolbar);
        return toolbar.getMenu().findItem(itemId).isVisible();
    }

    static boolean rowStarred(MainActivity main, long noteId) {
        // The star state lives as a Boolean tag on the row's favorite_inlist view.
        return (Boolean) row(main, noteId).findViewById(R.id.favorite_inlist).getTag();
    }
}

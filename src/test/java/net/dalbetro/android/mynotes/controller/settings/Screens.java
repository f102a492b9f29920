/*
 * Moves through the app's screens the way a user does, keeping Robolectric lifecycles close to a
 * device's. start builds and shows an activity and records its controller, and next starts what
 * the previous screen asked for and stops that screen. back finishes the top screen and resumes
 * the one beneath, handing back a result when one was asked for. The two maps tie each live
 * activity to its controller and its for-result intent, so next and back work only on activities
 * that came through start. The remaining helpers find and tap drawer items, preference rows and
 * list dialog items.
 */
package net.dalbetro.android.mynotes.controller.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.core.AppManager;
import net.dalbetro.android.mynotes.R;
import net.dalbetro.android.mynotes.controller.LaunchActivity;
import net.dalbetro.android.mynotes.controller.MainActivity;

/** The user's way through the settings: the app from its launcher, the drawer's Settings, rows tapped. */
public final class Screens {
    private Screens() {
    }

    /**
     * Maps each activity started here to its controller, so that next and back can drive its
     * lifecycle.
     */
    private static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();
    /** The intent each screen was started with for a result, to bring the result back. */
    private static final Map<Activity, Intent> forResult = new HashMap<>();

    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup runs create, start, post-create and resume, and visible attaches the window so
        // views can be measured and clicked.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup().visible();
        controllers.put(c.get(), c);
        idle();
        return c.get();
    }

    /** The host's part: the launcher intent to LaunchActivity, then the screen it starts. */
    public static MainActivity startApp() {
        // AppManager is initialized before the launcher activity runs.
        AppManager.getInstance().initialize(RuntimeEnvironment.getApplication());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), LaunchActivity.class.getName());
        // LaunchActivity is set up only to learn which screen it starts. It is not recorded in
        // controllers, so back cannot return to it.
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, launcher).setup().get();
        return start(MainActivity.class, shadowOf(launch).getNextStartedActivity());
    }

    /** Starts the screen that 'from' has just asked for; 'from' goes to the background. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        // Peeks at the for-result request before taking the started intent, to know afterwards
        // whether this start asked for a result.
        ShadowActivity.IntentForResult request = shadowOf(from).peekNextStartedActivityForResult();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The caller is paused and stopped before the new screen starts, as on a device.
        controllers.get(from).pause().stop();
        T started = start(type, intent);
        // filterEquals compares action, data, type, component and categories but not extras, which
        // tells whether this intent is the one started for a result.
        if (request != null && request.intent.filterEquals(intent)) forResult.put(started, intent);
        return started;
    }

    /** Back: the top screen finishes and goes, the one under it comes back. */
    public static void back(Activity top, Activity under) {
        idle();
        top.finish();
        // The top screen is destroyed first, and only then is the screen under it restarted.
        controllers.get(top).pause().stop().destroy();
        idle();
        controllers.get(under).restart();
        if (forResult.containsKey(top)) {
            // The result reaches the screen underneath before it resumes, the order the platform
            // keeps for onActivityResult.
            shadowOf(under).receiveResult(forResult.remove(top), shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
        }
        controllers.get(under).resume();
        idle();
    }

    public static ExpandableListView drawer(MainActivity main) {
        return main.getFragmentManager().findFragmentById(R.id.navigationFragment).getView().findViewById(android.R.id.list);
    }

    /** The drawer's item titles, top to bottom. */
    public static List<String> drawerItems(MainActivity main) {
        ExpandableListView lv = drawer(main);
        ExpandableListAdapter adapter = lv.getExpandableListAdapter();
        List<String> titles = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            // Builds each group view afresh from the adapter to read its title, without depending
            // on which rows the list has laid out.
            titles.add(((TextView) adapter.getGroupView(g, false, null, lv).findViewById(R.id.title_text)).getText().toString());
        }
        return titles;
    }

    /** Taps the drawer item with this title. */
    public static void clickDrawer(MainActivity main, int titleResId) {
        ExpandableListView lv = drawer(main);
        // Finds the item by its shown title. A hidden item is absent, which fails the test and
        // lists the items present.
        int g = drawerItems(main).indexOf(main.getString(titleResId));
        if (g < 0) fail("no drawer item " + main.getString(titleResId) + " in " + drawerItems(main));
        // Clicks the title container of a freshly built group view, so the tap reaches whatever
        // click handling the adapter attaches to that view.
        lv.getExpandableListAdapter().getGroupView(g, false, null, lv).findViewById(R.id.title_container).performClick();
        idle();
    }

    public static SettingsActivity openSettings(MainActivity main) {
        clickDrawer(main, R.string.drawer_title_settings);
        return next(main, SettingsActivity.class);
    }

    public static PreferenceFragment preferences(Activity a) {
        return (PreferenceFragment) a.getFragmentManager().findFragmentById(R.id.container);
    }

    /** The rows' titles as the screen lists them. */
    public static List<String> rows(Activity a) {
        ListAdapter adapter = ((ListView) preferences(a).getView().findViewById(android.R.id.list)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // String.valueOf keeps a row with no title from throwing.
            titles.add(String.valueOf(((Preference) adapter.getItem(i)).getTitle()));
        }
        return titles;
    }

    public static Preference row(Activity a, int titleResId) {
        ListAdapter adapter = ((ListView) preferences(a).getView().findViewById(android.R.id.list)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Preference p = (Preference) adapter.getItem(i);
            if (a.getString(titleResId).equals(String.valueOf(p.getTitle()))) return p;
        }
        throw new AssertionError("no row " + a.getString(titleResId) + " in " + rows(a));
    }

    /** Taps the row with this title, as a finger on the screen's list would. */
    public static void tap(Activity a, int titleResId) {
        tap(a, row(a, titleResId));
    }

    /**
     * Finds the row by identity rather than equality and clicks it through the list with its
     * position and id, the same path a finger on the list takes.
     */
    public static void tap(Activity a, Preference p) {
        ListView list = preferences(a).getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == p) {
                list.performItemClick(null, i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no row for " + p);
    }

    /** Picks an item of the list dialog on top. */
    public static void pick(int position) {
        // Takes the latest dialog shown, which must be an AlertDialog with a list.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        ListView items = dialog.getListView();
        View row = items.getAdapter().getView(position, null, items);
        items.performItemClick(row, position, items.getAdapter().getItemId(position));
        idle();
    }
}

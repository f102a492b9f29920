/*
 * Robolectric test that starts the app through its launcher screen, clicks the drawer's add row in
 * the tags group and then in the folders group, and follows each started intent into the matching
 * management screen. On that screen it opens the new-item dialog from the menu, types a name,
 * confirms, and then polls the drawer's expandable list until the name shows among the group's
 * child rows. Every helper drives the shared main looper: each click is followed by idling it so
 * posted work runs. waitFor repeats idle-and-check because the drawer's refresh can arrive after
 * the click has returned. The add row is taken to be the last child of its group.
 */
package net.dalbetro.android.mynotes.controller.navigation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.AppManager;
import app.core.LaunchType;
import app.core.NavigationItem;
import net.dalbetro.android.mynotes.R;
import net.dalbetro.android.mynotes.controller.LaunchActivity;
import net.dalbetro.android.mynotes.controller.MainActivity;
import net.dalbetro.android.mynotes.controller.folderlist.ManageFoldersActivity;
import net.dalbetro.android.mynotes.controller.taglist.ManageTagsActivity;

/** The drawer's "add folder" and "add tag" rows on the main screen open the folders and tags screens. */
@RunWith(RobolectricTestRunner.class)
public class NavigationDrawerAddRowsTest {

    /**
     * Checks up to 300 times, idling the main looper before each check and sleeping 10 ms after
     * each miss, so work finished on another thread is picked up within about 3 seconds of
     * sleeping.
     */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        // Reached only when all 300 checks returned false; fail throws, so the test stops here
        // with the awaited thing named.
        fail("timed out: " + what);
    }

    /**
     * Goes through LaunchActivity as a launcher tap would, then builds MainActivity from the
     * intent LaunchActivity started, so the main screen gets what the launch screen put in that
     * intent.
     */
    private static MainActivity startMain() {
        AppManager.getInstance().initialize(RuntimeEnvironment.getApplication());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), LaunchActivity.class.getName());
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, launcher).setup().get();
        // getNextStartedActivity takes the intent off the shadow's queue, so a later call would
        // not see it again.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(launch).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static ExpandableListView drawer(MainActivity main) {
        // The drawer is the fragment in the navigationFragment container, and its list uses the
        // platform list id.
        return main.getFragmentManager().findFragmentById(R.id.navigationFragment).getView().findViewById(android.R.id.list);
    }

    /**
     * The group's position depends on the launch type, so it is looked up rather than fixed.
     */
    private static int group(MainActivity main, NavigationItem item) {
        return NavigationItem.getIndexOf(LaunchType.getLaunchType(main), item);
    }

    /** Titles of the group's rows before its last (add) row. */
    private static List<String> rows(MainActivity main, NavigationItem item) {
        ExpandableListView lv = drawer(main);
        ExpandableListAdapter adapter = lv.getExpandableListAdapter();
        int g = group(main, item);
        List<String> titles = new ArrayList<>();
        // Stopping at count - 1 leaves out the add row, so a group holding only its add row gives
        // an empty list.
        for (int i = 0; i < adapter.getChildrenCount(g) - 1; i++) {
            // Rows are inflated straight from the adapter with no convert view, so titles reflect
            // the adapter's current data even if the list has not laid out again.
            View row = adapter.getChildView(g, i, false, null, lv);
            titles.add(((TextView) row.findViewById(R.id.subtitle_text)).getText().toString());
        }
        return titles;
    }

    /** Clicks the group's add row, checking its label. */
    private static void clickAddRow(MainActivity main, NavigationItem item, int label) {
        ExpandableListView lv = drawer(main);
        int g = group(main, item);
        int last = lv.getExpandableListAdapter().getChildrenCount(g) - 1;
        // Passing true for isLastChild asks the adapter for the row as the last one, which is
        // where it puts the add action.
        TextView add = lv.getExpandableListAdapter().getChildView(g, last, true, null, lv).findViewById(R.id.action_text);
        // The label check makes sure the click lands on the add row and not on an ordinary item.
        assertEquals(main.getString(label), add.getText().toString());
        add.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void typeAndOk(Activity a, String tag, int editId, String name) throws Exception {
        waitFor("dialog " + tag, () -> {
            DialogFragment f = (DialogFragment) a.getFragmentManager().findFragmentByTag(tag);
            return f != null && f.getDialog() != null && f.getDialog().isShowing();
        });
        // Looked up again after the wait, since the lambda's fragment cannot be carried out of it.
        AlertDialog d = (AlertDialog) ((DialogFragment) a.getFragmentManager().findFragmentByTag(tag)).getDialog();
        ((EditText) d.findViewById(editId)).setText(name);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addRowsOpenTheEditorsAndTheDrawerShowsTheNewFolderAndTag() throws Exception {
        MainActivity main = startMain();

        // Each add row opens its screen (openNotes: the tags screen, openFolders: the folders screen).
        clickAddRow(main, NavigationItem.Tags, R.string.drawer_title_add_tag);
        // Robolectric only records the start, so the screen is built here from that intent.
        Intent tagsIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(ManageTagsActivity.class.getName(), tagsIntent.getComponent().getClassName());
        ManageTagsActivity tags = Robolectric.buildActivity(ManageTagsActivity.class, tagsIntent).setup().get();
        shadowOf(tags).clickMenuItem(R.id.menuItem_newTag);
        typeAndOk(tags, "newtag", R.id.name_edit_text, "errands");
        // MainActivity stays alive and has to refresh its drawer from a tag created on another
        // screen, so the check polls instead of asserting once.
        waitFor("tag in drawer", () -> rows(main, NavigationItem.Tags).contains("errands"));

        clickAddRow(main, NavigationItem.Folders, R.string.drawer_title_add_folder);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ManageFoldersActivity.class.getName(), next.getComponent().getClassName());
        ManageFoldersActivity folders = Robolectric.buildActivity(ManageFoldersActivity.class, next).setup().get();
        // Same path as for tags, with the folders screen's own menu id, dialog tag and text field.
        shadowOf(folders).clickMenuItem(R.id.action_new_folder);
        typeAndOk(folders, "newFolder", R.id.folder_name_edit_text, "Garden");
        waitFor("folder in drawer", () -> rows(main, NavigationItem.Folders).contains("Garden"));
    }
}

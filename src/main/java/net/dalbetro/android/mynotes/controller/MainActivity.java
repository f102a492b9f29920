package net.dalbetro.android.mynotes.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.ActionMode;
import androidx.drawerlayout.widget.DrawerLayout;

import com.getbase.floatingactionbutton.FloatingActionButton;

import app.about.AppPreferences;
import app.broadcast.BroadcastSupport;
import app.calendar.events.NoteListFragment;
import app.calendar.events.NotesBaseActivity;
import app.core.NavigationItem;
import app.folders.FolderPickerDialog;
import app.sync.SyncAccounts;
import app.ui2.ItemCounts;

import net.dalbetro.android.mynotes.R;
import net.dalbetro.android.mynotes.controller.folderlist.ManageFoldersActivity;
import net.dalbetro.android.mynotes.controller.navigation.NavigationDrawerFragment;
import net.dalbetro.android.mynotes.controller.note.EditNoteActivity;
import net.dalbetro.android.mynotes.controller.note.ViewNoteActivity;
import net.dalbetro.android.mynotes.controller.settings.SettingsActivity;
import net.dalbetro.android.mynotes.controller.taglist.ManageTagsActivity;
import net.dalbetro.android.mynotes.inappbilling.PurchasePremiumActivity;

/**
 * The note list with the navigation drawer: the app's main screen.
 */
public class MainActivity extends NotesBaseActivity implements NavigationDrawerFragment.NavigationCallbacks {

    private boolean resumed = false;

    /**
     * Rebuilds the list when its settings or notes change elsewhere, and shows or hides the new-note
     * button.
     */
    private final BroadcastReceiver listReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("net.dalbetro.android.mynotes.ACTION_NOTE_LIST_UPDATE_REQUIRED".equals(intent.getAction())
                    || "net.dalbetro.android.mynotes.NOTES_CHANGED".equals(intent.getAction())) {
                markPendingRefresh();
                if (resumed) {
                    applyPendingRefresh();
                }
            } else {
                onActionModeCleanup();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter filter = new IntentFilter("net.dalbetro.android.mynotes.ACTION_NOTE_LIST_UPDATE_REQUIRED");
        filter.addAction("net.dalbetro.android.mynotes.ACTION_FAB_VISIBILITY_CHANGED");
        filter.addAction("net.dalbetro.android.mynotes.NOTES_CHANGED");
        BroadcastSupport.getInstance(this).registerReceiver(listReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        BroadcastSupport.getInstance(this).unregisterReceiver(listReceiver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        applyPendingRefresh();
    }

    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_main;
    }

    @Override
    protected Intent createNoteEditorIntent() {
        return new Intent(this, ViewNoteActivity.class);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.main_menu, menu);
        setupSearchView();
        refreshContent();
        return super.onCreateOptionsMenu(menu);
    }

    /** The menu's export works on the notes in view, in a date range (the action mode's on the selected ones). */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_export) {
            requestRecreateExport();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Search is hidden while the drawer is open or Trash is shown; the drawer stays closed while
     * search is open.
     */
    @Override
    protected void refreshContent() {
        boolean drawerOpen = drawerLayout.isDrawerOpen(Gravity.START);
        setCustomTitleVisible(!drawerOpen, R.string.app_name);

        if (optionsMenu != null) {
            MenuItem searchItem = optionsMenu.findItem(R.id.menu_search);
            boolean isTrash = AppPreferences.getNavigationDrawerView(appState) == NavigationItem.Trash;
            drawerLayout.setDrawerLockMode(searchItem.isActionViewExpanded() ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
            searchItem.setVisible(!drawerOpen && !isTrash);
        }

        onActionModeCleanup();
    }

    /**
     * Starts selection mode on the first selected note, ends it when none is left, and shows the
     * count.
     */
    @Override
    protected void refreshAfterChange() {
        NoteListFragment fragment = getNoteListFragment();
        int selectedCount = fragment != null ? fragment.getSelectedCount() : 0;

        if (selectedCount > 0 && actionMode == null) {
            actionMode = startSupportActionMode(this);
            onActionModeCleanup();
        } else if (selectedCount == 0 && actionMode != null) {
            actionMode.finish();
        }

        if (selectedCount > 0) {
            setActionModeTitle(selectedCount);
        }
    }

    /**
     * The new-note button shows outside selection mode when the setting allows it.
     */
    @Override
    protected void onActionModeCleanup() {
        FloatingActionButton fab = getFloatingButton();
        if (fab != null) {
            boolean visible = actionMode == null && AppPreferences.isFloatingActionButtonVisible();
            fab.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.main_action_mode, menu);
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (item.getItemId() == R.id.menu_move) {
            if (!isLocked() && isActionAllowed()) {
                // The chosen folder comes back through onFolderSelected.
                FolderPickerDialog.newInstance().show(getFragmentManager(), "moveNotes");
            }
            return true;
        }
        return super.onActionItemClicked(mode, item);
    }

    @Override
    public void onRefreshChanged(boolean loading) {
        // Nothing to do as a load starts; onListReady refreshes the screen once it ends.
    }

    public void onFloatingActionButtonClick(View view) {
        if (!isLocked() && isActionAllowed()) {
            startActivity(new Intent(this, EditNoteActivity.class));
        }
    }

    @Override
    public void openNotes() {
        // The drawer's "add tag" row opens the tags screen, where the tag is added.
        startActivity(new Intent(this, ManageTagsActivity.class));
    }

    @Override
    public void openFolders() {
        startActivity(new Intent(this, ManageFoldersActivity.class));
    }

    @Override
    public void onItemSelected(ItemCounts counts) {
        refreshContent();
    }

    @Override
    public void startSync() {
        SyncAccounts.requestSync(true);
    }

    @Override
    public void openSettings() {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    @Override
    public void openPremium() {
        startActivity(new Intent(this, PurchasePremiumActivity.class));
    }
}

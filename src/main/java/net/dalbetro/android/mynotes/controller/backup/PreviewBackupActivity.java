/*
 * Lets the user browse the notes inside an opened backup and restore either selected notes or the
 * whole backup. Choosing notes starts an action mode. Its restore item opens a
 * DeleteNotesDialogFragment confirm, whose onDeleteConfirmed runs RestoreNotesTask. The floating
 * button and the details menu read the intent extras to tell a selected-storage backup from a
 * legacy one. They open BackupOptionsDialogFragment, whose callbacks start RestoreProgressDialog.
 * refreshContent and refreshAfterChange keep the menu items, drawer lock, action mode and floating
 * button in step with the drawer, the search view and the selection. finish closes the backup in
 * the repository on a background thread.
 */
package net.dalbetro.android.mynotes.controller.backup;

import app.about.AppPreferences;
import app.search.ActionBroadcaster;
import app.calendar.events.NoteListFragment;
import app.calendar.events.NotesBaseActivity;
import app.core.LaunchType;
import app.core.NavigationItem;
import search.SearchOptionsDialogFragment;
import app.ui.LoadingWork;
import task.RestoreNotesTask;
import app.ui.LoadingDialogFragment;
import app.util.ThemeAttrs;

import androidx.appcompat.view.ActionMode;

import backup.dialog.BackupInfoFragment;
import backup.dialog.RestoreProgressDialog;

import app.broadcast.BroadcastSupport;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import com.getbase.floatingactionbutton.FloatingActionButton;

import net.dalbetro.android.mynotes.R;

/**
 * Activity used to display notes preview.
 */
public class PreviewBackupActivity
        extends NotesBaseActivity
        implements NoteListFragment.SelectionListener,
        BackupOptionsDialogFragment.Callbacks, 
        DeleteNotesDialogFragment.OnDeleteConfirmedListener, 
        LoadingDialogFragment.Listener {
    
    /**
     * Reacts only when ActionBroadcaster reports the change is for this activity's launch type (appState).
     */
    private final BroadcastReceiver searchOptionsReceiver = new BroadcastReceiver() {
        // Registered in onCreate and unregistered in onDestroy. When it fires, the list stops
        // showing all notes.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null
                    && intent.getAction().equals("net.dalbetro.android.mynotes.ACTION_SEARCH_OPTIONS_CHANGED")
                    && ActionBroadcaster.getInstance().isSearchActive(appState)) {
                getNoteListFragment().setShowAll(false);
            }
        }
    };

    private String getLegacyStorageFileName() {
        // The extra keys start with a capital letter, unlike the argument keys of the dialog
        // fragments.
        return getIntent().getStringExtra("LegacyStorageBackupFileName");
    }

    private String getSelectedStorageFileName() {
        return getIntent().getStringExtra("SelectedStorageBackupFileName");
    }

    private boolean isSelectedStorageBackup() {
        // Defaults to false, so an intent without this extra is treated as a legacy-storage
        // backup.
        return getIntent().getBooleanExtra("IsCreatedForSelectedStorage", false);
    }

    private void registerSearchReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("net.dalbetro.android.mynotes.ACTION_SEARCH_OPTIONS_CHANGED");
        BroadcastSupport.getInstance(this).registerReceiver(searchOptionsReceiver, filter);
    }

    private void unregisterSearchReceiver() {
        BroadcastSupport.getInstance(this).unregisterReceiver(searchOptionsReceiver);
    }

    @Override
    public void onBackupToFile(String fileName, boolean replaceExisting) {
        if (!isLocked()) {
            RestoreProgressDialog.newForLegacyFile(fileName, replaceExisting)
                    .show(getFragmentManager(), "restoreBackup");
        }
    }

    @Override
    public void onBackupToUri(Uri uri, boolean replaceExisting) {
        if (!isLocked()) {
            RestoreProgressDialog.newForSelectedFile(uri, replaceExisting)
                    .show(getFragmentManager(), "restoreBackup");
        }
    }

    @Override
    public void onDeleteConfirmed(long[] noteIds, boolean replaceExisting) {
        if (!isLocked()) {
            // The task is built from the confirm dialog's ids and replace flag. With one id it
            // runs directly and the action mode ends at once. With more ids, for example 3, a
            // LoadingDialogFragment runs it.
            LoadingWork task = new RestoreNotesTask(this, noteIds, replaceExisting);

            if (noteIds.length == 1) {
                task.execute();
                onLoadingCancelled();
            } else {
                LoadingDialogFragment.newInstance(task).show(getFragmentManager(), "restoreNotes");
            }
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.restore_context_menu, menu);
        return true;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_preview_backup;
    }

    @Override
    protected Intent createNoteEditorIntent() {
        Intent intent = new Intent(this, PreviewNoteActivity.class);
        // The flag is true only when this activity was launched in the Backup state.
        intent.putExtra("IsBackupActivity", appState == LaunchType.Backup);
        return intent;
    }

    @Override
    protected void refreshContent() {
        // The custom title shows only while the navigation drawer is closed.
        boolean navigationDrawerVisible = drawerLayout.isDrawerOpen(Gravity.START);
        boolean isTrash = AppPreferences.getNavigationDrawerView(appState) == NavigationItem.Trash;

        setCustomTitleVisible(!navigationDrawerVisible, R.string.restore_notes);

        if (optionsMenu != null) {
            MenuItem searchItem = optionsMenu.findItem(R.id.menu_search);
            MenuItem searchOptionsItem = optionsMenu.findItem(R.id.action_search_options);
            MenuItem exportItem = optionsMenu.findItem(R.id.menu_export);

            // The drawer is locked closed while the search view is expanded, and unlocked again
            // once it collapses.
            if (searchItem.isActionViewExpanded()) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            } else {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }

            NoteListFragment noteListFragment = getNoteListFragment();
            // Export counts as unavailable when the list fragment is missing or has no notes.
            boolean noListFragment = noteListFragment == null || noteListFragment.getCount() == 0;

            // Search is hidden while the drawer is open or the Trash view is chosen. Search
            // options appear only while search is expanded.
            searchItem.setVisible(!navigationDrawerVisible && !isTrash);
            searchOptionsItem.setVisible(searchItem.isActionViewExpanded());
            exportItem.setVisible(!navigationDrawerVisible && !noListFragment);

            searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        }

        // Runs last so the floating button matches the current action mode.
        onActionModeCleanup();
    }

    @Override
    protected void refreshAfterChange() {
        // Assumes the list fragment exists, unlike refreshContent.
        NoteListFragment fragment = getNoteListFragment();
        int selectedCount = fragment.getSelectedCount();
        boolean hasSelection = selectedCount > 0;

        // An action mode starts on the first selection and ends when the count drops to zero. For
        // example, going from 0 to 1 selected starts it, and going from 1 to 0 finishes it.
        if (hasSelection && actionMode == null) {
            actionMode = startSupportActionMode(this);
            onActionModeCleanup();
        } else if (!hasSelection && actionMode != null) {
            actionMode.finish();
        }

        if (hasSelection) {
            // Safe only because a selection guarantees actionMode was just started or already
            // existed above.
            MenuItem selectItem = actionMode.getMenu().findItem(R.id.action_select_all);
            MenuItem exportItem = actionMode.getMenu().findItem(R.id.menu_export);
            selectItem.setVisible(true);
            exportItem.setVisible(true);
            // Both items are kept in the overflow rather than on the bar.
            selectItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            exportItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

            setActionModeTitle(selectedCount);
        }
    }

    @Override
    public void onRefreshChanged(boolean loading) {
        // Nothing to do as a load starts; onListReady refreshes the screen once it ends.
    }

    @Override
    protected void onActionModeCleanup() {
        // The floating button is hidden during an action mode and shown again when none is active.
        FloatingActionButton fab = getFloatingButton();
        if (fab != null) {
            if (actionMode == null) {
                fab.setVisibility(View.VISIBLE);
            } else {
                fab.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Always returns true. Restore is offered only for a non-empty selection while unlocked
        // and allowed.
        super.onActionItemClicked(mode, item);
        if (!isLocked()) {
            long[] selectedIds = getNoteListFragment().getAllSelectedIds();

            if (selectedIds.length > 0) {
                if (item.getItemId() == R.id.action_restore && isActionAllowed()) {
                    DeleteNotesDialogFragment.newInstanceForIds(selectedIds).show(getFragmentManager(), "restoreNotesConfirm");
                }
            }
        }
        return true;
    }

    /**
     * Closing the backup preview runs on a separate thread so finishing is not held up. super.finish does not
     * wait for it.
     */
    @Override
    public void finish() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The repository close call is told whether the backup came from selected storage.
                boolean selectedStorageBackup = isSelectedStorageBackup();
                appManager.getNoteRepository().close(selectedStorageBackup);
            }
        }).start();
        super.finish();
    }

    @Override
    public void onLoadingCancelled() {
        // Also called right after a single-note restore, to end the selection.
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    protected void setupFloatingButton() {
        FloatingActionButton fab = getNoteListFragment().getFab();

        if (fab != null) {
            // The button shows the restore icon taken from the theme attribute.
            fab.setIconDrawable(ThemeAttrs.getDrawable2(this, R.attr.ic_restore));
            fab.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackupToDefault(boolean replaceExisting) {
        if (!isLocked()) {
            RestoreProgressDialog.newForReplaceOnly(replaceExisting).show(getFragmentManager(), "restoreBackup");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerSearchReceiver();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // optionsMenu is stored before refreshContent runs, because refreshContent skips all menu
        // updates while it is null.
        optionsMenu = menu;
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.preview_backup_menu, menu);
        setupSearchView();
        setupFloatingButton();
        refreshContent();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        unregisterSearchReceiver();
        super.onDestroy();
    }

    public void onFloatingActionButtonClick(View view) {
        if (!isLocked() && isActionAllowed()) {
            // Selected-storage backups use newInstanceForFile and legacy ones use newInstance. No
            // dialog opens when the matching name extra is missing.
            if (isSelectedStorageBackup()) {
                String fileName = getSelectedStorageFileName();

                if (fileName != null) {
                    BackupOptionsDialogFragment.newInstanceForFile(fileName).show(getFragmentManager(), "restoreBackupConfirm");
                }
            } else {
                String fileName = getLegacyStorageFileName();

                if (fileName != null) {
                    BackupOptionsDialogFragment.newInstance(fileName).show(getFragmentManager(), "restoreBackupConfirm");
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (!isLocked()) {
            int itemId = item.getItemId();
            if (itemId == R.id.action_backup_details) {
                if (isActionAllowed()) {
                    if (isSelectedStorageBackup()) {
                        String fileName = getSelectedStorageFileName();

                        if (fileName != null) {
                            BackupInfoFragment.newInstanceForStorageFile(fileName).show(getFragmentManager(), "backupInfo");
                        }
                    } else {
                        String fileName = getLegacyStorageFileName();

                        if (fileName != null) {
                            BackupInfoFragment.newInstance(fileName, false).show(getFragmentManager(), "backupInfo");
                        }
                    }
                }
            } else if (itemId == R.id.menu_export) {
                requestRecreateExport();
            } else if (itemId == R.id.action_exit_preview) {
                finish();
            } else if (itemId == R.id.action_search_options) {
                if (isActionAllowed()) {
                    SearchOptionsDialogFragment.newInstance().show(getFragmentManager(), "searchOptions");
                }
                // Only search options returns true here; the other handled items still fall
                // through to super.
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}

/*
 * Lists folders from a FolderLoader and lets the user create, edit, sort and delete them. Loading
 * starts in onCreate with loader id 0. folderChangeReceiver restarts that loader whenever a
 * folders-changed or sync-data-changed broadcast arrives. Deleting takes two steps: onDeleteClick
 * remembers the folder id and shows a confirmation, then onConfirm looks the folder up again and
 * opens the delete dialog. The remembered id is saved in the instance state.
 */
package net.dalbetro.android.mynotes.controller.folderlist;

import net.dalbetro.android.mynotes.R;

import app.broadcast.BroadcastSupport;
import app.about.AppPreferences;
import app.about.BroadcastSender;
import app.about.FolderNames;
import app.core.NoteSortType;
import folder.EditFolderDialogFragment;
import app.folders.FolderLoader;
import folder.FolderListAdapter;
import folderdialog.DeleteFolderDialogFragment;
import app.notes.Folder;
import app.ui.BaseToolbarActivity;
import app.ui.ConfirmDialogFragment;
import app.ui.LoadingDialogFragment;

import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

public class ManageFoldersActivity extends BaseToolbarActivity
        implements LoaderManager.LoaderCallbacks<Cursor>, ConfirmDialogFragment.ConfirmListener, SortFoldersDialogFragment.OnSortOrderChangedListener {

    private FolderListAdapter adapter;

    /**
     * Set by onDeleteClick and read by onConfirm. It is 0 until a delete is started and is kept
     * across re-creation through the saved instance state.
     */
    private long selectedFolderId;

    /**
     * Skipped while locked. The delete dialog runs inside a LoadingDialogFragment under the tag
     * "deleteFolder".
     */
    private void showDeleteDialog(Folder folder) {
        if (!isLocked()) {
            LoadingDialogFragment.newInstance(new DeleteFolderDialogFragment(this, folder)).show(
                    getFragmentManager(), "deleteFolder");
        }
    }

    private TextView getEmptyTextView() {
        return (TextView) findViewById(R.id.emptyTextView);
    }

    private long getFolderIdFromView(View view) {
        // The clicked view's tag must be a Long folder id. A null or differently typed tag throws.
        return (Long) view.getTag();
    }

    private ListView getListView() {
        return (ListView) findViewById(android.R.id.list);
    }

    private void showList() {
        getListView().setVisibility(View.VISIBLE);
        findViewById(R.id.pbProgress).setVisibility(View.GONE);
    }

    /**
     * Shows the progress state before the first load. initLoader reuses an existing loader with id
     * 0 instead of starting a new one.
     */
    private void startLoading() {
        showEmptyState();
        getLoaderManager().initLoader(0, null, this);
    }

    /**
     * Reloads on either registered action, whatever the intent carries.
     */
    private final BroadcastReceiver folderChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadFolders();
        }
    };

    private void registerChangeReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("net.dalbetro.android.mynotes.FOLDERS_CHANGED");
        intentFilter.addAction("net.dalbetro.android.mynotes.SYNC_DATA_CHANGED");
        BroadcastSupport.getInstance(this).registerReceiver(folderChangeReceiver, intentFilter);
    }

    private void setupEmptyState() {
        setHomeButtonEnabled(true);
        getEmptyTextView().setText(getString(R.string.no_folders));
        getListView().setEmptyView(getEmptyTextView());
    }

    private void unregisterChangeReceiver() {
        BroadcastSupport.getInstance(this).unregisterReceiver(folderChangeReceiver);
    }

    /**
     * Unlike initLoader in startLoading, restartLoader discards the current loader's data and
     * loads again.
     */
    private void reloadFolders() {
        getLoaderManager().restartLoader(0, null, this);
    }

    private void setupAdapter() {
        adapter = new FolderListAdapter(this);
        getListView().setAdapter(adapter);
    }

    @Override
    public void onConfirm(ConfirmDialogFragment dialog) {
        // Looks the folder up by the remembered id rather than keeping a Folder object. If it no
        // longer exists, nothing is shown.
        Folder folder = preferences.getFolderById(selectedFolderId);
        if (folder != null) {
            showDeleteDialog(folder);
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Cursor data) {
        // Takes the folders from the loader itself rather than from the data cursor passed in. The
        // cast relies on the loader coming from onCreateLoader.
        FolderLoader folderLoader = (FolderLoader) loader;
        adapter.swapCursor(folderLoader.getFolders());
        showList();
    }

    /**
     * Despite the name, this shows the loading state: the list and empty text are hidden and the
     * progress bar is visible. showList later reveals the list, and the list's empty view takes
     * over when there are no folders.
     */
    public void showEmptyState() {
        getListView().setVisibility(View.GONE);
        findViewById(R.id.emptyTextView).setVisibility(View.GONE);
        findViewById(R.id.pbProgress).setVisibility(View.VISIBLE);
    }

    @Override
    public void onSortOrderSelected(NoteSortType sortOrder) {
        switch (sortOrder) {
            case Name:
                AppPreferences.setFolderSortBy(NoteSortType.Name);
                BroadcastSender.sendFoldersChanged(this);
                break;
            case NoteCount:
                AppPreferences.setFolderSortBy(NoteSortType.NoteCount);
                BroadcastSender.sendFoldersChanged(this);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered before the layout is set and before loading starts. onDestroy unregisters it.
        registerChangeReceiver();

        setContentView(R.layout.activity_manage_folders);
        setupToolbar();
        setTitle(R.string.title_activity_manage_folders);
        applyTitleFont();
        setupEmptyState();
        setupAdapter();

        startLoading();
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        return new FolderLoader(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.manage_folders_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Reads the folder id from the clicked view's tag. The confirmation appears only when the
     * activity is not locked, actions are allowed and the folder still exists, and the folder name
     * is formatted into its message.
     */
    public void onDeleteClick(View view) {
        if (!isLocked() && isActionAllowed()) {
            selectedFolderId = getFolderIdFromView(view);
            Folder folder = preferences.getFolderById(selectedFolderId);
            if (folder != null) {
                ConfirmDialogFragment.createWithMessage(R.string.action_delete_folder,
                        getString(R.string.delete_folder_message, FolderNames.getFolderName(folder)))
                        .show(getFragmentManager(), "delete");
            }
        }
    }

    @Override
    protected void onDestroy() {
        unregisterChangeReceiver();
        super.onDestroy();
    }

    /**
     * Opens the edit dialog for the tagged folder id without checking that the folder exists.
     */
    public void onEditClick(View view) {
        if (!isLocked() && isActionAllowed()) {
            long folderId = getFolderIdFromView(view);
            EditFolderDialogFragment.newInstance(folderId).show(getFragmentManager(), "editFolder");
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Passing null drops the adapter's reference to the old data.
        adapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While locked, every item returns false. The new-folder and sort items are consumed even
        // when isActionAllowed() is false; they just show nothing.
        if (!isLocked()) {
            int itemId = item.getItemId();
            if (itemId == android.R.id.home) {
                finish();
                return true;
            }
            if (itemId == R.id.action_new_folder) {
                if (isActionAllowed()) {
                    EditFolderDialogFragment.newInstanceForNewFolder().show(getFragmentManager(), "newFolder");
                }
                return true;
            }
            if (itemId == R.id.action_sort) {
                if (isActionAllowed()) {
                    SortFoldersDialogFragment.newInstance().show(getFragmentManager(), "sortBy");
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // getLong returns 0 if the key is absent.
        selectedFolderId = savedInstanceState.getLong("selectedFolderId");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("selectedFolderId", selectedFolderId);
    }
}

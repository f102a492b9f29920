/*
 * Lists legacy-storage backups and offers creating, previewing, restoring, sharing and deleting
 * them. The list comes from loader 0 into the adapter, and the progress bar shows until
 * onLoadFinished. The loader is restarted only when the BACKUPS_ON_LEGACY_STORAGE_CHANGED
 * broadcast arrives, so a deletion or a new backup appears only after that broadcast. Creating a
 * backup needs the write-storage permission, requested with code 101. A grant re-enters
 * startBackup, and the confirm dialog tagged "createBackup" leads to onConfirm, which starts the
 * progress fragment. Per-file actions come from a popup menu whose file name is read from the
 * tapped view's tag.
 */
package net.dalbetro.android.mynotes.controller.backup;

import app.about.AppPreferences;
import app.backup.BackupFileInfo;
import app.backup.BackupHelper;
import app.tasks.ShowMessageTask;
import app.ui.BaseToolbarActivity;
import app.ui.ConfirmDialogFragment;
import app.util.StorageUtils;

import backup.dialog.BackupInfoFragment;
import backup.dialog.BackupList;
import backup.dialog.BackupListAdapter;
import backup.dialog.BackupLoader;
import backup.dialog.BackupProgressFragment;
import backup.dialog.BackupVerifyDialog;
import backup.dialog.RestoreProgressDialog;

import app.broadcast.BroadcastSupport;

import premium.PremiumFeatureDialog;

import android.Manifest;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import net.dalbetro.android.mynotes.R;
import net.dalbetro.android.mynotes.inappbilling.PurchasePremiumActivity;

/**
 * The activity to perform backup management actions.
 */
public class ManageBackupsActivity
        extends BaseToolbarActivity
        implements ConfirmDialogFragment.ConfirmListener,
        BackupOptionsDialogFragment.Callbacks, 
        PremiumFeatureDialog.Listener,
        AdapterView.OnItemClickListener,
        LoaderManager.LoaderCallbacks<BackupList>, 
        DeleteBackupDialog.DeleteBackupListener {

    /**
     * Created in onCreate before loadBackups, because the loader callbacks write straight into it.
     */
    private BackupListAdapter adapter;
    
    /**
     * Registered in onCreate and unregistered in onDestroy. It is the only caller of
     * reloadBackups.
     */
    private final BroadcastReceiver legacyStorageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null
                    && intent.getAction().equals("net.dalbetro.android.mynotes.BACKUPS_ON_LEGACY_STORAGE_CHANGED")) {
                reloadBackups();
            }
        }
    };

    /**
     * Non-null while a popup is open; further taps on a more button are ignored until its dismiss
     * listener clears it.
     */
    private PopupMenu moreMenu = null;

    /**
     * If permission is already granted, only the confirm dialog is shown, and only when
     * isActionAllowed. Otherwise permission is requested with code 101, and
     * onRequestPermissionsResult calls this method again after a grant.
     */
    private void startBackup() {
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission == PackageManager.PERMISSION_GRANTED) {
            if (isActionAllowed()) {
                ConfirmDialogFragment.createWithIds(R.string.create_backup, R.string.backup_confirm).show(getFragmentManager(), "createBackup");
            }
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
        }
    }

    private void initAdapter() {
        adapter = new BackupListAdapter(this);
        getListView().setAdapter(adapter);
    }

    private TextView getEmptyTextView() {
        return (TextView) findViewById(R.id.empty_text);
    }

    private ListView getListView() {
        return (ListView) findViewById(android.R.id.list);
    }

    private ProgressBar getProgressBar() {
        return (ProgressBar) findViewById(R.id.progressbar);
    }

    private void showList() {
        getListView().setVisibility(View.VISIBLE);
        getProgressBar().setVisibility(View.GONE);
    }

    private void loadBackups() {
        // The list and empty text are hidden here; showList restores the list when data arrives.
        showLoading();
        // initLoader reuses an existing loader 0, for example after a configuration change, and
        // redelivers its last result instead of loading again.
        getLoaderManager().initLoader(0, null, this);
    }

    private void registerLegacyReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("net.dalbetro.android.mynotes.BACKUPS_ON_LEGACY_STORAGE_CHANGED");
        BroadcastSupport.getInstance(this).registerReceiver(legacyStorageReceiver, filter);
    }

    private void setupListView() {
        setHomeButtonEnabled(true);

        // The empty-list message is chosen once, from whether external storage is mounted at setup
        // time.
        if (StorageUtils.isExternalStorageMounted()) {
            getEmptyTextView().setText(getString(R.string.no_backups));
        } else {
            getEmptyTextView().setText(getString(R.string.no_backups_sdcard_not_mounted));
        }

        getListView().setEmptyView(getEmptyTextView());
        getListView().setOnItemClickListener(this);
    }

    private void showLoading() {
        getListView().setVisibility(View.GONE);
        getEmptyTextView().setVisibility(View.GONE);
        getProgressBar().setVisibility(View.VISIBLE);
    }

    private void openPurchasePremium() {
        Intent intent = new Intent(this, PurchasePremiumActivity.class);
        startActivity(intent);
    }

    private void unregisterLegacyReceiver() {
        BroadcastSupport.getInstance(this).unregisterReceiver(legacyStorageReceiver);
    }

    @Override
    public void onConfirm(ConfirmDialogFragment dialog) {
        // Only the create-backup confirmation is handled; other confirm dialogs on this screen are
        // ignored.
        if (dialog.getTag().equals("createBackup")) {
            BackupProgressFragment.newInstance().show(getFragmentManager(), "backupOnLegacyStorage");
        }
    }

    @Override
    public void onBackupToDefault(boolean replaceExisting) {
        // Do nothing
    }

    @Override
    public void onBackupToFile(String fileName, boolean replaceExisting) {
        // Starts a restore of the named legacy file, passing the replace choice through unchanged.
        RestoreProgressDialog.newForLegacyFile(fileName, replaceExisting)
                .show(getFragmentManager(), "restoreBackup");
    }

    @Override
    public void onBackupToUri(Uri uri, boolean replaceExisting) {
        // Do nothing
    }

    @Override
    public void onLoadFinished(Loader<BackupList> loader, BackupList data) {
        adapter.setBackupList(data);
        showList();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered before the layout is set, so a broadcast sent during setup already reaches
        // the receiver.
        registerLegacyReceiver();

        setContentView(R.layout.activity_manage_backups);
        setupToolbar();
        setTitle(R.string.app_name);
        setSubtitleRes(R.string.backups_caption);
        applyTitleFont();

        setupListView();

        initAdapter();

        loadBackups();
    }

    @Override
    public Loader<BackupList> onCreateLoader(int id, Bundle args) {
        // Uses the application context, so the loader, which can outlive this activity instance,
        // does not keep the activity.
        return new BackupLoader(getApplicationContext(), appManager.getNoteRepository());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.manage_backups_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        unregisterLegacyReceiver();
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Ignored while locked or when actions are not allowed; otherwise it opens the info
        // fragment for the tapped file's name.
        if (!isLocked() && isActionAllowed()) {
            BackupFileInfo info = adapter.getItem(position);
            BackupInfoFragment.newInstance(info.getName(), false).show(getFragmentManager(), "backupInfo");
        }
    }

    /**
     * Handler for the per-row more button. The view's tag must be the backup's file name as a
     * String. A fresh menu is built for each opening, because dismissal resets moreMenu to null.
     */
    public void onLegacyStorageMoreClick(View view) {
        final String fileName = (String) view.getTag();
        if (moreMenu == null) {
            moreMenu = new PopupMenu(this, view);
            moreMenu.getMenuInflater().inflate(R.menu.backup_more_menu, moreMenu.getMenu());
            moreMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (!isLocked()) {
                        int itemId = item.getItemId();

                        if (itemId == R.id.action_backup_preview) {
                            if (isActionAllowed()) {
                                // Backup navigation preferences are reset before each preview, so
                                // the preview opens from a fresh state.
                                AppPreferences.resetBackupNavigation();

                                // The premium check always passes here
                                if (true) {
                                    BackupVerifyDialog.newForLegacyFile(fileName)
                                            .show(getFragmentManager(), "previewBackup");
                                } else {
                                    PremiumFeatureDialog.create().show(getFragmentManager(), "premiumFeature");
                                }
                            }
                        } else if (itemId == R.id.action_restore) {
                            if (isActionAllowed()) {
                                BackupOptionsDialogFragment.newInstance(fileName).show(getFragmentManager(), "restoreBackupConfirm");
                            }
                        } else if (itemId == R.id.action_backup_share) {
                            // Sharing is not gated by isActionAllowed, unlike the other menu
                            // items.
                            BackupHelper.shareBackupByName(ManageBackupsActivity.this, fileName, 1);
                        } else if (itemId == R.id.action_backup_delete) {
                            if (isActionAllowed()) {
                                DeleteBackupDialog.newInstance(fileName).show(getFragmentManager(), "deleteBackupConfirm");
                            }
                        }
                    }

                    // Every item counts as handled, even when the screen is locked and nothing was
                    // done.
                    return true;
                }
            });
            moreMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                @Override
                public void onDismiss(PopupMenu menu) {
                    moreMenu = null;
                }
            });
            moreMenu.show();
        }
    }

    @Override
    public void onLoaderReset(Loader<BackupList> loader) {
        // Drops the adapter's reference to the loader's data once the loader is reset.
        adapter.setBackupList(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While locked, home and create-backup fall through to super instead of acting.
        if (!isLocked()) {
            int itemId = item.getItemId();
            if (itemId == android.R.id.home) {
                finish();
                return true;
            } else if (itemId == R.id.action_create_backup) {
                startBackup();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 101 matches the request code in startBackup. An empty result or a denial shows the
        // storage-permission message instead of retrying.
        if (requestCode == 101) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startBackup();
            } else {
                ShowMessageTask task = new ShowMessageTask(this, getString(R.string.backup_need_storage_permission), R.string.title_backup);
                task.execute();
            }
        }
    }

    private void reloadBackups() {
        // restartLoader discards the old loader's data and loads again, unlike initLoader in
        // loadBackups.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onDeleteRequested(String fileName) {
        // Only deletes the file; the list refreshes once the legacy-storage broadcast arrives.
        appManager.getNoteRepository().deleteBackup(fileName);
    }

    @Override
    public void onPurchaseRequested() {
        openPurchasePremium();
    }
}

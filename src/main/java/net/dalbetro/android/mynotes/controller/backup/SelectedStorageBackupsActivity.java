package net.dalbetro.android.mynotes.controller.backup;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.MenuItem;

import app.about.AppPreferences;
import app.backup.BackupHelper;
import app.ui.BasePreferenceFragment;
import app.ui.BaseToolbarActivity;

import backup.dialog.BackupProgressFragment;
import backup.dialog.BackupVerifyDialog;
import backup.dialog.ConfirmCancelDialog;
import backup.dialog.RestoreProgressDialog;

import net.dalbetro.android.mynotes.R;

/**
 * The backups screen from API 29 on, where a backup is a document that the system file picker
 * hands back: create one and choose where to save it, restore from a file, preview a file. Below
 * API 29 the settings open ManageBackupsActivity instead.
 */
public class SelectedStorageBackupsActivity
        extends BaseToolbarActivity
        implements BackupProgressFragment.Callback,
        ConfirmCancelDialog.ConfirmListener,
        PreviewConfirmDialog.RestoreBackupListener,
        BackupOptionsDialogFragment.Callbacks {

    // Above 2000, as BaseToolbarActivity expects for system screens such as the file picker.
    private static final int SAVE_BACKUP_REQUEST = 2006;
    private static final int RESTORE_BACKUP_REQUEST = 2007;
    private static final int PREVIEW_BACKUP_REQUEST = 2008;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_options);
        setupToolbar();
        setTitle(R.string.backups_caption);
        setHomeButtonEnabled(true);

        if (savedInstanceState == null) {
            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, new BackupsFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == SAVE_BACKUP_REQUEST) {
            BackupHelper.onSaveResult(this, resultCode, data);
        } else if (requestCode == RESTORE_BACKUP_REQUEST) {
            BackupHelper.onRestoreResult(this, resultCode, data);
        } else if (requestCode == PREVIEW_BACKUP_REQUEST) {
            BackupHelper.onPreviewResult(this, resultCode, data);
        }
    }

    /**
     * The backup is written to a temp file; the user now picks where it is saved.
     */
    @Override
    public void onBackupSuccess() {
        BackupHelper.createBackupFile(this, AppPreferences.getSelectedStorageBackupTempFileName(), SAVE_BACKUP_REQUEST);
    }

    /**
     * Continue in the dialog that a cancelled save location shows: the picker opens again.
     */
    @Override
    public void onConfirmed() {
        onBackupSuccess();
    }

    @Override
    public void onRestoreRequested(Uri fileUri) {
        AppPreferences.resetBackupNavigation();
        BackupVerifyDialog.newForSelectedFile(fileUri).show(getFragmentManager(), "previewBackup");
    }

    @Override
    public void onBackupToUri(Uri uri, boolean replaceExisting) {
        RestoreProgressDialog.newForSelectedFile(uri, replaceExisting).show(getFragmentManager(), "restoreBackup");
    }

    @Override
    public void onBackupToDefault(boolean replaceExisting) {
        // Do nothing: restore options here always come with the picked file's URI.
    }

    @Override
    public void onBackupToFile(String fileName, boolean replaceExisting) {
        // Do nothing: no legacy backup is listed here.
    }

    /** The rows, built in code; a row does nothing while the screen waits for the login screen. */
    public static class BackupsFragment extends BasePreferenceFragment implements Preference.OnPreferenceClickListener {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getActivity());
            setPreferenceScreen(screen);
            add(screen, "createBackup", R.string.create_backup);
            add(screen, "restoreBackup", R.string.options_dialog_title);
            add(screen, "previewBackup", R.string.restore_backup);
        }

        private void add(PreferenceScreen screen, String key, int titleResId) {
            Preference preference = new Preference(getActivity());
            preference.setKey(key);
            preference.setPersistent(false);
            preference.setTitle(titleResId);
            preference.setOnPreferenceClickListener(this);
            screen.addPreference(preference);
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            SelectedStorageBackupsActivity activity = (SelectedStorageBackupsActivity) getActivity();
            if (isHostLocked() || !activity.isActionAllowed()) {
                return true;
            }
            if ("createBackup".equals(preference.getKey())) {
                BackupProgressFragment.newInstanceForSelectedStorage().show(getFragmentManager(), "backupToSelectedStorage");
            } else if ("restoreBackup".equals(preference.getKey())) {
                BackupHelper.chooseBackupFile(activity, RESTORE_BACKUP_REQUEST);
            } else {
                BackupHelper.chooseBackupFile(activity, PREVIEW_BACKUP_REQUEST);
            }
            return true;
        }
    }
}

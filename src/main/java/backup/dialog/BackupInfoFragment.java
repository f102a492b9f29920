/*
 * Shows a list dialog describing one backup as rows for its date, file name, size and location.
 * Three factories choose the mode through the arguments bundle: a backup looked up by name in the
 * note repository, a backup just written to user-selected storage whose details and URI are copied
 * into the arguments, or a storage file known only by name with a date parsed from that name.
 * collectItems builds the rows from the arguments or from the repository lookup, while the title,
 * the neutral button and touch-outside cancelling depend on the just-created and selected-storage
 * flags. The neutral button either opens ManageBackupsActivity or shows a popup menu that calls
 * BackupHelper.shareDefaultBackup or asks for delete confirmation. A confirmed delete runs
 * DeleteStorageFileTask on the stored URI inside a loading dialog. A static flag, shared by every
 * instance, is set by the selected-storage factory and decides whether onStart closes the delete
 * dialogs.
 */
package backup.dialog;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import app.about.NoteFormatter;
import app.backup.BackupFileInfo;
import app.backup.BackupHelper;
import app.core.DateFormatStyle;
import app.tasks.DeleteStorageFileTask;
import app.ui.ConfirmDialogFragment;
import app.ui.ListDialogFragment;
import app.ui.LoadingDialogFragment;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;

import net.dalbetro.android.mynotes.controller.backup.ManageBackupsActivity;

public class BackupInfoFragment
extends ListDialogFragment
implements ConfirmDialogFragment.ConfirmListener {
    /**
     * Argument keys; which of them are present depends on the factory that built the instance, and
     * readers fall back to null, false or 0 when one is absent.
     */
    private static final String ARG_BACKUP_DATE = "backupFileDateCreated";
    private static final String ARG_BACKUP_LOCATION = "backupFileLocation";
    private static final String ARG_BACKUP_NAME = "backupFileName";
    private static final String ARG_BACKUP_SIZE = "backupFileSize";
    private static final String ARG_BACKUP_URI = "backupSelectedStorageFileUri";
    private static final String ARG_IS_BACKUP_JUST_CREATED = "isBackupJustCreated";
    private static final String ARG_IS_CREATED_FOR_SELECTED_STORAGE = "isCreatedForSelectedStorage";
    private static final String TAG_DELETE_FILE_DIALOG = "delete";
    private static final String TAG_DELETE_FILE_DIALOG_FROM_SELECTED_STORAGE = "deleteFileFromSelectedStorage";
    /**
     * Non-null only while a popup is showing, so repeated neutral clicks cannot stack a second
     * menu on top of the first.
     */
    private PopupMenu optionsMenu = null;
    // Set once an instance is created for a just-created backup on the selected storage.
    private static boolean storageSelectionActive = false;

    /**
     * Adds nothing when the calendar is null, so a missing date leaves out the whole row instead
     * of showing an empty value.
     */
    private void addDateItem(ArrayList arrayList, Calendar calendar) {
        if (calendar != null) {
            arrayList.add(new ListDialogFragment.Item(this.getString(2131755151), NoteFormatter.formatDateTime(DateFormatStyle.Long, calendar)));
        }
    }

    /**
     * A null or empty location is skipped, so the row only appears when a path was supplied.
     */
    private void addLocationItem(ArrayList arrayList, String location) {
        if (!TextUtils.isEmpty(location)) {
            arrayList.add(new ListDialogFragment.Item(this.getString(2131755213), location));
        }
    }

    /**
     * Skips a null or empty name, as happens when a repository lookup returns a backup without
     * one.
     */
    private void addFileNameItem(ArrayList arrayList, String fileName) {
        if (!TextUtils.isEmpty(fileName)) {
            arrayList.add(new ListDialogFragment.Item(this.getString(2131755214), fileName));
        }
    }

    /**
     * Sizes of zero or below are omitted; 0 is also the default when ARG_BACKUP_SIZE was never
     * put, as with newInstanceForStorageFile.
     */
    private void addSizeItem(ArrayList arrayList, long size) {
        if (size > 0L) {
            arrayList.add(new ListDialogFragment.Item(this.getString(2131755218), StringUtils.formatFileSize(size, true)));
        }
    }

    /**
     * Repository-lookup mode: only the name is stored, and the details are fetched again from the
     * note repository each time collectItems runs.
     */
    public static BackupInfoFragment newInstance(String fileName, boolean justCreated) {
        BackupInfoFragment backupInfoFragment = new BackupInfoFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(ARG_IS_CREATED_FOR_SELECTED_STORAGE, false);
        bundle.putBoolean(ARG_IS_BACKUP_JUST_CREATED, justCreated);
        bundle.putString(ARG_BACKUP_NAME, fileName);
        backupInfoFragment.setArguments(bundle);
        return backupInfoFragment;
    }

    /**
     * Copies a snapshot of the backup's name, size, path, date and URI into the arguments, and
     * always marks it as just created.
     */
    public static BackupInfoFragment newInstanceForSelectedStorage(BackupFileInfo backupFileInfo, Uri uri) {
        storageSelectionActive = true;
        BackupInfoFragment backupInfoFragment = new BackupInfoFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(ARG_IS_CREATED_FOR_SELECTED_STORAGE, true);
        bundle.putBoolean(ARG_IS_BACKUP_JUST_CREATED, true);
        bundle.putString(ARG_BACKUP_NAME, backupFileInfo.getName());
        bundle.putLong(ARG_BACKUP_SIZE, backupFileInfo.getSize());
        bundle.putString(ARG_BACKUP_LOCATION, backupFileInfo.getPath());
        bundle.putSerializable(ARG_BACKUP_DATE, backupFileInfo.getDate());
        bundle.putParcelable(ARG_BACKUP_URI, uri);
        backupInfoFragment.setArguments(bundle);
        return backupInfoFragment;
    }

    /**
     * Name-only mode for a file already on storage: a date row appears only when BackupHelper
     * recognises the name and can parse a date from it, and no size, location or URI is stored.
     */
    public static BackupInfoFragment newInstanceForStorageFile(String fileName) {
        BackupInfoFragment backupInfoFragment = new BackupInfoFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(ARG_IS_CREATED_FOR_SELECTED_STORAGE, true);
        bundle.putBoolean(ARG_IS_BACKUP_JUST_CREATED, false);
        bundle.putString(ARG_BACKUP_NAME, fileName);
        if (BackupHelper.isBkpFile(fileName)) {
            Calendar calendar = BackupHelper.parseBackupDate(fileName);
            if (calendar != null) {
                bundle.putSerializable(ARG_BACKUP_DATE, calendar);
            }
        }
        backupInfoFragment.setArguments(bundle);
        return backupInfoFragment;
    }

    private void showDeleteConfirmation() {
        // The confirm dialog is only created when hasNoChildren() returns true.
        if (this.hasNoChildren()) {
            ConfirmDialogFragment confirmDialogFragment = ConfirmDialogFragment.createWithIds(2131755165, 2131755167);
            // With this fragment as target, the confirmation reaches onConfirm below; the literal
            // tag matches TAG_DELETE_FILE_DIALOG, which dismissDeleteDialogs looks up.
            confirmDialogFragment.setTargetFragment(this, 0);
            confirmDialogFragment.show(this.getFragmentManager(), "delete");
        }
    }

    /**
     * Acts only when the arguments carry a URI while the static flag is still false. That happens
     * when a selected-storage instance is restored in a process where
     * newInstanceForSelectedStorage has not run. In that case it closes any pending delete
     * confirmation and then this dialog.
     */
    private void dismissDeleteDialogs() {
        if (this.getSelectedStorageFileUri() != null && !storageSelectionActive) {
            Fragment fragment = this.getActivity().getFragmentManager().findFragmentByTag(TAG_DELETE_FILE_DIALOG);
            if (fragment instanceof ConfirmDialogFragment) {
                ((ConfirmDialogFragment)fragment).dismissAllowingStateLoss();
            }
            this.dismissAllowingStateLoss();
        }
    }

    private BackupFileInfo getBackup() {
        // The lookup can return null, and collectItems then adds no rows at all.
        return appComponent.getNoteRepository().getBackupInfo(this.getArguments().getString(ARG_BACKUP_NAME));
    }

    private Uri getSelectedStorageFileUri() {
        // Only newInstanceForSelectedStorage stores a URI, so other instances get null here.
        return (Uri)this.getArguments().getParcelable(ARG_BACKUP_URI);
    }

    private boolean isBackupJustCreated() {
        // Defaults to false when the key is absent.
        return this.getArguments().getBoolean(ARG_IS_BACKUP_JUST_CREATED, false);
    }

    private boolean isCreatedForSelectedStorage() {
        Bundle bundle = this.getArguments();
        // Unlike the other argument readers, this one tolerates a missing arguments bundle and
        // reports false.
        return bundle != null && bundle.getBoolean(ARG_IS_CREATED_FOR_SELECTED_STORAGE, false);
    }

    private void requestStorageAccess() {
        BackupHelper.shareDefaultBackup(this.getActivity(), 201);
    }

    private void showOptionsMenu() {
        if (this.optionsMenu == null) {
            // The popup is anchored to the dialog button with id -3, the same button whose click
            // leads here through onNeutralClick.
            this.optionsMenu = new PopupMenu(this.getActivity(), ((AlertDialog)this.getDialog()).getButton(-3));
            this.optionsMenu.getMenuInflater().inflate(2131558401, this.optionsMenu.getMenu());
            this.optionsMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // While isActivityLockable() is true, a menu click does nothing, yet it is
                    // still reported as handled.
                    if (!BackupInfoFragment.this.isActivityLockable()) {
                        int itemId = item.getItemId();
                        if (itemId == 2131296537) {
                            BackupInfoFragment.this.requestStorageAccess();
                        } else if (itemId == 2131296506) {
                            BackupInfoFragment.this.showDeleteConfirmation();
                        }
                    }
                    return true;
                }
            });
            this.optionsMenu.setOnDismissListener(new PopupMenu.OnDismissListener(){

                @Override
                public void onDismiss(PopupMenu popupMenu) {
                    // Clearing the reference on dismiss lets the next neutral click build a fresh
                    // popup.
                    BackupInfoFragment.this.optionsMenu = null;
                }
            });
            this.optionsMenu.show();
        }
    }

    @Override
    public void onConfirm(ConfirmDialogFragment dialog) {
        // The order matters: onPositiveClick may first clear local backups, then this dialog
        // closes, and only then does the loading dialog start the delete of the selected-storage
        // file.
        if (!this.isActivityLockable()) {
            this.onPositiveClick();
            this.dismiss();
            // The URI comes from the arguments, so for instances not made by
            // newInstanceForSelectedStorage the task is given null.
            LoadingDialogFragment.newInstance(new DeleteStorageFileTask(this.getActivity(), this.getSelectedStorageFileUri())).show(this.getFragmentManager(), TAG_DELETE_FILE_DIALOG_FROM_SELECTED_STORAGE);
        }
    }

    @Override
    protected void collectItems(ArrayList arrayList) {
        // Selected-storage instances read only the arguments snapshot, while other instances query
        // the repository. Both paths add rows in the order date, name, size, location.
        if (this.isCreatedForSelectedStorage()) {
            this.addDateItem(arrayList, (Calendar)this.getArguments().getSerializable(ARG_BACKUP_DATE));
            this.addFileNameItem(arrayList, this.getArguments().getString(ARG_BACKUP_NAME));
            this.addSizeItem(arrayList, this.getArguments().getLong(ARG_BACKUP_SIZE, 0L));
            this.addLocationItem(arrayList, this.getArguments().getString(ARG_BACKUP_LOCATION));
        } else {
            BackupFileInfo backupFileInfo = this.getBackup();
            if (backupFileInfo != null) {
                this.addDateItem(arrayList, backupFileInfo.getDate());
                this.addFileNameItem(arrayList, backupFileInfo.getName());
                this.addSizeItem(arrayList, backupFileInfo.getSize());
                this.addLocationItem(arrayList, backupFileInfo.getPath());
            }
        }
    }

    @Override
    protected boolean isCancelableOnTouchOutside() {
        // XOR with true negates the flag, so a dialog shown right after a backup is created cannot
        // be closed by touching outside it.
        return this.isBackupJustCreated() ^ true;
    }

    @Override
    protected String getNeutralButtonText() {
        // Selected-storage mode offers the options-menu button only for a just-created backup,
        // never for a file opened by name.
        if (this.isCreatedForSelectedStorage()) {
            return this.isBackupJustCreated() ? this.getString(2131755035) : null;
        }
        // The button that opens ManageBackupsActivity is offered only right after creation, and
        // not when the dialog is already hosted by that activity.
        if (this.isBackupJustCreated() && this.getActivity().getClass() != ManageBackupsActivity.class) {
            return this.getString(2131755286);
        }
        return null;
    }

    @Override
    protected String getTitle() {
        // The title resource depends only on the just-created flag.
        int titleId = this.isBackupJustCreated() ? 2131755074 : 2131755071;
        return this.getActivity().getString(titleId);
    }

    @Override
    protected float getItemTextSize() {
        float size = super.getItemTextSize();
        // When the boolean resource is false, a fixed 15.0f replaces the inherited size; otherwise
        // the inherited size is kept.
        boolean useDefaultSize = this.getResources().getBoolean(2131034117);
        float result = size;
        if (!useDefaultSize) {
            result = 15.0f;
        }
        return result;
    }

    @Override
    protected void onPositiveClick() {
        super.onPositiveClick();
        // Local backups are cleared only for a just-created selected-storage backup; onConfirm
        // also reaches this path.
        if (this.isCreatedForSelectedStorage() && this.isBackupJustCreated()) {
            appComponent.getNoteRepository().clearLocalBackups();
        }
    }

    @Override
    protected void onNeutralClick() {
        // The same neutral button opens the popup menu in selected-storage mode and
        // ManageBackupsActivity otherwise.
        if (this.isCreatedForSelectedStorage()) {
            this.showOptionsMenu();
        } else {
            this.startActivity(new Intent(this.getActivity(), ManageBackupsActivity.class));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only selected-storage instances run the dismiss check; dismissDeleteDialogs adds its own
        // conditions.
        if (this.isCreatedForSelectedStorage()) {
            this.dismissDeleteDialogs();
        }
    }

}

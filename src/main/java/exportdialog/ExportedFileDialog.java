/*
 * Shows details of a finished export as name, size and location rows, with a menu to rename,
 * share, preview or delete the file. It runs in one of two modes set by its factory methods: an
 * internal file found by type and name, or a file written to a user-chosen storage Uri with a
 * temporary local copy. fileName is the mutable part of the state. It starts from the arguments,
 * changes after a rename, and is saved across recreation; the internal-file lookup, preview,
 * rename and delete all read it. Deletion goes through a confirm dialog whose answer arrives in
 * onConfirm.
 */
package exportdialog;

import app.export.ExportFiles;
import app.export.ExportRecord;
import app.export.ExportSettings;
import app.share.ShareIntents;
import app.tasks.DeleteStorageFileTask;
import app.ui.ConfirmDialogFragment;
import app.ui.ListDialogFragment;
import app.ui.LoadingDialogFragment;
import app.util.FileIntents;
import app.util.StringUtils;
import app.util.ToastUtils;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import net.dalbetro.android.mynotes.R;
import net.dalbetro.android.mynotes.controller.export.PreviewExportedFileActivity;

/**
 * Acts as the target of both the delete confirmation and the rename dialog.
 */
public class ExportedFileDialog extends ListDialogFragment implements ConfirmDialogFragment.ConfirmListener, RenameFileDialog.RenameListener {

    /**
     * Static, so every instance shares it. newInstanceForSelectedStorage sets it to true, and
     * dismissIfFileGone closes the dialog only while it is false.
     */
    private static boolean keepDialog = false;
    /**
     * Holds the menu only while it is open; the dismiss listener clears it.
     */
    private PopupMenu popupMenu = null;

    private String fileName = "";

    @Override
    protected void collectItems(ArrayList<ListDialogFragment.Item> items) {
        if (isSelectedStorage()) {
            Bundle args = getArguments();
            addNameInfo(items, args.getString(KEY_FILE_NAME));
            addSizeInfo(items, args.getLong(KEY_FILE_SIZE));
            addLocationInfo(items, args.getString(KEY_FILE_LOCATION));
        }
        else {
            File file = getInternalFile();
            if (file != null && file.exists()) {
                addNameInfo(items, file.getName());
                addSizeInfo(items, file.length());
                addLocationInfo(items, file.getParent());
            }
        }
    }

    @Override
    public void onConfirm(ConfirmDialogFragment dlg) {
        if (!isActivityLockable()) {
            // Positive-click handling runs first, which removes the temporary export. Then the dialog
            // closes and deletion of the Uri runs behind a loading dialog.
            if (isSelectedStorage()) {
                onPositiveClick();
                dismiss();
                LoadingDialogFragment deleteTask = LoadingDialogFragment.newInstance(new DeleteStorageFileTask(getActivity(), getSelectedStorageUri()));
                deleteTask.show(getFragmentManager(), "deleteFileFromSelectedStorage");
            }
            else {
                // Deletion goes through the exporter by type and current name. The toast and
                // dismiss happen only if that succeeds and the fragment is still attached.
                if (appComponent.getDataStore().deleteExport(getExportFileType(), fileName)) {
                    if (isAdded()) {
                        ToastUtils.showShortToast(getActivity(), R.string.toast_export_file_deleted);
                        dismiss();
                    }
                }
            }
        }
    }

    @Override
    public void onRenamed(String newFileName) {
        if (!isActivityLockable()) {
            fileName = newFileName;
            if (isAdded()) {
                refreshList();
            }
        }
    }

    @Override
    protected boolean isCancelableOnTouchOutside() {
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (isSelectedStorage()) {
            dismissIfFileGone();
        }
    }

    @Override
    protected String getNeutralButtonText() {
        return getString(R.string.dialog_btn_menu);
    }

    @Override
    protected String getTitle() {
        return getActivity().getString(R.string.dialog_exported_file_title);
    }

    @Override
    protected void onPositiveClick() {
        super.onPositiveClick();
        if (isSelectedStorage()) {
            appComponent.getDataStore().cleanUp();
        }
    }

    @Override
    protected void onNeutralClick() {
        showMenu();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            fileName = getArguments().getString(KEY_FILE_NAME);
        }
        else {
            fileName = savedInstanceState.getString(KEY_FILE_NAME);
        }
    }

    @Override
    public void onDetach() {
        if (popupMenu != null) {
            popupMenu.dismiss();
        }
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_FILE_NAME, fileName);
    }

    private void addNameInfo(ArrayList<Item> items, String name) {
        if (!TextUtils.isEmpty(name)) {
            items.add(new Item(getString(R.string.exported_file_name), name));
        }
    }

    private void addLocationInfo(ArrayList<Item> items, String location) {
        if (!TextUtils.isEmpty(location)) {
            items.add(new Item(getString(R.string.exported_file_location), location));
        }
    }

    private void addSizeInfo(ArrayList<Item> items, long size) {
        // Unlike the name and location rows, the size row is added whenever rows are built, even
        // for 0, which is the value when the argument is missing.
        items.add(new Item(getString(R.string.exported_file_size), StringUtils.formatFileSize(size, true)));
    }

    private void deleteExportedFile() {
        // Asks for confirmation only when hasNoChildren() allows it, and for an internal file only
        // if it still exists. A selected-storage file is not checked here.
        if (hasNoChildren()) {
            if (isSelectedStorage()) {
                showDeleteDialog();
            }
            else {
                File file = getInternalFile();
                if (file != null && file.exists()) {
                    showDeleteDialog();
                }
            }
        }
    }

    private void dismissIfFileGone() {
        // Closes this dialog, and any open delete confirmation tagged "delete" as in
        // showDeleteDialog, when a storage Uri is set and keepDialog is false.
        if (getSelectedStorageUri() != null && !keepDialog) {
            Fragment deleteDialog = getActivity().getFragmentManager().findFragmentByTag("delete");
            if (deleteDialog instanceof ConfirmDialogFragment) {
                ((ConfirmDialogFragment)deleteDialog).dismissAllowingStateLoss();
            }
            dismissAllowingStateLoss();
        }
    }

    private File getExportFile() {
        // Selected-storage mode works on the temporary local copy; the storage Uri is used only
        // for deletion.
        if (isSelectedStorage()) {
            return getTempFile();
        }
        else {
            return getInternalFile();
        }
    }

    private ExportSettings.ExportFileType getExportFileType() {
        // Any failure, including a missing or unknown name, falls back to Text.
        try {
            return ExportSettings.ExportFileType.valueOf(getArguments().getString(KEY_FILE_TYPE));
        }
        catch (Exception e) {
            return ExportSettings.ExportFileType.Text;
        }
    }

    private File getInternalFile() {
        // The directory depends on the type: HTML goes under exportDirPath, PDF under
        // printDirPath, and Text or any other type under backupDirPath. An IOException while
        // resolving the directory yields null, which callers check.
        try {
            switch (getExportFileType()) {
                case HTML:
                    return new File(ExportFiles.exportDirPath(), fileName);
                case PDF:
                    return new File(ExportFiles.printDirPath(), fileName);
                default:
                    return new File(ExportFiles.backupDirPath(), fileName);
            }
        }
        catch (IOException e) {
            return null;
        }
    }

    private String getMimeType() {
        // Text and any other type are treated as text/plain.
        switch (getExportFileType()) {
            case HTML:
                return "text/html";
            case PDF:
                return "application/pdf";
            default:
                return "text/plain";
        }
    }

    private Uri getSelectedStorageUri() {
        return getArguments().getParcelable(KEY_FILE_URI);
    }

    private File getTempFile() {
        // Returns null when the temp name argument is missing or resolving the export path throws.
        String tempName = getTempFileName();
        if (tempName != null) {
            try {
                return new File(ExportFiles.getExportPath(getActivity()), tempName);
            }
            catch (Exception e) {
                return null;
            }
        }
        else {
            return null;
        }
    }

    private String getTempFileName() {
        return getArguments().getString(KEY_TEMP_FILE_NAME);
    }

    private boolean isSelectedStorage() {
        return getArguments().getBoolean(KEY_SELECTED_STORAGE, false);
    }

    private void openPreview() {
        // Does nothing if the file is gone. PDFs open in any viewer through a chooser, and a
        // failure to start is ignored. Other types open in the in-app preview with the current
        // name as the title.
        File file = getExportFile();
        if (file != null && file.exists()) {
            if (getExportFileType() == ExportSettings.ExportFileType.PDF) {
                Intent viewIntent = FileIntents.createViewIntent(file);
                try {
                    startActivity(Intent.createChooser(viewIntent, getString(R.string.chooser_view_file)));
                }
                catch (Exception e) {
                }
            }
            else {
                Intent intent = new Intent(getActivity(), PreviewExportedFileActivity.class);
                intent.setDataAndType(Uri.fromFile(file), getMimeType());
                intent.putExtra("Title", fileName);
                startActivity(intent);
            }
        }
    }

    private void showRenameDialog() {
        // Rename applies only to the internal file: it is offered when hasNoChildren() allows it
        // and a file with the current name exists.
        if (hasNoChildren()) {
            File file = getInternalFile();
            if (file != null && file.exists()) {
                // The rename dialog gets the type and the current name and reports back through
                // onRenamed.
                RenameFileDialog dialog = RenameFileDialog.newInstance(getExportFileType(), fileName);
                dialog.setTargetFragment(this, 0);
                dialog.show(getFragmentManager(), "rename");
            }
        }
    }

    private void shareFile() {
        // Shares the same file that preview opens, through a chooser whose result returns to this
        // fragment; a failure to start is ignored.
        File file = getExportFile();
        if (file != null && file.exists()) {
            Intent shareIntent = ShareIntents.createShareIntent(getActivity(), file, getMimeType());
            try {
                startActivityForResult(Intent.createChooser(shareIntent, getString(R.string.chooser_share_note)), 201);
            }
            catch (Exception e) {
            }
        }
    }

    private void showDeleteDialog() {
        // Tagged "delete" so dismissIfFileGone can find and close it.
        ConfirmDialogFragment dialog = ConfirmDialogFragment.createWithIds(R.string.dialog_title_delete_file, R.string.dialog_msg_delete_file);
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), "delete");
    }

    private void showMenu() {
        // A tap while the menu is already open is ignored. The menu resource depends on the mode,
        // so selected-storage files get their own set of actions.
        if (popupMenu == null) {
            popupMenu = new PopupMenu(getActivity(), ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_NEUTRAL));
            popupMenu.getMenuInflater().inflate(isSelectedStorage() ? R.menu.menu_exported_file_selected_storage : R.menu.menu_exported_file, popupMenu.getMenu());
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (!isActivityLockable()) {
                        switch (item.getItemId()) {
                            case R.id.menu_rename_exported_file:
                                showRenameDialog();
                                break;
                            case R.id.menu_share_exported_file:
                                shareFile();
                                break;
                            case R.id.menu_preview_exported_file:
                                openPreview();
                                break;
                            case R.id.menu_delete_exported_file:
                                deleteExportedFile();
                                break;
                        }
                    }
                    return true;
                }
            });
            popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                @Override
                public void onDismiss(PopupMenu menu) {
                    popupMenu = null;
                }
            });
            popupMenu.show();
        }
    }

    private static final String KEY_SELECTED_STORAGE = "isCreatedForSelectedStorage";
    private static final String KEY_FILE_TYPE = "exportFileType";
    private static final String KEY_FILE_NAME = "exportFileName";
    private static final String KEY_FILE_SIZE = "exportFileSize";
    private static final String KEY_FILE_LOCATION = "exportFileLocation";
    private static final String KEY_TEMP_FILE_NAME = "exportSelectedStorageTempFileName";
    private static final String KEY_FILE_URI = "exportSelectedStorageFileUri";

    /**
     * Internal-file mode stores only the type and name; size and location are read from the file
     * when the list is built.
     */
    public static ExportedFileDialog newInstanceForFile(ExportSettings.ExportFileType fileType, String fileName) {
        ExportedFileDialog dialog = new ExportedFileDialog();
        Bundle args = new Bundle();
        args.putBoolean(KEY_SELECTED_STORAGE, false);
        args.putString(KEY_FILE_TYPE, fileType.name());
        args.putString(KEY_FILE_NAME, fileName);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Selected-storage mode takes every displayed value from the record, plus the temp copy's name
     * and the destination Uri used for deletion.
     */
    public static ExportedFileDialog newInstanceForSelectedStorage(ExportRecord record, Uri fileUri) {
        // Set before the dialog is built and shared by all instances, so dismissIfFileGone leaves
        // dialogs open while it stays true.
        keepDialog = true;
        ExportedFileDialog dialog = new ExportedFileDialog();
        Bundle args = new Bundle();
        args.putBoolean(KEY_SELECTED_STORAGE, true);
        args.putString(KEY_FILE_TYPE, record.getFileType().name());
        args.putString(KEY_FILE_NAME, record.getFileName());
        args.putString(KEY_TEMP_FILE_NAME, record.getTempFileName());
        args.putLong(KEY_FILE_SIZE, record.getFileSize());
        args.putString(KEY_FILE_LOCATION, record.getLocation());
        args.putParcelable(KEY_FILE_URI, fileUri);
        dialog.setArguments(args);
        return dialog;
    }
}

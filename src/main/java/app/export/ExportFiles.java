/*
 * Helps the export flow find per-type export folders under external storage and drive the Storage
 * Access Framework save picker. launchSaveDialog builds a CREATE_DOCUMENT intent through
 * createSaveIntent. That intent's MIME type comes from the file extension, and its starting folder
 * depends on a stored settings string. The activity hands the picker's result to onSaveResult,
 * which stores the chosen URI and opens the save dialog. The directory getters create their folder
 * on first use and throw IOException when it cannot be made. getExportFile and getExportPath name
 * the StorageUtils2 "export" location that NoteExporter.exportToStorage writes into.
 */
package app.export;

import app.core.AppManager;
import app.export.ExportSettings.ExportFileType;
import app.util.ToastUtils;
import app.util.StorageUtils2;
import app.io.PathUtils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

import app.ui.SaveDialog;

import app.ui.MessageDialogFragment;

import exportdialog.CancelExportDialog;

/**
 * Has only static members.
 */
public abstract class ExportFiles {

    /**
     * True only on API levels below 29, that is, before Android 10.
     */
    public static boolean needsLegacyStorage() { return Build.VERSION.SDK_INT < 29; }

    public static ExportFileType typeFromName(String name) {
        // For example, "notes.html" gives HTML and "notes.txt" gives Text, while any other
        // extension, including "pdf", gives Unknown.
        String ext = PathUtils.getExtension(name);
        if ("txt".equals(ext))
            return ExportFileType.Text;
        if ("html".equals(ext))
            return ExportFileType.HTML;
        return ExportFileType.Unknown;
    }

    /** Builds a SAF CREATE_DOCUMENT Intent for the given export fileName. */
    public static Intent createSaveIntent(String fileName) {
        Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType(mimeTypeFor(fileName));
        i.putExtra(Intent.EXTRA_TITLE, fileName);
        setInitialUri(i);
        return i;
    }

    /**
     * Resolves path under the external storage root, for example "x" becomes <root>/x, and creates
     * missing parent folders along the way.
     */
    private static File externalDirectory(String path) throws IOException {
        File dir = Environment.getExternalStorageDirectory();
        if (dir == null)
            throw new IOException("External storage directory is null.");
        File dir2 = new File(dir, path);
        if (!dir2.exists()) {
            // The mkdirs result is ignored and existence is checked again instead, so a folder
            // that appears by any means still counts as success.
            dir2.mkdirs();
            if (!dir2.exists())
                throw new IOException("Cannot get export directory.");
        }
        return dir2;
    }

    public static File exportDir() throws IOException { return externalDirectory(ExportSettings.htmlDirName); }

    public static String exportDirPath() throws IOException { return exportDir().getAbsolutePath(); }

    public static File printDir() throws IOException { return externalDirectory(ExportSettings.pdfDirName); }

    public static String printDirPath() throws IOException { return printDir().getAbsolutePath(); }

    public static File backupDir() throws IOException { return externalDirectory(ExportSettings.textDirName); }

    public static String backupDirPath() throws IOException { return backupDir().getAbsolutePath(); }

    /** Returns a SAF-compatible MIME type for the given file name. */
    private static String mimeTypeFor(String fileName) {
        String ext = PathUtils.getExtension(fileName);
        if ("txt".equals(ext)) return "text/plain";
        if ("html".equals(ext)) return "text/html";
        return "*/*";
    }

    /**
     * Pre-seeds the document picker with the standard export directory as initial location,
     * unless a stored location outside of it exists.
     */
    private static void setInitialUri(Intent intent) {
        // DocumentsContract.EXTRA_INITIAL_URI is only honoured from API 26 (O), so older devices
        // get no starting folder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // getAccountName() reads LastChosenExportFileUri.
            String uriStr = AppManager.getInstance().getSettings().getAccountName();
            Uri defEx = StorageUtils2.buildExternalDocumentUri(ExportSettings.rootDirName);
            // An empty stored value, or one under the default export root, sends the picker to
            // that root. Any other stored location leaves the extra unset, and the picker chooses
            // its own start.
            if (TextUtils.isEmpty(uriStr) || uriStr.startsWith(defEx.toString())) {
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, defEx);
            }
        }
    }

    /** Stores the chosen document URI in the settings. */
    private static void persistUri(Uri uri) {
        // setBackupFolder() writes LastChosenExportFileUri.
        AppManager.getInstance().getSettings().setBackupFolder(uri.toString());
    }

    /**
     * Handles the result of the SAF document-picker intent.
     * On success, persists the save location and launches the save/send dialog.
     * If the user cancelled, shows a retry prompt.
     */
    public static void onSaveResult(final Activity activity, final int resultCode, final Intent data) {
        // The no-argument Handler binds to the calling thread's looper, so the branch runs on a
        // later pass of that loop rather than inside this call.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // Only an OK result carrying a document URI stores the location and opens
                // SaveDialog with that URI.
                if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                    persistUri(data.getData());
                    SaveDialog.newInstance(data.getData()).show(
                            activity.getFragmentManager(), "savingExportFile");
                } else if (resultCode == Activity.RESULT_OK) {
                    // OK without a URI gives no document to save to, so an error message is shown
                    // instead.
                    MessageDialogFragment.createInstance(
                            activity.getString(R.string.export_title),
                            activity.getString(R.string.export_error))
                            .show(activity.getFragmentManager(), "info");
                } else {
                    // Any other result code, such as a cancelled picker, offers the retry dialog.
                    CancelExportDialog.newInstance().show(
                            activity.getFragmentManager(), "retryExportToSelectedStorage");
                }
            }
        });
    }

    public static File getExportFile(Context context) {
        return StorageUtils2.getExternalFilesDir(context, "export");
    }

    public static String getExportPath(Context context) {
        return StorageUtils2.getExternalFilesPath(context, "export");
    }

    /**
     * Builds and launches the SAF save-file intent for the given fileName.
     * Shows a short toast on success or an error toast if no app can handle the intent.
     */
    public static void launchSaveDialog(Activity activity, String defaultFileName, int requestCode) {
        Intent intent = createSaveIntent(defaultFileName);
        try {
            activity.startActivityForResult(intent, requestCode);
            // The toast appears once the picker has been launched, not after the file is saved.
            ToastUtils.showShortToastWithCentering(activity, R.string.save_notes_header, true);
        } catch (android.content.ActivityNotFoundException e) {
            // Thrown when no installed app handles ACTION_CREATE_DOCUMENT.
            ToastUtils.showShortToast(activity, R.string.export_open_export_folder_failed);
        }
    }
}

/*
 * Static helpers for the backup screens. They launch the system document picker to open or create
 * a backup file, handle the picker's results by checking the chosen name and showing the matching
 * dialog, resolve the backup, preview and temp folders, and share backup files through a chooser.
 * Launchers and result handlers work as pairs around startActivityForResult: the caller's request
 * code comes back to the activity, which passes resultCode and the Intent to one of the handlers.
 * The handlers write the chosen URI string into the shared app settings, and setInitialUri reads a
 * settings string when it builds a picker intent.
 */
package app.backup;

import app.about.AppPreferences;

import app.util.ToastUtils;
import app.util.StorageUtils2;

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
import java.util.Calendar;

import backup.dialog.ConfirmCancelDialog;

import app.ui.MessageDialogFragment;
import app.ui.SaveDialog;

import app.core.AppManager;

import app.share.ShareIntents;
import app.io.PathUtils;

import net.dalbetro.android.mynotes.R;
import net.dalbetro.android.mynotes.controller.backup.BackupOptionsDialogFragment;
import net.dalbetro.android.mynotes.controller.backup.PreviewConfirmDialog;

public abstract class BackupHelper {
	/**
	 * Starts the open-document picker, and the result comes back to the activity under
	 * fileOperation. If no app handles the intent, only an error toast is shown.
	 */
	public static void chooseBackupFile(Activity activity, int fileOperation) {
        Intent intent = openDocumentIntent();
        try {
            activity.startActivityForResult(intent, fileOperation);

			// Shown only after the launch succeeds, because a thrown ActivityNotFoundException
			// skips this line.
			ToastUtils.showShortToastWithCentering(activity, activity.getString(R.string.select_backup_file) + " (.bkp)",
					true);
        } catch (ActivityNotFoundException e) {
        	ToastUtils.showShortToast(activity, R.string.select_file_app_is_not_installed);
        }
	}

	/**
	 * Same flow as chooseBackupFile but with a create-document picker, so the result carries the
	 * URI of a new document.
	 */
	public static void createBackupFile(Activity activity, String proposedFileName, int fileOperation) {
        Intent intent = createDocumentIntent(proposedFileName);
        try {
            activity.startActivityForResult(intent, fileOperation);

			ToastUtils.showShortToastWithCentering(activity, R.string.select_folder_and_file_name, true);
        } catch (ActivityNotFoundException e) {
        	ToastUtils.showShortToast(activity, R.string.select_file_app_is_not_installed);
        }
	}

	/**
	 * True below Android 10 (API 29), which are the platform versions before scoped storage.
	 */
	public static boolean isLegacyStorage() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
	}

	/**
	 * Splits the name on underscores. The second part must be exactly eight characters, read as
	 * yyyyMMdd. The third part must be at least four characters, and its first four are read as
	 * HHmm, so trailing text such as an extension is ignored. A wrong shape, a non-numeric field
	 * or a null name (its exception is caught) gives null.
	 */
	public static Calendar parseBackupDate(String name) {
		try {
			String[] parts = name.split("_");
			// The length > 3 check keeps substring(2, 4) in range, so a three-character third part
			// returns null instead of throwing.
			if (parts.length > 2 && parts[1].length() == 8 && parts[2].length() > 3) {
				int year = Integer.parseInt(parts[1].substring(0, 4));
				int month = Integer.parseInt(parts[1].substring(4, 6));
				int day = Integer.parseInt(parts[1].substring(6, 8));
				int hour = Integer.parseInt(parts[2].substring(0, 2));
				int minutes = Integer.parseInt(parts[2].substring(2, 4));

				// Starts from the current time, so seconds and milliseconds keep their current
				// values. Calendar is lenient by default, so an out-of-range month or day rolls
				// over instead of failing.
				Calendar calendar = Calendar.getInstance();
				calendar.set(Calendar.YEAR, year);
				// Calendar months are zero-based, so a parsed 01 becomes 0.
				calendar.set(Calendar.MONTH, month - 1);
				calendar.set(Calendar.DAY_OF_MONTH, day);
				calendar.set(Calendar.HOUR_OF_DAY, hour);
				calendar.set(Calendar.MINUTE, minutes);

				return calendar;
			}

			return null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Each Dir/Path pair passes the same subfolder name to StorageUtils2, once to get a File and
	 * once to get a String path.
	 */
	public static File getPreviewDir(Context context) {
		return StorageUtils2.getExternalFilesDir(context, "backupPreview");
	}

	public static String getPreviewPath(Context context) {
		return StorageUtils2.getExternalFilesPath(context, "backupPreview");
	}

	/**
	 * Any MIME type is allowed, so the picker does not filter by extension. The result handlers
	 * check the name afterwards.
	 */
	private static Intent openDocumentIntent() {
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
		setInitialUri(intent);

		return intent;
	}

	private static Intent createDocumentIntent(String proposedFileName) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/octet-stream");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"*/*"});
        // EXTRA_TITLE only proposes a name. The user can change it, so the saved document may have
        // a different name.
        intent.putExtra(Intent.EXTRA_TITLE, proposedFileName);
		setInitialUri(intent);

		return intent;
	}

	/**
	 * Returns null instead of throwing when the shared backups folder cannot be resolved or
	 * created.
	 */
	public static File getBackupFile(String backupFileName) {
		try {
			String path = getBackupsPath();

			return new File(path, backupFileName);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * The folder lives under the shared external storage root. The return value of mkdirs is not
	 * relied on: existence is checked again, so a failed creation throws instead of returning a
	 * path that does not exist. A null storage root also throws.
	 */
	public static File getBackupsDir() throws IOException {
		File storage = Environment.getExternalStorageDirectory();
		if (storage == null) {
			throw new IOException("External storage directory is null.");
		}

		File backupDir = new File(storage, BackupPaths.backupDirectory);

		if (!backupDir.exists()) {
			backupDir.mkdirs();

			if (!backupDir.exists()) {
				throw new IOException("Cannot get backups directory.");
			}
		}

		return backupDir;
	}

	public static String getBackupsPath() throws IOException {
		return getBackupsDir().getAbsolutePath();
	}

	/**
	 * Always returns a File in the app-specific backup folder and does not check that it exists,
	 * unlike getBackupFile, which can return null.
	 */
	public static File getBackupFileIn(Context context, String backupFileName) {
		String path = getBackupPath(context);

		return new File(path, backupFileName);
	}

	public static File getBackupDir(Context context) {
		return StorageUtils2.getExternalFilesDir(context, "backup");
	}

	public static String getBackupPath(Context context) {
		return StorageUtils2.getExternalFilesPath(context, "backup");
	}

	/**
	 * Builds an HTML message from several parts: the saved notice, the file name, an italic folder
	 * trail (a localized root label followed by fixed folder names joined with non-breaking spaces
	 * and '>'), and an info line.
	 */
	public static String getBackupInfoHtml(Context context, String fileName) {
		return context.getString(R.string.backup_file_is_saved) + "<br>" + fileName
				+ "<i>[" + context.getString(R.string.my_internal)
				+ "&#160;> Acme&#160;> MyNotes&#160;> Backups]</i><br>" + fileName + context.getString(R.string.backup_file_is_saved_info);
	}

	public static File getTempDir(Context context) {
		return StorageUtils2.getExternalFilesDir(context, "temp");
	}

	public static String getTempPath(Context context) {
		return StorageUtils2.getExternalFilesPath(context, "temp");
	}

	public static boolean isBkpFile(String fileName) {
		return "bkp".equalsIgnoreCase(PathUtils.getExtension(fileName));
	}

	/**
	 * Accepts .bkp and .zip in any letter case. Every other extension is rejected, and so is a
	 * name without one.
	 */
	public static boolean isBackupFileName(String fileName) {
		// A missing name is not rejected
		if (fileName == null) {
			return true;
		}

		String ext = PathUtils.getExtension(fileName);

		return "bkp".equalsIgnoreCase(ext) || "zip".equalsIgnoreCase(ext);
	}

	/**
	 * Cancelled results, a missing Intent and a result without a URI all return silently. If the
	 * provider gives no display name, the null check above lets it through, so the confirm dialog
	 * can receive a null name.
	 */
	public static void onPreviewResult(Activity activity, int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK || data == null) {
			return;
		}

		Uri uri = data.getData();
		if (uri != null) {
			rememberUri(uri);

			String fileName = StorageUtils2.getDisplayName(activity, uri);

			if (isBackupFileName(fileName)) {
				PreviewConfirmDialog dialog = PreviewConfirmDialog.newInstance(uri, fileName);
				dialog.show(activity.getFragmentManager(), "previewBackupConfirm");
			}
			else {
				MessageDialogFragment.createInstance(activity.getString(R.string.error),
						activity.getString(R.string.invalid_backup_file) + " " + activity.getString(R.string.invalid_backup_file_type, "bkp")).show(
						activity.getFragmentManager(), "info");
			}
		}
	}

	/**
	 * Same checks as onPreviewResult, but a valid name opens the restore options dialog, and the
	 * error text adds a cannot-be-opened line before the type hint.
	 */
	public static void onRestoreResult(Activity activity, int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK || data == null) {
			return;
		}

		Uri uri = data.getData();
		if (uri != null) {
			rememberUri(uri);

			String fileName = StorageUtils2.getDisplayName(activity, uri);

			if (isBackupFileName(fileName)) {
				BackupOptionsDialogFragment.newInstanceWithUri(uri, fileName).show(activity.getFragmentManager(), "restoreBackupConfirm");
			}
			else {
				MessageDialogFragment.createInstance(activity.getString(R.string.error),
						activity.getString(R.string.backup_file_can_not_be_opened) + "\n\n" + activity.getString(R.string.invalid_backup_file) + " " + activity.getString(R.string.invalid_backup_file_type, "bkp"))
				.show(activity.getFragmentManager(), "info");
			}
		}
	}

	/**
	 * The work is posted to the current thread's looper, so the dialogs appear after this call
	 * returns rather than from inside it. There are three outcomes: a URI opens the saving dialog,
	 * OK without a URI reports that nothing was copied, and any other result code offers a retry.
	 */
	public static void onSaveResult(Activity activity, int resultCode, Intent data) {
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
					rememberUri(data.getData());

					SaveDialog.createInstance(data.getData())
							.show(activity.getFragmentManager(), "savingBackupFile");
				}
				else if (resultCode == Activity.RESULT_OK) {
					MessageDialogFragment.createInstance(activity.getString(R.string.error),
							activity.getString(R.string.backup_has_not_been_copied_to_selected_location))
					.show(activity.getFragmentManager(), "info");
				}
				else {
					ConfirmCancelDialog.newInstance().show(activity.getFragmentManager(), "retryBackupToSelectedStorage");
				}
			}
		});
	}

	/**
	 * Writes the URI string into the shared AppManager settings through setFontName.
	 */
	private static void rememberUri(Uri uri) {
		AppManager.getInstance().getSettings()
				.setFontName(uri.toString());
	}

	/**
	 * DocumentsContract.EXTRA_INITIAL_URI exists only from Android 8.0 (API 26), so older versions
	 * open wherever the picker chooses.
	 */
	private static void setInitialUri(Intent intent) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// A settings string read through getLocale, used together with the check below. When
			// neither condition holds, no initial location is set.
			String uri = AppManager.getInstance().getSettings().getLocale();
			Uri backupDirUri = StorageUtils2.buildExternalDocumentUri(BackupPaths.backupDirectory);

			// Open in the backups folder unless another location was remembered
			if (TextUtils.isEmpty(uri) || uri.startsWith(backupDirUri.toString())) {
				intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, backupDirUri);
			}
		}
	}

	/**
	 * Shares the file as application/zip through a chooser started for a result under requestCode.
	 * Any exception from starting it is caught and ignored.
	 */
	private static void shareFile(Activity activity, File file, int requestCode){
		Intent shareBackupIntent = ShareIntents.createShareIntent(activity, file, "application/zip");

    	try {
    		activity.startActivityForResult(Intent.createChooser(shareBackupIntent,
				activity.getString(R.string.send_backup_to)), requestCode);
    	} catch (Exception e) {
    	}
	}

	public static void shareBackupByName(Activity activity, String backupFileName, int requestCode) {
		File backupFile = BackupHelper.getBackupFile(backupFileName);
		if(backupFile != null) {
			shareFile(activity, backupFile, requestCode);
		}
	}

	/**
	 * Takes the file name from AppPreferences and looks in the app-specific backup folder, not in
	 * the shared backups folder that shareBackupByName uses.
	 */
	public static void shareDefaultBackup(Activity activity, int requestCode) {
		File backupFile = BackupHelper.getBackupFileIn(activity, AppPreferences.getSelectedStorageBackupTempFileName());
		if(backupFile != null) {
			shareFile(activity, backupFile, requestCode);
		}
	}
}

/*
 * The folder list kept as folders.json in Drive; the version and counts in its description are
 * handled by SyncedListFile. The folder JSON lives in the inherited content, filled by download()
 * or updateFolders(), and is parsed on demand into a map keyed by id.
 */
package app.drive.sync;

import app.about.IdMapBuilder;
import app.json.JsonCodec;

import android.content.Context;
import android.text.TextUtils;

import com.google.api.services.drive.Drive;

import com.google.api.services.drive.model.File;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FolderListFile extends SyncedListFile {

	public static String getFileName2() {
		return "folders.json";
	}

	public static boolean isFolderFile(File file) {
		return file.getName().equals(getFileName2());
	}

	@Override
	protected String getFileName() {
		return getFileName2();
	}

	public Map getFolderMap() {
		// Null or empty content, as before any download, gives an empty map instead of a parse
		// error.
		if (!TextUtils.isEmpty(content)) {
			List folders = JsonCodec.parseFolders(content);
			return IdMapBuilder.toMapById(folders);
		}
		return new HashMap<>();
	}

	public FolderListFile(Context context, Drive driveService) {
		super(context, driveService, null);
	}

	public FolderListFile(Context context, Drive driveService, File file) {
		super(context, driveService, file);
	}

	public void updateFolders(Collection folders) {
		// Counts are taken from the same collection before it is serialized, so the description
		// written by save() matches the content.
		updateCounts(folders);
		content = JsonCodec.foldersToString(folders, false);
	}

}

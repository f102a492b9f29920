/*
 * Lists the app's files in Drive and sorts them by name into one metadata file, folder and tag
 * list files, note files grouped by key, and files to delete. sync() clears the previous result
 * before each listing, so the getters reflect only the last call, and they return the live
 * collections rather than copies. It also tracks the newest modification time among the files that
 * are not app.json.
 */
package app.drive.sync;

import app.about.YearQuarter;

import android.content.Context;

import com.google.api.services.drive.Drive;

import com.google.api.services.drive.model.File;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DriveSyncManager {

	private Context context;
	private Drive driveService;
	private AppMetadataFile appMetadata;
	private List<FolderListFile> folders = new ArrayList<>();
	private List<TagListFile> tags = new ArrayList<>();
	private Map<YearQuarter, List<NoteFile>> notesByKey = new HashMap<>();
	private List<File> pendingDeletes = new ArrayList<>();
	/**
	 * Milliseconds of the newest counted file's modified time, or 0 when no file was counted.
	 */
	private long lastModified;

	public DriveSyncManager(Context context, Drive driveService) {
		this.context = context;
		this.driveService = driveService;
	}

	private void reset() {
		appMetadata = null;
		folders.clear();
		tags.clear();
		notesByKey.clear();
		pendingDeletes.clear();
		lastModified = 0L;
	}

	private void processFiles(final Collection<File> files) {
		for (File file : files) {
			if (AppMetadataFile.isAppMetadataFile(file)) {
				//keep the last and mark others for delete
				if (appMetadata == null || (appMetadata.getDriveFile().getModifiedTime().getValue() < file.getModifiedTime().getValue())) {
					if (appMetadata != null) {
						pendingDeletes.add(appMetadata.getDriveFile());
					}
					appMetadata = new AppMetadataFile(context, driveService, file);
				} else {
					pendingDeletes.add(file);
				}
				//the app metadata file does not count towards lastModified
				continue;
			} else if (NoteFile.isNoteFile(file)){
				getNotesListFor(file).add(new NoteFile(context, driveService, file));
			} else if (FolderListFile.isFolderFile(file)){
				folders.add(new FolderListFile(context, driveService, file));
			} else if (TagListFile.isTagFile(file)) {
				tags.add(new TagListFile(context, driveService, file));
			} else if (file.getName().equals("test.txt")) {
				pendingDeletes.add(file);
			}

			lastModified = Math.max(lastModified, file.getModifiedTime().getValue());
		}
	}

	private List<NoteFile> getNotesListFor(final File file) {
		// parseKey returns null for names not of the form notes#key.json, and HashMap accepts a
		// null key, so such files are grouped under null.
		YearQuarter key = NoteFile.parseKey(file.getName());
		List<NoteFile> list = notesByKey.get(key);
		if (list == null) {
			list = new ArrayList<>();
			notesByKey.put(key, list);
		}
		return list;
	}

	public AppMetadataFile getAppMetadata() {
		return appMetadata;
	}

	public List<FolderListFile> getFolders() {
		return folders;
	}

	public long getLastModified() {
		return lastModified;
	}

	public List<NoteFile> getNotesFor(YearQuarter key) {
		List<NoteFile> list = notesByKey.get(key);
		// A missing key yields a fresh empty list that is not stored in the map, so adding to it
		// changes nothing here.
		if (list == null) {
			list = new ArrayList<>();
		}
		return list;
	}

	public Set<YearQuarter> getNoteKeys() {
		return notesByKey.keySet();
	}

	public List<File> getPendingDeletes() {
		return pendingDeletes;
	}

	public List<TagListFile> getTags() {
		return tags;
	}

	public void sync(String query) throws IOException {
		reset();

		List files;
		try {
			files = GoogleDriveUtils.listFilesWithRetry(context, driveService, query, 3);
		} catch (IOException e) {
			// A 400 or 500 that survives the retries leads to a second listing with an empty query
			// and two attempts. Any other error, or a failure of that second listing, propagates
			// to the caller.
			if (GoogleDriveUtils.isBadRequest(e) || GoogleDriveUtils.isServerError(e)) {
				files = GoogleDriveUtils.listFilesWithRetry(context, driveService, "", 2);
			} else {
				throw e;
			}
		}
		// listFilesWithRetry returns null only when it is given no attempts.
		if (files != null) {
			processFiles(files);
		}
	}
}

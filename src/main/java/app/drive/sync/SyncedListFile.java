/*
 * Base for Drive list files whose body holds a JSON list and whose description holds a version
 * plus total and deleted item counts. Metadata is parsed from the listed file's description at
 * construction. The body arrives separately, through download() or a subclass update that sets
 * content and counts. save() writes the description and content as a new Drive file under the
 * subclass's name.
 */
package app.drive.sync;

import app.notes.SyncItem;
import app.util.IdGenerator;

import android.content.Context;

import com.google.api.services.drive.Drive;

import com.google.api.services.drive.model.File;

import java.io.IOException;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SyncedListFile extends DriveFile {

	private long version;
	/**
	 * Set to -1 (unknown) when there is no description or it is not valid JSON; a valid
	 * description that lacks the key gives 0.
	 */
	private int allCount;
	private int deletedCount;
	/**
	 * null until download() or a subclass update method sets it.
	 */
	protected String content;

	public SyncedListFile(Context context, Drive driveService, File file) {
		super(context, driveService, file);
		if (file == null || file.getDescription() == null) {
			reset();
		} else {
			parseContent(file.getDescription());
		}
	}

	protected abstract String getFileName();

	private long getDefaultVersion() {
		return IdGenerator.generateId();
	}

	private void reset() {
		version = getDefaultVersion();
		allCount = -1;
		deletedCount = -1;
	}

	private void parseContent(String content) {
		try {
			JSONObject inst = new JSONObject(content);
			version = inst.optLong("version", getDefaultVersion());
			allCount = inst.optInt("all", 0);
			deletedCount = inst.optInt("deleted", 0);
		} catch (JSONException ex) {
			//if error, we reset to default values
			reset();
			ex.printStackTrace();
		}
	}

	public void download() throws IOException {
		// Needs driveFile to be set; a file with no id yields "".
		content = GoogleDriveUtils.downloadFileWithRetry(context, driveService, driveFile, 3);
	}

	public int getCount() {
		return allCount;
	}

	public int getDeletedCount() {
		return deletedCount;
	}

	public long getVersion() {
		return version;
	}

	private String serialize() {
		JSONObject inst = new JSONObject();
		try {
			inst.put("version", version);
			inst.put("all", allCount);
			// "deleted" is written only when positive, so both 0 and -1 are left out and read back
			// as 0.
			if (deletedCount > 0) {
				inst.put("deleted", deletedCount);
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		return inst.toString();
	}

	protected void updateCounts(Collection items) {
		// Example: five items, two of them with isDeleted() true, give all 5 and deleted 2. Every
		// item must be a SyncItem, or the cast throws ClassCastException.
		allCount = items.size();
		deletedCount = 0;
		for (Object itemObj : items) {
			SyncItem item = (SyncItem)itemObj;
			if (item.isDeleted()) {
				deletedCount++;
			}
		}
	}

	public void setVersion(long version) {
		this.version = version;
	}

	public void save() throws IOException {
		String description = serialize();
		// Each call creates a new Drive file, even when driveFile is already set, and the returned
		// File is not stored.
		GoogleDriveUtils.createFileWithRetry(context, driveService, getFileName(), description, content, 3);
	}

}

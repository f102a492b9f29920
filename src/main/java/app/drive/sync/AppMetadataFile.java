/*
 * Keeps the app's sync metadata, a version number and a sync version, in the description of a
 * Drive file named app.json rather than in its body. A listed file is parsed from its description
 * when it has one. Otherwise, or on bad JSON, the version gets a freshly generated id and the sync
 * version 0. save() writes both values back as JSON, updating the known Drive file or creating
 * one, and keeps the returned File so later saves take the update path.
 */
package app.drive.sync;

import app.util.IdGenerator;

import android.content.Context;

import com.google.api.services.drive.Drive;

import com.google.api.services.drive.model.File;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class AppMetadataFile extends DriveFile {

	private long version;
	private int syncVersion;

	public static String getFileName() {
		return "app.json";
	}

	private int getDefaultSyncVersion() {
		return 0;
	}

	/**
	 * Matches on the exact name only, so any difference in case or suffix makes the file count as
	 * something else.
	 */
	public static boolean isAppMetadataFile(File file) {
		return file.getName().equals(getFileName());
	}

	private void parseContent(String content) {
		try {
			JSONObject inst = new JSONObject(content);
			// Each missing key falls back on its own: {"syncVersion":2} keeps 2 but takes a newly
			// generated version.
			version = inst.optLong("version", getDefaultVersion());
			syncVersion = inst.optInt("syncVersion", getDefaultSyncVersion());
		} catch (JSONException ex) {
			//if error, we reset to default values
			reset();
			ex.printStackTrace();
		}
	}

	public AppMetadataFile(final Context context, final Drive driveService) {
		super(context, driveService, null);
		reset();
	}

	public AppMetadataFile(final Context context, final Drive driveService, final File file) {
		super(context, driveService, file);
		if (file == null || file.getDescription() == null) {
			reset();
		} else {
			parseContent(file.getDescription());
		}
	}

	private long getDefaultVersion() {
		return IdGenerator.generateId();
	}

	private void reset() {
		version = getDefaultVersion();
		syncVersion = getDefaultSyncVersion();
	}

	public int getSyncVersion() {
		return syncVersion;
	}

	public long getVersion() {
		return version;
	}

	private String serialize() {
		JSONObject inst = new JSONObject();
		try {
			inst.put("version", version);
			inst.put("syncVersion", syncVersion);
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		return inst.toString();
	}

	public void setSyncVersion(int syncVersion) {
		this.syncVersion = syncVersion;
	}

	public void setVersion(long version) {
		this.version = version;
	}

	public void save() throws IOException {
		String description = serialize();
		if (driveFile != null) {
			// With a retry count of 1 this is a single update attempt. The body is empty because
			// all data lives in the description. The result replaces driveFile so its id stays
			// current.
			driveFile = GoogleDriveUtils.updateFileWithRetry(context, driveService, driveFile.getId(), driveFile.getName(), description, "", 1);
		} else {
			// Up to three create attempts; storing the result sends the next save down the update
			// branch.
			driveFile = GoogleDriveUtils.createFileWithRetry(context, driveService, getFileName(), description, "", 3);
		}
	}
}

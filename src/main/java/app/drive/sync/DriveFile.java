package app.drive.sync;

import android.content.Context;

import api.ApiClient;

import api.model.FileMetadata;

/**
 * Wraps the Drive metadata a file was loaded from. It is null for files not yet on Drive.
 */
public abstract class DriveFile {

	protected FileMetadata driveFile;
	protected Context context;
	protected ApiClient driveService;

	public DriveFile(Context context, ApiClient driveService, FileMetadata driveFile) {
		this.context = context;
		this.driveService = driveService;
		this.driveFile = driveFile;
	}

	public FileMetadata getDriveFile() {
		return driveFile;
	}

}

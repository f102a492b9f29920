/*
 * Base for files kept in Drive's app data space: holds the context, the Drive client and the Drive
 * File metadata, which is null until the file has been listed or created.
 */
package app.drive.sync;

import android.content.Context;

import com.google.api.services.drive.Drive;

import com.google.api.services.drive.model.File;

public abstract class DriveFile {

	protected File driveFile;
	protected Context context;
	protected Drive driveService;

	public DriveFile(Context context, Drive driveService, File driveFile) {
		this.context = context;
		this.driveService = driveService;
		this.driveFile = driveFile;
	}

	public File getDriveFile() {
		return driveFile;
	}

}

/*
 * Holds the relative backup directory path, joined with the platform separator.
 */
package app.backup;

import java.io.File;

public abstract class BackupPaths {

  public static final String backupDirectory = "DalbeTro" + File.separator +
      "MyNotes" + File.separator + "Backups";
}

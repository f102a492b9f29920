/*
 * Holds a backup file's name, location and size for listing. getDate prefers the date that
 * BackupHelper.parseBackupDate reads from the name, and falls back to the stored timestamp.
 */
package app.backup;

import java.util.Calendar;

public class BackupFileInfo {

  private String name = "";
  private String path = "";
  /**
   * Holds the creation time until setDate is called.
   */
  private final Calendar date = Calendar.getInstance();
  private long size;

  public Calendar getDate() {
    Calendar parsedDate = BackupHelper.parseBackupDate(name);
    return parsedDate != null ? parsedDate : date;
  }

  public String getPath() {
    return path;
  }
  public String getName() {
    return name;
  }
  public long getSize() {
    return size;
  }

  public void setDate(long value) {
    date.setTimeInMillis(value);
  }
  public void setPath(String value) {
    path = value;
  }
  public void setName(String value) {
    name = value;
  }
  public void setSize(long value) {
    size = value;
  }
}

/*
 * Wraps a list of BackupFileInfo. A null list reports size 0, getBackup casts the element at an
 * index, and sortByDateDescending reorders the list in place with the newest first.
 */
package backup.dialog;

import app.backup.BackupFileInfo;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BackupList {
    private final List backups;

    public BackupList(List backups) {
        this.backups = backups;
    }

    public int size() {
        List backups = this.backups;
        int size = backups != null ? backups.size() : 0;
        return size;
    }

    public BackupFileInfo getBackup(int index) {
        return (BackupFileInfo)this.backups.get(index);
    }

    public void sortByDateDescending() {
        // The constructor keeps the caller's list itself, so this sort also reorders that list.
        Collections.sort(this.backups, new Comparator(){

            public int compareByDate(BackupFileInfo backupFileInfo, BackupFileInfo backupFileInfo2) {
                // Negating compareTo reverses the natural order: a newer date compared with an
                // older one gives a positive result, which becomes negative, so the newer backup
                // sorts first.
                return - backupFileInfo.getDate().compareTo(backupFileInfo2.getDate());
            }

            @Override
            public int compare(Object first, Object second) {
                return this.compareByDate((BackupFileInfo)first, (BackupFileInfo)second);
            }
        });
    }

}

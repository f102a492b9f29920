/*
 * An immutable holder of four note counts, built once with all values and only read through its
 * getters. It carries nothing but the numbers the drawer displays.
 */
package app.ui2;

/**
 * Note counts shown beside the drawer's Notes, Starred, Reminders and Trash rows.
 */
public class ItemCounts {
    private final int notesCount;
    private final int starredCount;
    private final int remindersCount;
    private final int trashCount;

    public ItemCounts(int notesCount, int starredCount, int remindersCount, int trashCount) {
        this.notesCount = notesCount;
        this.starredCount = starredCount;
        this.remindersCount = remindersCount;
        this.trashCount = trashCount;
    }

    public int getNotesCount() {
        return notesCount;
    }

    public int getStarredCount() {
        return starredCount;
    }

    public int getRemindersCount() {
        return remindersCount;
    }

    public int getTrashCount() {
        return trashCount;
    }
}

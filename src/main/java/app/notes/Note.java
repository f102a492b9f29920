/*
 * Models a note whose title, content, flags, folder, tags, reminder and created and updated dates
 * each carry their own modification timestamp. Setters stamp the clock only when the value
 * changes, or when it was never stamped, and timestamps are enabled. merge builds a fresh note
 * with the newer value per field and bumps ties with differing values. The deleted state is
 * decided by the latest change of each note rather than by the deletion times alone. isSameContent
 * compares every user-visible field.
 */
package app.notes;

import app.about.YearQuarter;
import app.json.JsonCodec;
import app.util.Logger2;
import app.util.MathUtils;
import app.util.ObjectUtils;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

public class Note extends SyncItem {
    private String title = "";
    private String content = "";
    private String contentSnippet = "";
    private boolean starred = false;
    private boolean trashed = false;
    private Folder folder = null;
    private Reminder reminder = null;

    /**
     * Each timestamp starts at 0, meaning never set; the matching setter then stamps even if the
     * value is unchanged.
     */
    private long dateCreatedTimestamp = 0;
    private long dateUpdatedTimestamp = 0;
    private long titleTimestamp = 0;
    private long contentTimestamp = 0;
    private long starredTimestamp = 0;
    private long trashedTimestamp = 0;
    private long folderTimestamp = 0;
    private long tagsTimestamp = 0;
    private long reminderTimestamp = 0;

    /**
     * date has no timestamp and is not reconciled by merge, which always takes a's value.
     */
    private Calendar date = Calendar.getInstance();
    private Calendar dateCreated = Calendar.getInstance();
    private Calendar dateUpdated = Calendar.getInstance();
    
    private Set<Tag> tags = new HashSet<>();
    
    /**
     * Created and updated dates start at epoch 0, while date keeps the time of construction.
     */
    public Note() {
        dateCreated.setTimeInMillis(0);
        dateUpdated.setTimeInMillis(0);
    }

    /**
     * For a deleted note, only the deletion time counts. For a live note, the latest of the
     * deleted, trashed, title and content times counts. Starred, folder, tags, reminder and the
     * dates are ignored here.
     */
    private static long latestChangeTime(Note note) {
        if (note.isDeleted()) {
            return note.getDeletedTimestamp();
        }
        else {
            return MathUtils.maxOf(
                    note.getDeletedTimestamp(),
                    note.getTrashedTimestamp(),
                    note.getTitleTimestamp(),
                    note.getContentTimestamp());
        }
    }

    private static void logConflict(String property) {
        Logger2.logDebug("Note.merge - equal times but no values - " + property);
    }

    /**
     * Produces a new note with a's id. Stamping is disabled for the copy so that each winning
     * timestamp can be copied unchanged.
     */
    public static Note merge(Note a, Note b) {
        Note result = new Note();

        result.disableTimestamps();
        result.setId(a.getId());
        result.setDate(a.getDate().getTimeInMillis());

        // Example: a was deleted at 200, and b is live with content edited at 250. Since 250 >
        // 200, the result takes b's live state and b's deletion time, so the edit undoes the
        // deletion. On equal times, a wins.
        if (latestChangeTime(b) > latestChangeTime(a)) {
            result.setDeleted(b.isDeleted());
            result.setDeletedTimestamp(b.getDeletedTimestamp());
        }
        else {
            result.setDeleted(a.isDeleted());
            result.setDeletedTimestamp(a.getDeletedTimestamp());

            // The bump happens only when the two deletion times themselves are equal and the flags
            // differ. It makes the result's deletion time newer than both inputs.
            if (a.getDeletedTimestamp() == b.getDeletedTimestamp() && a.isDeleted() != b.isDeleted()) {
                result.setDeletedTimestamp(result.getDeletedTimestamp() + 1);

                logConflict("isDeleted");
            }
        }

        // When the result is deleted, every remaining field keeps its constructor default with
        // timestamp 0.
        if (!result.isDeleted()) {
            if (b.getDateCreatedTimestamp() > a.getDateCreatedTimestamp()) {
                result.setDateCreated(b.getDateCreated().getTimeInMillis());
                result.setDateCreatedTimestamp(b.getDateCreatedTimestamp());
            }
            else {
                result.setDateCreated(a.getDateCreated().getTimeInMillis());
                result.setDateCreatedTimestamp(a.getDateCreatedTimestamp());

                // Dates are compared by millis, because the Calendar objects differ per note.
                if (a.getDateCreatedTimestamp() == b.getDateCreatedTimestamp() &&
                    a.getDateCreated().getTimeInMillis() != b.getDateCreated().getTimeInMillis()) {

                    result.setDateCreatedTimestamp(result.getDateCreatedTimestamp() + 1);

                    logConflict("dateCreated");
                }
            }

            if (b.getDateUpdatedTimestamp() > a.getDateUpdatedTimestamp()) {
                result.setDateUpdated(b.getDateUpdated().getTimeInMillis());
                result.setDateUpdatedTimestamp(b.getDateUpdatedTimestamp());
            }
            else {
                result.setDateUpdated(a.getDateUpdated().getTimeInMillis());
                result.setDateUpdatedTimestamp(a.getDateUpdatedTimestamp());

                if (a.getDateUpdatedTimestamp() == b.getDateUpdatedTimestamp() &&
                    a.getDateUpdated().getTimeInMillis() != b.getDateUpdated().getTimeInMillis()) {

                    result.setDateUpdatedTimestamp(result.getDateUpdatedTimestamp() + 1);

                    logConflict("dateUpdated");
                }
            }

            // Title, content, starred and trashed repeat the same pattern: strictly newer b wins,
            // otherwise a is kept and a conflicting tie is bumped by one.
            if (b.getTitleTimestamp() > a.getTitleTimestamp()) {
                result.setTitle(b.getTitle());
                result.setTitleTimestamp(b.getTitleTimestamp());
            }
            else {
                result.setTitle(a.getTitle());
                result.setTitleTimestamp(a.getTitleTimestamp());

                if (a.getTitleTimestamp() == b.getTitleTimestamp() && !a.getTitle().equals(b.getTitle())) {
                    result.setTitleTimestamp(result.getTitleTimestamp() + 1);

                    logConflict("title");
                }
            }

            if (b.getContentTimestamp() > a.getContentTimestamp()) {
                result.setContent(b.getContent());
                result.setContentTimestamp(b.getContentTimestamp());
            }
            else {
                result.setContent(a.getContent());
                result.setContentTimestamp(a.getContentTimestamp());

                if (a.getContentTimestamp() == b.getContentTimestamp() && !a.getContent().equals(b.getContent())) {
                    result.setContentTimestamp(result.getContentTimestamp() + 1);

                    logConflict("content");
                }
            }

            if (b.getStarredTimestamp() > a.getStarredTimestamp()) {
                result.setStarred(b.isStarred());
                result.setStarredTimestamp(b.getStarredTimestamp());
            }
            else {
                result.setStarred(a.isStarred());
                result.setStarredTimestamp(a.getStarredTimestamp());

                if (a.getStarredTimestamp() == b.getStarredTimestamp() && a.isStarred() != b.isStarred()) {
                    result.setStarredTimestamp(result.getStarredTimestamp() + 1);

                    logConflict("isStarred");
                }
            }

            if (b.getTrashedTimestamp() > a.getTrashedTimestamp()) {
                result.setTrashed(b.isTrashed());
                result.setTrashedTimestamp(b.getTrashedTimestamp());
            }
            else {
                result.setTrashed(a.isTrashed());
                result.setTrashedTimestamp(a.getTrashedTimestamp());

                if (a.getTrashedTimestamp() == b.getTrashedTimestamp() && a.isTrashed() != b.isTrashed()) {
                    result.setTrashedTimestamp(result.getTrashedTimestamp() + 1);

                    logConflict("isTrashed");
                }
            }

            if (b.getFolderTimestamp() > a.getFolderTimestamp()) {
                // The folder object itself is shared with the winning input, not copied.
                result.setFolder(b.getFolder());
                result.setFolderTimestamp(b.getFolderTimestamp());
            }
            else {
                result.setFolder(a.getFolder());
                result.setFolderTimestamp(a.getFolderTimestamp());

                // Folders are compared with ObjectUtils.equalsNullSafe, so a null folder on one
                // side can take part in the conflict test.
                if (a.getFolderTimestamp() == b.getFolderTimestamp() && !ObjectUtils.equalsNullSafe(a.getFolder(), b.getFolder())) {
                    result.setFolderTimestamp(result.getFolderTimestamp() + 1);

                    logConflict("folder");
                }
            }
            
            if (b.getTagsTimestamp() > a.getTagsTimestamp()) {
                // The result holds the same Set instance as the winning input, so later changes to
                // that set show in both notes.
                result.setTags(b.getTags());
                result.setTagsTimestamp(b.getTagsTimestamp());
            }
            else {
                result.setTags(a.getTags());
                result.setTagsTimestamp(a.getTagsTimestamp());
                
                if (a.getTagsTimestamp() == b.getTagsTimestamp() && !ObjectUtils.equalsNullSafe(a.getTags(), b.getTags())) {
                    result.setTagsTimestamp(result.getTagsTimestamp() + 1);
                    
                    logConflict("tags");
                }
            }
            
            if (b.getReminderTimestamp() > a.getReminderTimestamp()) {
                result.setReminder(b.getReminder());
                result.setReminderTimestamp(b.getReminderTimestamp());
            }
            else {
                result.setReminder(a.getReminder());
                result.setReminderTimestamp(a.getReminderTimestamp());
                
                // This is Entity.equalsNullSafe, which calls Reminder.isSameAs. Reminders with the
                // same id but a different date, last-fired time, pattern or priority therefore
                // count as a conflict.
                if (a.getReminderTimestamp() == b.getReminderTimestamp() && !equalsNullSafe(a.getReminder(), b.getReminder())) {
                    result.setReminderTimestamp(result.getReminderTimestamp() + 1);
                    
                    logConflict("reminder");
                }
            }
        }

        // Restored so that edits made after the merge stamp the clock again.
        result.enableTimestamps();

        return result;
    }


    public long getDateUpdatedTimestamp() {
        return dateUpdatedTimestamp;
    }


    public long getFolderTimestamp() {
        return folderTimestamp;
    }


    public long getStarredTimestamp() {
        return starredTimestamp;
    }


    public long getTrashedTimestamp() {
        return trashedTimestamp;
    }


    public long getReminderTimestamp() {
        return reminderTimestamp;
    }


    public long getTagsTimestamp() {
        return tagsTimestamp;
    }


    public long getTitleTimestamp() {
        return titleTimestamp;
    }


    public String getTitle() {
        return title;
    }


    /**
     * When the content changes, the snippet is refreshed to at most the first 500 characters. For
     * example, 800 characters of content give a snippet of characters 0 through 499.
     */
    public void setContent(String content) {
        if (!this.content.equals(content) || contentTimestamp == 0) {
            this.content = content;

            if (timestampsEnabled) {
                contentTimestamp = currentTime();
            }
            
            setContentSnippet(content.substring(0, Math.min(content.length(), 500)));
        }
    }


    public void setContentSnippet(String contentSnippet) {
        this.contentSnippet = contentSnippet;
    }


    /**
     * Has no change check and no timestamp, unlike the other setters.
     */
    public void setDate(long date) {
        this.date.setTimeInMillis(date);
    }


    public void setDateCreated(long dateCreated) {
        // Compares by millis, because the stored Calendar is mutated in place rather than
        // replaced.
        if (this.dateCreated.getTimeInMillis() != dateCreated || dateCreatedTimestamp == 0) {
            this.dateCreated.setTimeInMillis(dateCreated);

            if (timestampsEnabled) {
                dateCreatedTimestamp = currentTime();
            }
        }
    }


    public void setDateUpdated(long dateUpdated) {
        if (this.dateUpdated.getTimeInMillis() != dateUpdated || dateUpdatedTimestamp == 0) {
            this.dateUpdated.setTimeInMillis(dateUpdated);
            
            if (timestampsEnabled) {
                dateUpdatedTimestamp = currentTime();
            }
        }
    }


    public void setFolder(Folder folder) {
        // A different folder, or a never-stamped field, triggers a stamp. Equality is decided by
        // ObjectUtils.equalsNullSafe.
        if (!ObjectUtils.equalsNullSafe(this.folder, folder) || folderTimestamp == 0) {
            this.folder = folder;

            if (timestampsEnabled) {
                folderTimestamp = currentTime();
            }
        }
    }


    public void setStarred(boolean starred) {
        if (this.starred != starred || starredTimestamp == 0) {
            this.starred = starred;
            
            if (timestampsEnabled) {
                starredTimestamp = currentTime();
            }
        }
    }


    public void setTrashed(boolean trashed) {
        if (this.trashed != trashed || trashedTimestamp == 0) {
            this.trashed = trashed;
            
            if (timestampsEnabled) {
                trashedTimestamp = currentTime();
            }
        }
    }
    
    
    public void setReminder(Reminder reminder) {
        // Uses Entity.equalsNullSafe, so changing a reminder's date or priority while keeping its
        // id still counts as a change.
        if (!equalsNullSafe(this.reminder, reminder) || reminderTimestamp == 0) {
            this.reminder = reminder;
            
            if (timestampsEnabled) {
                reminderTimestamp = currentTime();
            }
        }
    }
    
    
    /**
     * Stores the caller's set itself; the parameter is a raw Set.
     */
    public void setTags(Set tags) {
        if (!ObjectUtils.equalsNullSafe(this.tags, tags) || tagsTimestamp == 0) {
            this.tags = tags;
            
            if (timestampsEnabled) {
                tagsTimestamp = currentTime();
            }
        }
    }
    

    /**
     * These raw timestamp setters bypass the change check and the enabled flag; merge uses them to
     * copy or bump times.
     */
    public void setContentTimestamp(long contentTimestamp) {
        this.contentTimestamp = contentTimestamp;
    }


    public void setDateCreatedTimestamp(long dateCreatedTimestamp) {
        this.dateCreatedTimestamp = dateCreatedTimestamp;
    }


    public void setDateUpdatedTimestamp(long dateUpdatedTimestamp) {
        this.dateUpdatedTimestamp = dateUpdatedTimestamp;
    }


    public void setFolderTimestamp(long folderTimestamp) {
        this.folderTimestamp = folderTimestamp;
    }


    public void setStarredTimestamp(long starredTimestamp) {
        this.starredTimestamp = starredTimestamp;
    }


    public void setTrashedTimestamp(long trashedTimestamp) {
        this.trashedTimestamp = trashedTimestamp;
    }


    public void setReminderTimestamp(long reminderTimestamp) {
        this.reminderTimestamp = reminderTimestamp;
    }


    public void setTagsTimestamp(long tagsTimestamp) {
        this.tagsTimestamp = tagsTimestamp;
    }


    public void setTitleTimestamp(long titleTimestamp) {
        this.titleTimestamp = titleTimestamp;
    }


    public void setTitle(String title) {
        if (!this.title.equals(title) || titleTimestamp == 0) {
            this.title = title;
            
            if (timestampsEnabled) {
                titleTimestamp = currentTime();
            }
        }
    }
    
    
    /**
     * date is compared here even though merge does not reconcile it. The snippet and all
     * timestamps are not compared.
     */
    @Override
    public boolean isSameContent(SyncItem syncItem) {
        // First do checks for base class properties
        boolean match = super.isSameContent(syncItem);
        
        // Do instanceof check
        match = match && syncItem instanceof Note;
        
        // Ignore other properties if both are deleted
        if (match && !bothDeleted(this, syncItem)) {
            Note note = (Note)syncItem;
            
            // Note properties
            match = getDate().getTimeInMillis() == note.getDate().getTimeInMillis() &&
                    getDateCreated().getTimeInMillis() == note.getDateCreated().getTimeInMillis() &&
                    getDateUpdated().getTimeInMillis() == note.getDateUpdated().getTimeInMillis() &&
                    getTitle().equals(note.getTitle()) &&
                    getContent().equals(note.getContent()) &&
                    isStarred() == note.isStarred() &&
                    isTrashed() == note.isTrashed() &&
                    ObjectUtils.equalsNullSafe(getFolder(), note.getFolder()) &&
                    ObjectUtils.equalsNullSafe(getTags(), note.getTags()) &&
                    equalsNullSafe(getReminder(), note.getReminder());
        }
        
        return match;
    }


    public String getContent() {
        return content;
    }
    
    
    public String getContentSnippet() {
        return contentSnippet;
    }


    /**
     * The three date getters return the stored Calendar objects. Mutating one changes the note
     * without touching any timestamp.
     */
    public Calendar getDate() {
        return date;
    }


    public Calendar getDateCreated() {
        return dateCreated;
    }


    public Calendar getDateUpdated() {
        return dateUpdated;
    }


    public Folder getFolder() {
        return folder;
    }


    public boolean isStarred() {
        return starred;
    }


    @Override
    public String toString() {
        return JsonCodec.noteToString(this);
    }


    public boolean isTrashed() {
        return trashed;
    }


    /**
     * Builds a new YearQuarter from date's millis on every call.
     */
    public YearQuarter getSqlDate() {
        return new YearQuarter(getDate().getTimeInMillis());
    }
    
    
    public Reminder getReminder() {
        return reminder;
    }
    
    
    public Set<Tag> getTags() {
        return tags;
    }


    public long getContentTimestamp() {
        return contentTimestamp;
    }


    public long getDateCreatedTimestamp() {
        return dateCreatedTimestamp;
    }
}

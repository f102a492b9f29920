/*
 * Declares the one interface through which the app reads and changes its notes data: notes,
 * folders, tags, reminders, trash, settings, app lock, sync bookkeeping and widget settings. Many
 * members are default methods that only forward to another member, so an implementation supplies
 * the abstract members and the defaults return whatever those return. moveNotes is the one default
 * with logic of its own: it combines getFolderById, loadNotesByIds and updateNote. Change
 * notifications go out through the NoteChangeListener instances registered with addChangeListener.
 */
package notes.db;

import android.os.Bundle;
import app.about.YearQuarter;
import app.core.AppLockDelay;
import app.core.BackupMode;
import app.core.BackupStatus;
import app.core.LockType;
import app.core.SearchMode;
import app.core.SyncFrequency;
import app.notes.Folder;
import app.notes.FolderCursor;
import app.notes.Note;
import app.notes.NoteCursor;
import app.notes.Reminder;
import app.notes.Tag;
import app.notes.TagCursor;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
  Encapsulates access to the notes database.
 */
public interface NotesRepository
{
    boolean isNotesEmpty() ;

    boolean isFirstRun() ;

    boolean isPreviewShown() ;

    void setShowPreviews(boolean state) ;

    String getAccountName() ;

    String getSyncAccountName() ;

    void setPassword(String password) ;

    void clearSearch() ;

    boolean isSearchActive() ;

    /**
     * This is a raw Map, like the other Map, List and Set returns in this interface. The
     * implementation alone fixes the element types, and callers cast what they read.
     */
    Map getAllSettings() ;

    void setTheme(String value) ;

    String getThemeName() ;

    String getLocale() ;

    long getLastNoteId() ;

    void setLastNoteId(long value) ;

    default boolean isPasswordRequired() { return isNotesEmpty(); }

    void setPasswordRequired(boolean state) ;

    boolean isReadOnly() ;

    void setHidden(boolean state) ;

    boolean isAutoSyncing() ;

    default boolean isSortReversed() { return isPasswordEnabled(); }

    void setSortReversed(boolean state) ;

    void setHideEmpty(boolean state);

    /**
     Adds a change listener.
     */
    void addChangeListener(NoteChangeListener listener) ;

    String getAccountEmail() ;

    void setCurrentFolderId(String name, long id) ;

    void setNoteListType(BackupMode type) ;

    BackupMode getSortOrder() ;

    boolean isConfirmDelete() ;

    void setConfirmDelete(boolean value) ;

    default long getNoteSortIndex(String tagId) { return getFolderIdByName(tagId); }

    void setNoteSortIndex(String tagId, long noteId) ;

    default void clearNoteSortIndexes() { clearAll(); }

    default long getDefaultFolderId(String name) { return getNoteIdByTitle(name); }

    void setDefaultFolderId(String name, long folderId) ;

    long getLastFolderId() ;

    boolean isFolderLocked(long id) ;

    default String getDefaultTag() { return getStoragePath(); }

    void setDefaultTag(String id) ;

    String getNoteTemplate() ;

    void setNoteTemplate(String value) ;

    void saveFolder(Folder folder) ;

    void updateFolder(Folder folder) ;

    void removeFolder(long id) ;

    boolean deleteFolder(Folder folder) ;

    /**
     Indicates whether the specified folder exists.
     * @param folder The folder.
     */
    boolean containsFolder(Folder folder) ;

    /**
     * moveNotes calls this only for positive ids.
     */
    Folder getFolderById(long id) ;

    Set getFolderNames(boolean trashed) ;

    long findFolderId(String name) ;

    long getFolderCount(YearQuarter quarter) ;

    default void setFolderCount(YearQuarter quarter, long count) { setFolderPosition(quarter, count); }

    List listTags() ;

    void clearFolder(YearQuarter quarter) ;

    void setNoteFolder(String rootId, YearQuarter folderName, long noteId) ;

    void moveNoteToFolder(String rootId, YearQuarter folderName, long noteId) ;

    /**
     * Moves the notes to the other folder.
     *
     * @param noteIds       The IDs of the notes to move.
     * @param newFolderId   The folder ID of the target folder.
     */
    default void moveNotes(long[] noteIds, long newFolderId) {
        // An id of zero or below means no target folder: it skips the lookup and assigns null. For
        // example, newFolderId 0 leaves every loaded note with a null folder. A positive id is
        // passed to getFolderById, and whatever that returns, null included, is assigned.
        Folder folder = newFolderId > 0 ? getFolderById(newFolderId) : null;
        // Passes false as the trashed argument. The notes moved are exactly the ones this call
        // returns, which may be fewer than noteIds holds.
        for (Object o : loadNotesByIds(noteIds, false)) {
            Note note = (Note) o;
            note.setFolder(folder);
            // Each note is saved by its own updateNote call, with no transaction around the loop.
            // The boolean result is not checked, so a note that fails to update does not stop the
            // rest.
            updateNote(note);
        }
    }

    /**
     * NoteCountMode has two values, None and WithNoteCount. The mode is passed straight on to the
     * implementation.
     */
    FolderCursor getNoteCountsByMode(NoteCountMode type) ;

    void setTagName(String tagId, long noteId) ;

    default void setIdByName(String name, long id) { setNoteFolderId(name, id); }

    long insertTag(Tag newTag) ;

    void saveTag(Tag tag) ;

    void updateTag(Tag tag) ;

    Tag getTagById(long id) ;

    boolean isTagInUse(Tag tag) ;

    /**
     * An overload of listTags(); getAllTags(boolean) forwards its flag here unchanged.
     */
    List listTags(boolean includeTrashed) ;

    List listTagsWithCounts() ;

    boolean deleteTag(Tag tag) ;

    void removeTag(long id) ;

    Map getTagCounts(String rootFolderPath) ;

    boolean hasPendingChanges() ;

    long findTagId(String tagId) ;

    long getLastTagId() ;

    long getTagCount() ;

    long countNotesInFolder(String name, YearQuarter folderName) ;

    List listNotesInFolder(YearQuarter folderName, boolean trashed) ;

    List listFolders() ;

    Reminder loadNote(long noteId) ;

    Note getNoteDetail(long id) ;

    long findNoteIdByPath(String path) ;

    long findNoteIdInFolder(String name, YearQuarter folderName) ;

    long getNoteIdByTitle(String name) ;

    /**
     * moveNotes casts every element of the returned raw List to Note. Any other element type would
     * throw ClassCastException there.
     */
    List loadNotesByIds(long[] noteIds, boolean trashed) ;

    long[] getTagIdsOfNote(long noteId) ;

    default long[] getNoteIds() { return getStarredNoteIds(); }

    int countReminderNotes() ;

    void setFontName(String value) ;

    boolean isSyncing() ;

    void setSyncEnabled(boolean value) ;

    default Map getTagCountsOfFolders(String folderName) { return getNoteProperties(folderName); }

    boolean containsNote(Reminder note) ;

    long insertNote(Reminder note) ;

    void saveNote(Note note) ;

    long insertNoteRow(Note note) ;

    long getNoteVersion() ;

    void updateDeletedNote(Note note) ;

    boolean isNoteChanged(Note note) ;

    /**
     * moveNotes calls this once per loaded note and does not read the result.
     */
    boolean updateNote(Note note) ;

    void removeNote(long id) ;

    boolean isNoteInTrash(long id) ;

    Reminder getNoteById(long eventId) ;

    NoteCursor getNoteStats() ;

    long getLastModifiedTime() ;

    void setAutoBackup(boolean state) ;

    void setAutoSync(boolean value) ;

    void setNotifications(boolean state) ;

    BackupStatus getNoteListener();

    void setNoteListener(BackupStatus value);

    boolean setStarred(long[] items, boolean checked) ;

    /**
     * Forwards to setTrashed with the same ids and flag, so both return the same result.
     */
    default boolean updateNotesState(long[] ids, boolean state) { return setTrashed(ids, state); }

    void setDarkMode(boolean value) ;

    void flushCache();

    void setPageSize(int pageSize);

    LockType getLockType();

    void setLockType(LockType lockType);

    void rebuildIndex();

    Set getNoteIdsForQuery(String value, SearchMode mode);

    /**
     * Forwards to getFolderNoteCount, so both give the same count for the same quarter.
     */
    default long countNotesInQuarter(YearQuarter quarter) { return getFolderNoteCount(quarter); }

    void setPreference(String key, long value);

    /**
     Inserts a folder table row.
     @param folder The folder to insert.
     @return The rowid of the last inserted folder.
     */
    long insertFolder(Folder folder);

    /**
     * The return type is boxed, so it can be null. Unboxing it directly would then throw
     * NullPointerException.
     */
    Boolean getAutoSyncSetting();

    String getStoragePath();

    void setBackupFolder(String storagePath);

    void setBackupPath(String storagePath);

    void endTransaction();

    /**
     * FolderType has three values: Notes, Starred and Trash. The count comes back as an int,
     * unlike the long counts elsewhere in this interface.
     */
    int countFolderType(FolderType type);

    boolean trashNotes(long[] ids);

    boolean deleteNotes(long[] noteIds);

    boolean restoreNotes(long[] ids);

    long getLastSyncTime();

    int getNoteCount();

    String getDeviceId();

    String getDeviceName();

    /**
     * Forwards its flag to listTags(boolean), so overriding only listTags changes both methods.
     */
    default List getAllTags(boolean includeHidden) { return listTags(includeHidden); }

    String getPassword();

    void setAccountEmail(String email);

    /**
     * Stored through setNoteCountMode, which takes the same SyncFrequency type. getSyncFrequency
     * reads it back through getNoteCountModeValue, so the pair round-trips only if the
     * implementation keeps that value.
     */
    default void setSyncFrequency(SyncFrequency item) { setNoteCountMode(item); }

    default SyncFrequency getSyncFrequency() { return getNoteCountModeValue(); }

    default void setPasswordEnabled(boolean isChecked) { setSortReversed(isChecked); }

    boolean isPasswordEnabled();

    void setSyncAccountName(String value);

    TagCursor getNoteSettings();

    void resetSettings();

    /**
     Returns the settings for the specified widget instance.
     @param id The ID of the widget instance.
     */
    Bundle getWidgetSettings(int id);

    /**
     Updates the settings for the specified widget instance.
     @param id The ID of the widget instance.
     @param settings The settings to update.
     */
    void setWidgetSettingsState(int id, Bundle settings);

    int[] getWidgetIds();

    // App lock (security table): appLockDelay, passwordHint, widgetLockNewNote, recoveryOneTimeCode.
    AppLockDelay getLockDelay();

    void setLockDelay(AppLockDelay delay);

    String getLastError();

    boolean isPasswordSet();

    void setSearchFilter(String searchFilter);

    // Drive sync (sync table, syncInfo): local/remote folders versions, live note count and remote
    // notes versions per period, folders with deleted ones, the AutoSyncFrequency setting.
    long getTagIdByName(String accountName);

    long getFolderIdByName(String accountName);

    void setNoteFolderId(String accountName, long version);

    long getFolderNoteCount(YearQuarter quarter);

    Map getNoteProperties(String accountName);

    void setFolderPosition(YearQuarter quarter, long version);

    List listFolders(boolean includeDeleted);

    SyncFrequency getNoteCountModeValue();

    void setNoteCountMode(SyncFrequency frequency);

    void close();

    // Implemented by NoteDataStore and called through this interface (backup, billing, sync).
    void clearAll();

    long[] getStarredNoteIds();

    boolean isLocked();

    boolean isSyncPending();

    void setNotesVersionByIds(long[] ids, long value);

    void setShowArchive(boolean showArchive);

    /**
     * Target of the updateNotesState default, which passes its arguments through unchanged.
     */
    boolean setTrashed(long[] noteIds, boolean trashed);

    /**
     Receives note change notifications.
     */
    interface NoteChangeListener
    {
        /**
         * A saved reminder that changed.
         */
        void onReminderUpdated(Reminder reminder) ;

        /**
         * Receives the single reminder that was added, alongside onReminderUpdated for a changed
         * one.
         */
        void onReminderAdded(Reminder reminder) ;

        /**
         * The reminders that were removed.
         */
        void onRemindersRemoved(List<Reminder> reminders) ;
    }
}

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

    String getSearchQuery() ;

    void setSearchQuery(String query) ;

    void clearSearch() ;

    boolean isSearchActive() ;

    /**
     * Map, Set and List results in this interface are raw types. The signatures fix no element
     * type, so callers cast the elements themselves.
     */
    Map getAllSettings() ;

    void setTheme(String value) ;

    String getThemeName() ;

    String getLocale() ;

    long getLastNoteId() ;

    void setLastNoteId(long value) ;

    boolean isPasswordRequired() ;

    void setPasswordRequired(boolean state) ;

    boolean isReadOnly() ;

    void setHidden(boolean state) ;

    boolean isAutoSyncing() ;

    boolean isSortReversed() ;

    void setSortReversed(boolean state) ;

    void setHideEmpty(boolean state);

    /**
     Adds a change listener.
     */
    void addChangeListener(NoteChangeListener listener) ;

    String getCurrentFolderName() ;

    void setCurrentFolderId(String name, long id) ;

    void setNoteListType(BackupMode type) ;

    BackupMode getSortOrder() ;

    boolean isConfirmDelete() ;

    void setConfirmDelete(boolean value) ;

    long getNoteSortIndex(String tagId) ;

    void setNoteSortIndex(String tagId, long noteId) ;

    void clearNoteSortIndexes() ;

    long getDefaultFolderId(String name) ;

    void setDefaultFolderId(String name, long folderId) ;

    long getLastFolderId() ;

    boolean isFolderLocked(long id) ;

    String getDefaultTag() ;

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

    Folder getFolderById(long id) ;

    Set getFolderNames(boolean trashed) ;

    long findFolderId(String name) ;

    long getFolderCount(YearQuarter quarter) ;

    void setFolderCount(YearQuarter quarter, long count) ;

    List listFolders() ;

    void clearFolder(YearQuarter quarter) ;

    void setNoteFolder(String rootId, YearQuarter folderName, long noteId) ;

    void moveNoteToFolder(String rootId, YearQuarter folderName, long noteId) ;

    /**
     * Moves the notes to the other folder.
     *
     * @param noteIds       The IDs of the notes to move.
     * @param newFolderId   The folder ID of the target folder.
     */
    void moveNotes(long[] noteIds, long newFolderId) ;

    /**
     * NoteCountMode selects whether the number of notes is calculated for the returned cursor.
     */
    FolderCursor getNoteCountsByMode(NoteCountMode type) ;

    void setTagName(String tagId, long noteId) ;

    void setIdByName(String name, long id) ;

    long insertTag(Tag newTag) ;

    void saveTag(Tag tag) ;

    void updateTag(Tag tag) ;

    Tag getTagById(long id) ;

    boolean isTagInUse(Tag tag) ;

    List listTags(boolean includeTrashed) ;

    List listTagsWithCounts() ;

    boolean deleteTag(Tag tag) ;

    void removeTag(long id) ;

    Map getTagCounts(String rootFolderPath) ;

    boolean hasPendingChanges() ;

    long findTagId(String tagId) ;

    long getLastTagId() ;

    long getTagCount() ;

    /**
     * Folders given as YearQuarter are quarter groups. DeletedNoteTable stores the same key as
     * text in _filePartOfYear.
     */
    long countNotesInFolder(String name, YearQuarter folderName) ;

    List listNotesInFolder(YearQuarter folderName, boolean trashed) ;

    List listDeletedNotes() ;

    Reminder loadNote(long noteId) ;

    Note getNoteDetail(long id) ;

    long findNoteIdByPath(String path) ;

    long findNoteIdInFolder(String name, YearQuarter folderName) ;

    long getNoteIdByTitle(String name) ;

    List loadNotesByIds(long[] noteIds, boolean trashed) ;

    long[] getTagIdsOfNote(long noteId) ;

    long[] getNoteIds() ;

    int getFontSize() ;

    void setFontName(String value) ;

    boolean isSyncing() ;

    void setSyncEnabled(boolean value) ;

    Map getTagCountsOfFolders(String folderName) ;

    boolean containsNote(Reminder note) ;

    long insertNote(Reminder note) ;

    void saveNote(Note note) ;

    long insertNoteRow(Note note) ;

    long getNoteVersion() ;

    void updateNote(Note note) ;

    boolean isNoteChanged(Note note) ;

    boolean isNoteModified(Note note) ;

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

    boolean updateNotesState(long[] ids, boolean state) ;

    void setDarkMode(boolean value) ;

    void flushCache();

    void setPageSize(int pageSize);

    LockType getSortType();

    void setSortType(LockType sortType);

    void rebuildIndex();

    Set getNoteIdsForQuery(String value, SearchMode mode);

    long countNotesInQuarter(YearQuarter quarter) ;

    void setPreference(String key, long value);

    /**
     Inserts a folder table row.
     @param folder The folder to insert.
     @return The rowid of the last inserted folder.
     */
    long insertFolder(Folder folder);

    /**
     * Boxed Boolean. A caller that unboxes the result directly throws if an implementation returns
     * null.
     */
    Boolean getAutoSyncSetting();

    String getStoragePath();

    void setBackupFolder(String storagePath);

    void setBackupPath(String storagePath);

    void endTransaction();

    int countFolderType(FolderType type);

    boolean trashNotes(long[] ids);

    boolean deleteNotes(long[] noteIds);

    boolean restoreNotes(long[] ids);

    long getLastSyncTime();

    int getNoteCount();

    String getDeviceId();

    String getDeviceName();

    List getAllTags(boolean includeHidden);

    String getPassword();

    void setPassword(String value);

    void setAccountEmail(String email);

    void setSyncFrequency(SyncFrequency item);

    SyncFrequency getSyncFrequency();

    void setPasswordEnabled(boolean isChecked);

    boolean isPasswordEnabled();

    void setLockPassword(String value);

    TagCursor getNoteSettings();

    AppLockDelay getLockDelay();

    void setLockDelay(AppLockDelay delay);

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

    /**
     * These are the same int widget instance IDs that getWidgetSettings and setWidgetSettingsState
     * accept.
     */
    int[] getWidgetIds();

    void close();

    /**
     Receives note change notifications.
     */
    interface NoteChangeListener
    {
        /**
         * Notes reach the listener as Reminder, the type that loadNote and getNoteById return, not
         * as Note.
         */
        void onNoteAdded(Reminder reminder) ;

        void onNoteRemoved(Reminder reminder) ;

        /**
         * Raw List, as with the other list results of this interface.
         */
        void onListChanged(List reminders) ;
    }
}

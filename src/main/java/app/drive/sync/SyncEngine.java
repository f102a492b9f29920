/*
 * Runs a two-way sync between the local NotesRepository and list files on Google Drive: one folder
 * list, one tag list and one note file set per YearQuarter. start() builds the Drive client and a
 * DriveSyncManager, then performSync fetches the changed remote files with a name and time query
 * and checks the app metadata file. Next it merges folders, then tags, then note sets. For each
 * list, every downloaded remote copy is merged by id and reconciled with the local items through a
 * ChangeHandler that writes to the store. When anything changed, the merged list is uploaded under
 * a new version id and the superseded remote copies are deleted. A RetrySignal or a metadata
 * mismatch restarts the whole pass, up to 10 times, and a volatile flag lets cancel() stop the run
 * between steps.
 */
package app.drive.sync;

import app.about.IdMapBuilder;
import app.about.YearQuarter;
import app.notes.Folder;
import app.notes.Note;
import app.notes.SyncItem;
import app.notes.Tag;
import app.sync.SyncScheduler;
import app.util.DateTimeUtils;
import app.util.IdGenerator;
import app.util.Logger2;
import app.util.MathUtils;
import app.auth.AuthRequest;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import notes.db.NotesRepository;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;

/**
 * An instance holds the state of one sync run: the flags, retryCount and failureCounts are set
 * while start() runs and no method here clears them, except resetProgress for the two step
 * counters.
 */
public class SyncEngine {
    /**
     * Used only as the per-request HTTP retry count in createClient; retrySync applies its own
     * limit of 10 passes.
     */
    private static final int MAX_TRIES = 10;
    private final Context context;
    private final NotesRepository store;
    /**
     * Maps a Drive file id to the number of server errors fetchRemoteFile recorded for it; it is
     * never cleared between retry passes, which is what lets a count grow from one pass to the
     * next.
     */
    private final Map failureCounts;
    private final DriveAccount account;
    /**
     * Written by cancel() and read throughout the sync; volatile so that a write from another
     * thread is seen by the running pass.
     */
    private volatile boolean cancelled = false;
    /**
     * Set only when performSync returns without throwing; isSucceeded exposes it.
     */
    private boolean succeeded = false;
    /**
     * Set when reconcile or the remote-only note branch wrote anything locally; hasChanges exposes
     * it.
     */
    private boolean changed = false;
    /**
     * Set when retrySync runs out of passes; start() then skips storing the last modified time.
     */
    private boolean gaveUp = false;
    /**
     * YearQuarter keys from store.getFolderNames(true), reloaded on each pass; keys seen only on
     * Drive are handled separately in syncNoteFiles.
     */
    private Set keys;
    /**
     * Per-key cache read by getRemoteVersion, reloaded from store.getTagCounts on each pass.
     */
    private Map localVersions;
    /**
     * Per-key cache read by getLocalVersion, reloaded from store.getNoteProperties on each pass.
     */
    private Map remoteVersions;
    /**
     * Built in start(); performSync calls its sync(query) before any of its getters are read.
     */
    private DriveSyncManager changeTracker;
    private SyncListener listener;
    private Drive client;
    /**
     * doneSteps counts finished units and totalSteps is set by calculateProgressSteps;
     * resetProgress zeroes both before each retry.
     */
    private int doneSteps;
    private int totalSteps;
    /**
     * Number of extra passes retrySync has started; once it reaches 10 no further pass is started.
     */
    private int retryCount = 0;

    /**
     * Only the account and the failure map are created here; the Drive client and change tracker
     * are built in start(), so the private sync methods must not run before it.
     */
    public SyncEngine(Context context, NotesRepository store) {
        this.context = context;
        this.store = store;
        this.account = new DriveAccount(context);
        this.failureCounts = new HashMap();
    }

    /**
     * Prefers the value cached in remoteVersions and falls back to store.findNoteIdInFolder for
     * keys the cache lacks; buildSearchQuery, syncNoteFiles and calculateProgressSteps compare the
     * result with getRemoteVersion for the same key.
     */
    private long getLocalVersion(YearQuarter key) {
        Long cached = (Long) this.remoteVersions.get(key);
        if (cached != null) {
            return cached.longValue();
        }
        return this.store.findNoteIdInFolder(getAccountName(), key);
    }

    private String buildSearchQuery() {
        // The cutoff for the modifiedTime clause is the value store.findTagId returns for the
        // account.
        long lastSyncTime = this.store.findTagId(this.account.getAccountName());
        // Shifting the cutoff 5000 earlier widens the modifiedTime window; values of 5000 or less
        // are used unchanged, so a nonnegative value never turns negative.
        if (lastSyncTime > 5000) {
            lastSyncTime -= 5000;
        }
        // The base clause always names the app metadata file and the probe file that probeWrite
        // writes, whatever the cutoff.
        StringBuilder query = new StringBuilder(String.format("modifiedTime > '%s' or name = '%s' or name='%s'", new Object[]{DateTimeUtils.formatIsoTimestamp(lastSyncTime), AppMetadataFile.getFileName(), "test.txt"}));
        // Name clauses are added only when findTagId is positive; with zero, only the base clause
        // is sent.
        if (this.store.findTagId(this.account.getAccountName()) > 0) {
            int remoteChanges = 0;
            // The folder list and the tag list are each requested by name when the two values the
            // store holds for them differ; each adds one to remoteChanges.
            if (this.store.getTagIdByName(this.account.getAccountName()) != this.store.getFolderIdByName(this.account.getAccountName())) {
                query.append(String.format(" or name = '%s'", new Object[]{FolderListFile.getFileName2()}));
                remoteChanges = 0 + 1;
            }
            if (this.store.findNoteIdByPath(this.account.getAccountName()) != this.store.findFolderId(this.account.getAccountName())) {
                query.append(String.format(" or name = '%s'", new Object[]{TagListFile.getFileName2()}));
                remoteChanges++;
            }
            Iterator it = this.keys.iterator();
            while (it.hasNext()) {
                YearQuarter key = (YearQuarter) it.next();
                if (getLocalVersion(key) != getRemoteVersion(key)) {
                    query.append(String.format(" or name = '%s'", new Object[]{NoteFile.getFileName(key)}));
                    remoteChanges++;
                    // Once more than 100 names are collected, an empty string is returned instead
                    // of the query; for example, the folder list, the tag list and 99 changed note
                    // sets make 101.
                    if (remoteChanges > 100) {
                        return "";
                    }
                }
            }
        }
        String result = query.toString();
        Logger2.logWithSender(this, "buildSearchQuery: " + result);
        return result;
    }

    /**
     * Counts are keyed by the Drive file id, so a file keeps its count across retry passes; an id
     * never seen reads as 0.
     */
    private int getFailureCount(SyncedListFile remoteFile) {
        Integer count = (Integer) this.failureCounts.get(remoteFile.getDriveFile().getId());
        return count == null ? 0 : count.intValue();
    }

    /**
     * Writes a new app metadata file with the given version and sync version 2; checkRemoteState
     * calls it only when no metadata file was found.
     */
    private void checkRemoteFile(long nextVersion) throws IOException {
        AppMetadataFile metaFile = new AppMetadataFile(this.context, this.client);
        metaFile.setVersion(nextVersion);
        metaFile.setSyncVersion(2);
        metaFile.save();
    }

    /**
     * Saves the given folders as a new FolderListFile stamped with nextVersion; callers delete the
     * superseded remote copies afterwards.
     */
    private void uploadNotes(Collection folders, long nextVersion) throws IOException {
        FolderListFile folderFile = new FolderListFile(this.context, this.client);
        folderFile.updateFolders(folders);
        folderFile.setVersion(nextVersion);
        folderFile.save();
    }

    /**
     * Saves the notes of one YearQuarter as a new NoteFile stamped with nextVersion.
     */
    private void uploadNotesInFolder(YearQuarter key, Collection notes, long nextVersion) throws IOException {
        NoteFile noteFile = new NoteFile(this.context, this.client, key);
        noteFile.updateNotes(notes);
        noteFile.setVersion(nextVersion);
        noteFile.save();
    }

    /**
     * Saves the given tags as a new TagListFile stamped with nextVersion.
     */
    private void uploadMedia(Collection tags, long nextVersion) throws IOException {
        TagListFile tagFile = new TagListFile(this.context, this.client);
        tagFile.updateTags(tags);
        tagFile.setVersion(nextVersion);
        tagFile.save();
    }

    /**
     * Asks for a download when the file's version differs from localVersion. When the versions
     * match and neither count is -1, it still asks when the file holds more items than localCount
     * plus localAdjust, or more deleted items than localAdjust. For example, count 8 against 5
     * plus 2 gives true, while count 7 gives false unless getDeletedCount exceeds 2.
     */
    private boolean needsSync(SyncedListFile remoteFile, long remoteVersion, long localVersion, long localCount, long localAdjust) {
        boolean result = remoteFile.getVersion() != localVersion;
        if (!result && localCount != -1 && localAdjust != -1) {
            return remoteFile.getCount() > localCount + localAdjust || remoteFile.getDeletedCount() > localAdjust;
        } else {
            return result;
        }
    }

    /**
     * Folds every item of source into target by id: an absent id is copied in, and a present one
     * is replaced by merger's result, stored under the merged item's id. target is changed in
     * place and source is only read; the merge methods use it to combine several remote copies of
     * the same list.
     */
    public static void mergeInto(Map target, Map source, Merger merger) {
        Iterator it = source.values().iterator();
        while (it.hasNext()) {
            SyncItem item = (SyncItem) it.next();
            SyncItem existing = (SyncItem) target.get(item.getId());
            if (existing == null) {
                target.put(item.getId(), item);
            } else {
                SyncItem merged = merger.merge(existing, item);
                target.put(merged.getId(), merged);
            }
        }
    }

    // Returns false when the local sync state had to be reset, so the sync is retried
    private boolean checkRemoteState() throws IOException {
        // With no metadata file on Drive, a fresh version id is written there and stored locally,
        // and the preference is set to 0; a download then follows only when findTagId is 0.
        boolean shouldDownload = false;
        AppMetadataFile metaFile = this.changeTracker.getAppMetadata();
        if (metaFile == null) {
            if (this.store.findTagId(getAccountName()) == 0) {
                shouldDownload = true;
            }
            long version = IdGenerator.generateId();
            checkRemoteFile(version);
            this.store.setPreference(getAccountName(), 0);
            this.store.setDefaultFolderId(getAccountName(), version);
        } else {
            shouldDownload = true;
            // A sync version above 2 is refused with ServerBusyException, which start() reports to
            // the listener.
            if (metaFile.getSyncVersion() > 2) {
                throw new ServerBusyException();
            } else if (metaFile.getVersion() != this.store.getNoteIdByTitle(getAccountName())) {
                shouldDownload = this.store.findTagId(getAccountName()) == 0;
                this.store.setPreference(getAccountName(), 0);
                this.store.setDefaultFolderId(getAccountName(), metaFile.getVersion());
            }
            // A metadata file with an older sync version is raised to 2 in place.
            if (metaFile.getSyncVersion() < 2) {
                commitRemote(metaFile);
            }
        }
        return shouldDownload;
    }

    /**
     * Every call counts a step, but the listener hears about it only when shouldNotify is true;
     * finishBatch paths that merely reuse an existing remote version count their step silently.
     */
    private void advanceProgress(boolean shouldNotify) {
        this.doneSteps++;
        if (shouldNotify) {
            updateProgress(this.doneSteps, this.totalSteps);
        }
    }

    /**
     * Restarts the whole pass recursively with progress zeroed; retryCount is never reset, so at
     * most 10 extra passes run per engine. After that the run ends without an exception: gaveUp is
     * set and start() still treats the run as a success, but skips storing the last modified time.
     */
    private void retrySync() throws IOException {
        if (this.retryCount < 10) {
            this.retryCount++;
            resetProgress();
            performSync();
            return;
        }
        this.gaveUp = true;
        Logger2.logError("Too much sync tries!");
    }

    private void syncNotes() throws IOException {
        // lastTagId and lastFolderId are the same two stored values that buildSearchQuery and
        // calculateProgressSteps compare for the folder list.
        long lastTagId = this.store.getTagIdByName(this.account.getAccountName());
        long lastFolderId = this.store.getFolderIdByName(this.account.getAccountName());
        final List remoteFolders = this.changeTracker.getFolders();
        final Map folders2 = mergeFolderItemsFor(remoteFolders, lastTagId, lastFolderId);
        // No remote copy was downloaded. The method stops when remote files exist or findTagId is
        // nonzero, provided the two stored ids agree. Otherwise the full local folder list is
        // uploaded under lastTagId and the old remote copies are deleted, which also covers a
        // first sync with nothing on Drive.
        if (folders2 == null) {
            if ((remoteFolders.size() != 0 || this.store.findTagId(this.account.getAccountName()) != 0) && lastTagId == lastFolderId) {
                return;
            }
            uploadNotes(this.store.listFolders(true), lastTagId);
            this.store.setNoteSortIndex(this.account.getAccountName(), lastTagId);
            removeItems(remoteFolders);
            advanceProgress(true);
            return;
        }
        // Captured so that finishBatch can tell whether getTagIdByName changed while merging;
        // setNoteFolderId runs only when it did not.
        final long j2 = lastTagId;
        reconcile(IdMapBuilder.toMapById(this.store.listFolders(true)), folders2, new ChangeHandler() {
            @Override
            public SyncItem merge(SyncItem local, SyncItem remote) {
                return Folder.merge((Folder) local, (Folder) remote);
            }

            @Override
            public void storeMerged(SyncItem item) {
                SyncEngine.this.store.containsFolder((Folder) item);
            }

            @Override
            public void storeDeleted(SyncItem item) {
                SyncEngine.this.store.saveFolder((Folder) item);
            }

            @Override
            public void removeLocal(SyncItem item) {
                SyncEngine.this.store.deleteFolder((Folder) item);
            }

            @Override
            public void addLocal(SyncItem item) {
                SyncEngine.this.store.insertFolder((Folder) item);
            }

            @Override
            public void finishBatch(boolean anyLocalChanges, boolean anyChanges) throws IOException {
                long nextId;
                // One remote copy and no change means nothing is uploaded and that copy's version
                // is recorded. folders2 is non-null only if at least one file was downloaded, so
                // get(0) exists.
                if (remoteFolders.size() <= 1 && !anyChanges) {
                    nextId = ((FolderListFile) remoteFolders.get(0)).getVersion();
                    if (j2 == SyncEngine.this.store.getTagIdByName(SyncEngine.this.account.getAccountName())) {
                        SyncEngine.this.store.setNoteFolderId(SyncEngine.this.account.getAccountName(), nextId);
                        if (anyLocalChanges) {
                            SyncEngine.this.store.removeNote(nextId);
                        }
                    }
                    SyncEngine.this.store.setNoteSortIndex(SyncEngine.this.account.getAccountName(), nextId);
                    SyncEngine.this.advanceProgress(false);
                    return;
                }
                // Otherwise the merged map, which reconcile left holding the final state, is saved
                // as a new file before the old copies are deleted, so Drive keeps a folder list
                // even if a delete fails.
                nextId = IdGenerator.generateId();
                SyncEngine.this.uploadNotes(folders2.values(), nextId);
                if (j2 == SyncEngine.this.store.getTagIdByName(SyncEngine.this.account.getAccountName())) {
                    SyncEngine.this.store.setNoteFolderId(SyncEngine.this.account.getAccountName(), nextId);
                    if (anyLocalChanges) {
                        SyncEngine.this.store.removeNote(nextId);
                    }
                }
                SyncEngine.this.store.setNoteSortIndex(SyncEngine.this.account.getAccountName(), nextId);
                SyncEngine.this.removeItems(remoteFolders);
                SyncEngine.this.advanceProgress(true);
            }

            @Override
            public void removeBoth(SyncItem item) {
                SyncEngine.this.store.updateFolder((Folder) item);
            }
        });
    }

    // Applies merged changes locally and collects the merged state in the remote map
    private void reconcile(Map local, Map remote, ChangeHandler handler) throws IOException {
        // Items that exist only locally are copied into remote so they get uploaded; anyChange
        // records that the remote side needs rewriting.
        boolean updatedLocal = false;
        boolean anyChange = false;
        Iterator it = local.values().iterator();
        while (it.hasNext()) {
            SyncItem localItem = (SyncItem) it.next();
            SyncItem remoteItem = (SyncItem) remote.get(localItem.getId());
            if (remoteItem == null) {
                remote.put(localItem.getId(), localItem);
            } else {
                // The store is touched only when the merge differs from the local item, and the
                // handler is chosen from the deleted flags. For example, a live local item merged
                // into a deleted one goes to removeLocal, and a locally deleted item that the
                // remote revives goes to addLocal.
                SyncItem merged = handler.merge(localItem, remoteItem);
                if (!localItem.isSameContent(merged)) {
                    checkCancelled();
                    if (merged.isDeleted()) {
                        if (localItem.isDeleted()) {
                            handler.removeBoth(merged);
                        } else {
                            handler.removeLocal(merged);
                        }
                    } else if (localItem.isDeleted()) {
                        handler.addLocal(merged);
                    } else {
                        handler.storeMerged(merged);
                    }
                    updatedLocal = true;
                }
                // When the merge equals the remote item, the remote map is left as is and
                // anyChange is not set for this item.
                if (remoteItem.isSameContent(merged)) {
                    continue;
                }
                remote.put(merged.getId(), merged);
            }
            anyChange = true;
        }
        // Ids that exist only remotely are written locally, deleted ones through storeDeleted and
        // live ones through addLocal; ids copied into remote by the first loop all have local
        // entries and are skipped.
        Iterator it2 = remote.values().iterator();
        while (it2.hasNext()) {
            SyncItem remoteItem2 = (SyncItem) it2.next();
            if (((SyncItem) local.get(remoteItem2.getId())) == null) {
                checkCancelled();
                if (remoteItem2.isDeleted()) {
                    handler.storeDeleted(remoteItem2);
                } else {
                    handler.addLocal(remoteItem2);
                }
                updatedLocal = true;
            }
        }
        // changed stays true once set and is exposed through hasChanges.
        if (updatedLocal) {
            this.changed = true;
        }
        // finishBatch runs even when nothing changed, so each handler can still record the remote
        // version and count its progress step.
        handler.finishBatch(updatedLocal, anyChange);
    }

    /**
     * localFolders and localTags are read after syncNotes and syncMedia have run, so getNoteMap
     * resolves notes against the updated folders and tags.
     */
    private void syncNoteFiles() throws IOException {
        Map localFolders = IdMapBuilder.toMapById(this.store.listFolders());
        Map localTags = IdMapBuilder.toMapById(this.store.listTags());
        Iterator it = this.keys.iterator();
        while (it.hasNext()) {
            YearQuarter key = (YearQuarter) it.next();
            // localCount comes from getRemoteVersion and remoteVersion from getLocalVersion; both
            // are passed on and compared as they stand.
            long localCount = getRemoteVersion(key);
            long remoteVersion = getLocalVersion(key);
            final List notesFiles = this.changeTracker.getNotesFor(key);
            final YearQuarter yearQuarter = key;
            final long j = localCount;
            final Map noteFiles2 = mergeFolderItems(notesFiles, localCount, remoteVersion, localFolders, localTags);
            // The same no-download rule as for folders: skip when remote files exist or findTagId
            // is nonzero and the two values agree, otherwise upload the local notes of this key
            // and delete the remote copies.
            if (noteFiles2 == null) {
                if ((notesFiles.size() != 0 || this.store.findTagId(this.account.getAccountName()) != 0) && localCount == remoteVersion) {
                    continue;
                }
                uploadNotesInFolder(key, this.store.listNotesInFolder(key, true), localCount);
                this.store.moveNoteToFolder(this.account.getAccountName(), key, localCount);
                removeItems(notesFiles);
                advanceProgress(true);
            } else {
                reconcile(IdMapBuilder.toMapById(this.store.listNotesInFolder(key, true)), noteFiles2, new ChangeHandler() {
                    @Override
                    public SyncItem merge(SyncItem local, SyncItem remote) {
                        return Note.merge((Note) local, (Note) remote);
                    }

                    @Override
                    public void storeMerged(SyncItem item) {
                        SyncEngine.this.store.updateNote((Note) item);
                    }

                    @Override
                    public void storeDeleted(SyncItem item) {
                        SyncEngine.this.store.saveNote((Note) item);
                    }

                    @Override
                    public void removeLocal(SyncItem item) {
                        SyncEngine.this.store.isNoteChanged((Note) item);
                    }

                    @Override
                    public void addLocal(SyncItem item) {
                        SyncEngine.this.store.insertNoteRow((Note) item);
                    }

                    @Override
                    public void finishBatch(boolean anyLocalChanges, boolean anyChanges) throws IOException {
                        // More than one remote copy, or any change, leads to a fresh upload under
                        // a new id followed by deletion of the old copies; setNoteFolder runs only
                        // when countNotesInFolder still equals the value read before merging.
                        if (notesFiles.size() > 1 || anyChanges) {
                            long folderId = IdGenerator.generateId();
                            SyncEngine.this.uploadNotesInFolder(yearQuarter, noteFiles2.values(), folderId);
                            if (j == SyncEngine.this.store.countNotesInFolder(SyncEngine.this.account.getAccountName(), yearQuarter)) {
                                SyncEngine.this.store.setNoteFolder(SyncEngine.this.account.getAccountName(), yearQuarter, folderId);
                                if (anyLocalChanges) {
                                    SyncEngine.this.store.setFolderPosition(yearQuarter, folderId);
                                }
                            }
                            SyncEngine.this.store.moveNoteToFolder(SyncEngine.this.account.getAccountName(), yearQuarter, folderId);
                            SyncEngine.this.removeItems(notesFiles);
                            SyncEngine.this.advanceProgress(true);
                            return;
                        }
                        // A single unchanged copy is kept: its version is recorded and nothing is
                        // uploaded or deleted.
                        long folderId2 = ((NoteFile) notesFiles.get(0)).getVersion();
                        if (j == SyncEngine.this.store.countNotesInFolder(SyncEngine.this.account.getAccountName(), yearQuarter)) {
                            SyncEngine.this.store.setNoteFolder(SyncEngine.this.account.getAccountName(), yearQuarter, folderId2);
                            if (anyLocalChanges) {
                                SyncEngine.this.store.setFolderPosition(yearQuarter, folderId2);
                            }
                        }
                        SyncEngine.this.store.moveNoteToFolder(SyncEngine.this.account.getAccountName(), yearQuarter, folderId2);
                        SyncEngine.this.advanceProgress(false);
                    }

                    @Override
                    public void removeBoth(SyncItem item) {
                        SyncEngine.this.store.updateDeletedNote((Note) item);
                    }
                });
            }
        }
        // Keys present on Drive but not locally have no local items to reconcile, so every
        // downloaded note is written directly and changed is set.
        Iterator it2 = this.changeTracker.getNoteKeys().iterator();
        while (it2.hasNext()) {
            YearQuarter key2 = (YearQuarter) it2.next();
            if (!this.keys.contains(key2)) {
                long localCount2 = this.store.countNotesInFolder(this.account.getAccountName(), key2);
                long remoteVersion2 = this.store.findNoteIdInFolder(this.account.getAccountName(), key2);
                List notesFiles2 = this.changeTracker.getNotesFor(key2);
                Map noteFiles22 = mergeFolderItems(notesFiles2, localCount2, remoteVersion2, localFolders, localTags);
                if (noteFiles22 != null) {
                    Iterator it3 = noteFiles22.values().iterator();
                    while (it3.hasNext()) {
                        Note note = (Note) it3.next();
                        checkCancelled();
                        if (note.isDeleted()) {
                            this.store.saveNote(note);
                        } else {
                            this.store.insertNoteRow(note);
                        }
                        this.changed = true;
                    }
                    // Several copies are combined into one new file and the old ones are deleted;
                    // with a single copy, its version is recorded below instead.
                    if (notesFiles2.size() > 1) {
                        long folderId = IdGenerator.generateId();
                        uploadNotesInFolder(key2, noteFiles22.values(), folderId);
                        if (localCount2 == this.store.countNotesInFolder(this.account.getAccountName(), key2)) {
                            this.store.setNoteFolder(this.account.getAccountName(), key2, folderId);
                            this.store.setFolderPosition(key2, folderId);
                        }
                        this.store.moveNoteToFolder(this.account.getAccountName(), key2, folderId);
                        removeItems(notesFiles2);
                        advanceProgress(true);
                    }
                }
                // This runs whether or not the single copy was downloaded, so its version is
                // recorded either way.
                if (notesFiles2.size() == 1) {
                    long folderId2 = ((NoteFile) notesFiles2.get(0)).getVersion();
                    if (localCount2 == this.store.countNotesInFolder(this.account.getAccountName(), key2)) {
                        this.store.setNoteFolder(this.account.getAccountName(), key2, folderId2);
                    }
                    this.store.moveNoteToFolder(this.account.getAccountName(), key2, folderId2);
                }
            }
        }
    }

    private void syncMedia() throws IOException {
        // The same flow as syncNotes, applied to tags, with findNoteIdByPath and findFolderId as
        // the two stored values.
        long lastFolderId = this.store.findNoteIdByPath(this.account.getAccountName());
        long lastTagId = this.store.findFolderId(this.account.getAccountName());
        final List mediaFiles = this.changeTracker.getTags();
        final Map current = mergeMediaItemsFor(mediaFiles, lastFolderId, lastTagId);
        if (current == null) {
            if ((mediaFiles.size() != 0 || this.store.findTagId(this.account.getAccountName()) != 0) && lastFolderId == lastTagId) {
                return;
            }
            List tags = this.store.listTags(true);
            // With no local tags nothing is uploaded, but the id is still recorded and the remote
            // copies are still deleted.
            if (tags.size() > 0) {
                uploadMedia(tags, lastFolderId);
            }
            this.store.setTagName(this.account.getAccountName(), lastFolderId);
            removeItems(mediaFiles);
            advanceProgress(true);
            return;
        }
        final long j2 = lastFolderId;
        reconcile(IdMapBuilder.toMapById(this.store.listTags(true)), current, new ChangeHandler() {
            @Override
            public SyncItem merge(SyncItem local, SyncItem remote) {
                return Tag.merge((Tag) local, (Tag) remote);
            }

            @Override
            public void storeMerged(SyncItem item) {
                SyncEngine.this.store.isTagInUse((Tag) item);
            }

            @Override
            public void storeDeleted(SyncItem item) {
                SyncEngine.this.store.updateTag((Tag) item);
            }

            @Override
            public void removeLocal(SyncItem item) {
                SyncEngine.this.store.deleteTag((Tag) item);
            }

            @Override
            public void addLocal(SyncItem item) {
                SyncEngine.this.store.insertTag((Tag) item);
            }

            @Override
            public void finishBatch(boolean anyLocalChanges, boolean anyChanges) throws IOException {
                long folderId;
                // Mirrors the folder case: one unchanged copy keeps its version; otherwise the
                // merged tags are uploaded under a new id before the old copies are removed.
                if (mediaFiles.size() <= 1 && !anyChanges) {
                    folderId = ((TagListFile) mediaFiles.get(0)).getVersion();
                    if (j2 == SyncEngine.this.store.findNoteIdByPath(SyncEngine.this.account.getAccountName())) {
                        SyncEngine.this.store.setCurrentFolderId(SyncEngine.this.account.getAccountName(), folderId);
                        if (anyLocalChanges) {
                            SyncEngine.this.store.setLastNoteId(folderId);
                        }
                    }
                    SyncEngine.this.store.setTagName(SyncEngine.this.account.getAccountName(), folderId);
                    SyncEngine.this.advanceProgress(false);
                    return;
                }
                folderId = IdGenerator.generateId();
                SyncEngine.this.uploadMedia(current.values(), folderId);
                if (j2 == SyncEngine.this.store.findNoteIdByPath(SyncEngine.this.account.getAccountName())) {
                    SyncEngine.this.store.setCurrentFolderId(SyncEngine.this.account.getAccountName(), folderId);
                    if (anyLocalChanges) {
                        SyncEngine.this.store.setLastNoteId(folderId);
                    }
                }
                SyncEngine.this.store.setTagName(SyncEngine.this.account.getAccountName(), folderId);
                SyncEngine.this.removeItems(mediaFiles);
                SyncEngine.this.advanceProgress(true);
            }

            @Override
            public void removeBoth(SyncItem item) {
                SyncEngine.this.store.saveTag((Tag) item);
            }
        });
    }

    // Writes, reads back and deletes a test file to check that Drive is usable
    private boolean probeWrite() {
        // Three rounds, each writing a 5000-character file of repeated "test ", downloading it and
        // deleting it; the first IOException returns false, and fetchRemoteFile then rethrows its
        // original error.
        for (int i = 0; i < 3; i++) {
            try {
                StringBuilder buffer = new StringBuilder();
                for (int j = 0; j < 1000; j++) {
                    buffer.append("test ");
                }
                File file = GoogleDriveUtils.createFileWithRetryAndMime(this.context, this.client, "text/plain", "test.txt", "", buffer.toString(), 1);
                GoogleDriveUtils.downloadFileWithRetry(this.context, this.client, file, 1);
                GoogleDriveUtils.deleteFileWithRetry(this.context, this.client, file, 1);
            } catch (IOException e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Raises an existing metadata file to sync version 2 and saves it; its other fields are
     * written back as they were downloaded.
     */
    private void commitRemote(AppMetadataFile metaFile) throws IOException {
        metaFile.setSyncVersion(2);
        metaFile.save();
    }

    /**
     * Logs every value, but drops it after cancel or when no listener is set.
     */
    private void notifyProgress(int value) {
        Logger2.logDebug("updateProgress: " + value);
        if (!this.cancelled && this.listener != null) {
            this.listener.onProgress(value);
        }
    }

    private void updateProgress(int step, int total) {
        // The bounds 10 and 100 match the value sent after checkRemoteState and the final value
        // sent by start().
        notifyProgress(MathUtils.interpolateRounded(10, 100, step, total));
    }

    /**
     * Adds one to the count stored under the file's Drive id, starting from 0 for an id not yet
     * seen.
     */
    private void incrementFailure(SyncedListFile remoteFile) {
        this.failureCounts.put(remoteFile.getDriveFile().getId(), Integer.valueOf(getFailureCount(remoteFile) + 1));
    }

    /**
     * Mirrors the merge methods: one step for each file that would be downloaded (every file when
     * there are several), plus one for the finishing step. That extra step is added when anything
     * was downloaded, when no file exists and findTagId is 0, or when the two versions differ. For
     * example, two remote files give 2 + 1 = 3, and one unchanged file with equal versions and
     * nonzero findTagId gives 0.
     */
    private int countChanges(List files, long remoteVersion, long localVersion, long localCount, long localAdjust) {
        int count = 0;
        Iterator it = files.iterator();
        while (it.hasNext()) {
            SyncedListFile file = (SyncedListFile) it.next();
            if (files.size() > 1 || needsSync(file, remoteVersion, localVersion, localCount, localAdjust)) {
                count++;
            }
        }
        if (count != 0 || files.size() == 0 && this.store.findTagId(getAccountName()) == 0 || remoteVersion != localVersion) {
            return count + 1;
        }
        return count;
    }

    /**
     * Totals the steps of every phase that performSync and start() run, including one per pending
     * delete for purgeOrphans; a note set known only on Drive counts each of its files, plus one
     * when there are several.
     */
    private void calculateProgressSteps() {
        String accountName = getAccountName();
        this.totalSteps = countChanges(this.changeTracker.getFolders(), this.store.getTagIdByName(accountName), this.store.getFolderIdByName(accountName), this.store.getLastTagId(), this.store.getLastFolderId());
        this.totalSteps += countChanges(this.changeTracker.getTags(), this.store.findNoteIdByPath(accountName), this.store.findFolderId(accountName), this.store.getTagCount(), this.store.getLastSyncTime());
        Iterator it = this.keys.iterator();
        while (it.hasNext()) {
            YearQuarter key = (YearQuarter) it.next();
            this.totalSteps += countChanges(this.changeTracker.getNotesFor(key), getRemoteVersion(key), getLocalVersion(key), -1, -1);
        }
        Iterator it2 = this.changeTracker.getNoteKeys().iterator();
        while (it2.hasNext()) {
            YearQuarter key2 = (YearQuarter) it2.next();
            if (!this.keys.contains(key2)) {
                List notesFiles = this.changeTracker.getNotesFor(key2);
                this.totalSteps += notesFiles.size();
                if (notesFiles.size() > 1) {
                    this.totalSteps++;
                }
            }
        }
        this.totalSteps += this.changeTracker.getPendingDeletes().size();
        Logger2.logDebug("calculateProgressSteps: " + this.totalSteps);
    }

    /**
     * The unchecked CancellationException is caught by start() without being reported; it is
     * checked before local writes, Drive deletes and each HTTP request.
     */
    private void checkCancelled() {
        if (this.cancelled) {
            throw new CancellationException();
        }
    }

    /**
     * Runs only after a successful, uncancelled pass; any exception, including cancellation, ends
     * the loop without being reported, and the run still counts as successful.
     */
    private void purgeOrphans() {
        try {
            Iterator it = this.changeTracker.getPendingDeletes().iterator();
            while (it.hasNext()) {
                File orphan = (File) it.next();
                checkCancelled();
                GoogleDriveUtils.deleteFileWithRetry(this.context, this.client, orphan, 3);
                advanceProgress(true);
            }
        } catch (Exception e) {
        }
    }

    private void resetProgress() {
        this.doneSteps = 0;
        this.totalSteps = 0;
    }

    /**
     * Deletes each superseded remote copy; a file that is already gone is ignored, while any other
     * IOException aborts the current phase.
     */
    private void removeItems(List files) throws IOException {
        Iterator it = files.iterator();
        while (it.hasNext()) {
            SyncedListFile remoteFile = (SyncedListFile) it.next();
            try {
                GoogleDriveUtils.deleteFileWithRetry(this.context, this.client, remoteFile.getDriveFile(), 3);
            } catch (IOException e) {
                if (!GoogleDriveUtils.isNotFound(e)) {
                    throw e;
                }
            }
        }
    }

    /**
     * A missing file restarts the pass at once. A server error on a file's first failure is
     * recorded and also restarts. Later server errors first check Drive with probeWrite and
     * rethrow the original error if the probe fails.
     */
    private void fetchRemoteFile(SyncedListFile remoteFile) throws IOException {
        try {
            remoteFile.download();
        } catch (IOException e) {
            if (GoogleDriveUtils.isNotFound(e)) {
                throw new RetrySignal();
            } else if (GoogleDriveUtils.isServerError(e)) {
                if (getFailureCount(remoteFile) == 0) {
                    incrementFailure(remoteFile);
                    throw new RetrySignal();
                } else if (probeWrite()) {
                    try {
                        remoteFile.download();
                    } catch (IOException e1) {
                        if (GoogleDriveUtils.isNotFound(e1)) {
                            throw new RetrySignal();
                        } else if (GoogleDriveUtils.isServerError(e1)) {
                            // Trace for one file that keeps failing with server errors: pass one
                            // moves its count from 0 to 1, pass two probes and moves it to 2, pass
                            // three probes and deletes the file. Each of these passes ends in a
                            // RetrySignal.
                            if (getFailureCount(remoteFile) < 2) {
                                incrementFailure(remoteFile);
                            } else {
                                GoogleDriveUtils.deleteFileWithRetry(this.context, this.client, remoteFile.getDriveFile(), 3);
                            }
                            throw new RetrySignal();
                        } else {
                            throw e1;
                        }
                    }
                } else {
                    throw e;
                }
            } else {
                throw e;
            }
        }
    }

    /**
     * One full pass. The caches and the remote change list are reloaded each time so that a retry
     * sees the current state, and folders and tags are synced before note sets. A RetrySignal
     * thrown anywhere below, including from the merge methods, is caught here.
     */
    private void performSync() throws IOException {
        try {
            notifyProgress(0);
            this.keys = this.store.getFolderNames(true);
            this.localVersions = this.store.getTagCounts(getAccountName());
            this.remoteVersions = this.store.getNoteProperties(getAccountName());
            this.changeTracker.sync(buildSearchQuery());
            if (checkRemoteState()) {
                notifyProgress(10);
                calculateProgressSteps();
                syncNotes();
                syncMedia();
                syncNoteFiles();
                return;
            }
            // checkRemoteState returned false, so another pass runs through retrySync.
            retrySync();
        } catch (RetrySignal e) {
            retrySync();
        }
    }

    /**
     * Downloads each folder list copy that needs it, or all copies when there are several, and
     * merges them by id; it returns null when nothing was downloaded, and callers treat null as
     * nothing new on Drive.
     */
    private Map mergeFolderItemsFor(List remoteFiles, long remoteVersion, long localVersion) throws IOException {
        HashMap folders = null;
        Iterator it = remoteFiles.iterator();
        while (it.hasNext()) {
            FolderListFile remoteFile = (FolderListFile) it.next();
            if (remoteFiles.size() > 1 || needsSync(remoteFile, remoteVersion, localVersion, this.store.getLastTagId(), this.store.getLastFolderId())) {
                fetchRemoteFile(remoteFile);
                if (folders == null) {
                    folders = new HashMap(remoteFile.getFolderMap());
                } else {
                    mergeInto(folders, remoteFile.getFolderMap(), new Merger() {
                        @Override
                        public SyncItem merge(SyncItem local, SyncItem remote) {
                            return Folder.merge((Folder) local, (Folder) remote);
                        }
                    });
                }
                advanceProgress(true);
            }
        }
        return folders;
    }

    /**
     * The note variant of the same merge: folderMap and tagMap are handed to getNoteMap, and the
     * counts for needsSync come from the store for the file's key.
     */
    private Map mergeFolderItems(List remoteFiles, long remoteVersion, long localVersion, Map folderMap, Map tagMap) throws IOException {
        Map allNotes = null;
        Iterator it = remoteFiles.iterator();
        while (it.hasNext()) {
            NoteFile remoteFile = (NoteFile) it.next();
            if (remoteFiles.size() > 1 || needsSync(remoteFile, remoteVersion, localVersion, this.store.getFolderNoteCount(remoteFile.getKey()), this.store.getFolderCount(remoteFile.getKey()))) {
                fetchRemoteFile(remoteFile);
                if (allNotes == null) {
                    allNotes = new HashMap(remoteFile.getNoteMap(folderMap, tagMap));
                } else {
                    mergeInto(allNotes, remoteFile.getNoteMap(folderMap, tagMap), new Merger() {
                        @Override
                        public SyncItem merge(SyncItem local, SyncItem remote) {
                            return Note.merge((Note) local, (Note) remote);
                        }
                    });
                }
                advanceProgress(true);
            }
        }
        return allNotes;
    }

    /**
     * The tag variant of the same merge, using getTagCount and getLastSyncTime as the counts for
     * needsSync.
     */
    private Map mergeMediaItemsFor(List remoteFiles, long remoteVersion, long localVersion) throws IOException {
        Map allTags = null;
        Iterator it = remoteFiles.iterator();
        while (it.hasNext()) {
            TagListFile remoteFile = (TagListFile) it.next();
            if (remoteFiles.size() > 1 || needsSync(remoteFile, remoteVersion, localVersion, this.store.getTagCount(), this.store.getLastSyncTime())) {
                fetchRemoteFile(remoteFile);
                if (allTags == null) {
                    allTags = new HashMap(remoteFile.getTagMap());
                } else {
                    mergeInto(allTags, remoteFile.getTagMap(), new Merger() {
                        @Override
                        public SyncItem merge(SyncItem local, SyncItem remote) {
                            return Tag.merge((Tag) local, (Tag) remote);
                        }
                    });
                }
                advanceProgress(true);
            }
        }
        return allTags;
    }

    /**
     * Like notifyProgress, errors are dropped after cancel or when no listener is set.
     */
    private void notifyError(Exception error) {
        if (!this.cancelled && this.listener != null) {
            this.listener.onError(error);
        }
    }

    public String getAccountName() {
        return this.account.getAccountName();
    }

    private Drive createClient() {
        // Each HTTP request first checks for cancellation, so cancel() fails the next request with
        // CancellationException; the request then gets the account credential, MAX_TRIES retries
        // and 30-second connect and read timeouts.
        return new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), this.account.getCredential()).setHttpRequestInitializer(new HttpRequestInitializer() {
            @Override
            public void initialize(HttpRequest request) throws IOException {
                SyncEngine.this.checkCancelled();
                SyncEngine.this.account.getCredential().initialize(request);
                request.setNumberOfRetries(MAX_TRIES);
                request.setConnectTimeout(30000);
                request.setReadTimeout(30000);
            }
        }).setRootUrl(GoogleDriveUtils.getRootUrl()).setApplicationName("mynotes").build();
    }

    private long getRemoteVersion(YearQuarter key) {
        // Prefers the value cached in localVersions and falls back to store.countNotesInFolder for
        // keys the cache lacks.
        Long cached = (Long) this.localVersions.get(key);
        if (cached != null) {
            return cached.longValue();
        }
        return SyncEngine.this.store.countNotesInFolder(getAccountName(), key);
    }

    public boolean isSucceeded() {
        return this.succeeded;
    }

    public void setListener(SyncListener listener) {
        this.listener = listener;
    }

    /**
     * Runs one sync synchronously on the calling thread. Failed preconditions are reported to the
     * listener instead of thrown, and every exception from performSync except cancellation is
     * reported too. succeeded is set whenever performSync returns normally, which includes the
     * case where retrySync gave up.
     */
    public void start() {
        if (SyncScheduler.needsAccountPermission(this.context)) {
            notifyError(new NoNetworkException());
        } else if (TextUtils.isEmpty(this.account.getAccountName())) {
            notifyError(new NoAccountException());
        } else {
            this.client = createClient();
            this.changeTracker = new DriveSyncManager(this.context, this.client);
            try {
                performSync();
                this.succeeded = true;
            } catch (AuthRequest e) {
                notifyError(e);
            } catch (ServerBusyException e2) {
                notifyError(e2);
            } catch (IOException e3) {
                notifyError(e3);
            } catch (CancellationException e4) {
            } catch (Exception e5) {
                e5.printStackTrace();
                notifyError(e5);
            }
            // Cleanup and the final progress of 100 happen only for a successful, uncancelled run;
            // the last modified time is stored only when it is positive and the retries did not
            // run out.
            if (this.succeeded & (!this.cancelled)) {
                purgeOrphans();
                notifyProgress(100);
                if (this.changeTracker.getLastModified() > 0 && !this.gaveUp) {
                    this.store.setPreference(this.account.getAccountName(), this.changeTracker.getLastModified());
                }
            }
        }
        Logger2.logDebug("Sync finished. Success: " + this.succeeded);
    }

    public boolean hasChanges() {
        return this.changed;
    }

    /**
     * Sets the flag read by checkCancelled and both notify methods, then releases the Drive
     * client's resources; the running pass stops at its next check.
     */
    public void cancel() {
        this.cancelled = true;
        if (this.client != null) {
            GoogleDriveUtils.releaseResources(this.client);
        }
    }

    /**
     * Thrown by checkRemoteState when the remote metadata carries a sync version above 2.
     */
    public static class ServerBusyException extends RuntimeException {
    }

    /**
     * Reported by start() when the account name is empty.
     */
    public static class NoAccountException extends RuntimeException {
    }

    /**
     * Reported by start() when SyncScheduler.needsAccountPermission returns true.
     */
    public static class NoNetworkException extends RuntimeException {
    }

    /**
     * Receives progress from 0 to 100 and errors from start(); neither is delivered after cancel.
     */
    public interface SyncListener {
        void onError(Exception error);

        void onProgress(int progress);
    }

    /**
     * Callbacks that reconcile uses per item type: merge combines a local and a remote item, the
     * five single-item methods apply one item to the store, and finishBatch settles the remote
     * side once per list.
     */
    private interface ChangeHandler {
        void addLocal(SyncItem item);

        void finishBatch(boolean anyLocalChanges, boolean anyChanges) throws IOException;

        SyncItem merge(SyncItem local, SyncItem remote);

        void removeBoth(SyncItem item);

        void removeLocal(SyncItem item);

        void storeDeleted(SyncItem item);

        void storeMerged(SyncItem item);
    }

    /**
     * Combines two remote copies of the same item for mergeInto.
     */
    private interface Merger {
        SyncItem merge(SyncItem local, SyncItem remote);
    }

    /**
     * Unchecked, so it passes through the handler and merge code untouched until performSync
     * catches it and starts another pass.
     */
    private static class RetrySignal extends RuntimeException {
    }
}

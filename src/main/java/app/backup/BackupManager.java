/*
 * Creates zipped note backups and restores or imports them, either into the live notes repository
 * or into a separate preview database. Writing goes from the notes repository to header, folder
 * and chunked notes files in the temp dir, whose paths are collected in backupFiles, and then into
 * a ZipHelper archive. Reading goes from the archive, unzipped into the temp dir, through a header
 * check, and then feeds folders and then notes through RecordVisitor callbacks. Counters,
 * progress, message and the preview repository are shared instance state, reset per operation by
 * reset() and the clear* helpers. The long operations set running for their duration and report
 * caught failures through getMessage.
 */
package app.backup;

import app.archive.FolderFile;
import app.archive.HeaderFile;
import app.archive.NotesFile;

import notes.db.NotesRepository;

import app.about.BroadcastSender;
import app.about.IdMapBuilder;
import app.notes.Folder;
import app.notes.Note;
import app.notes.Reminder;
import app.notes.SyncItem;
import app.sync.SyncScheduler;
import app.util.StorageUtils2;
import app.util.IdGenerator;
import app.util.MathUtils;
import app.util.NetworkUtils;
import app.util.StorageUtils;
import app.util.ToastUtils;

import app.io.FileUtils;
import app.io.PathUtils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CancellationException;

/**
 * Runs backup, restore and import on the calling thread. The fields have no synchronization;
 * only cancelled is volatile. cancel() only sets a flag, which is polled by writeNotes and by the note loop
 * in restoreFrom.
 */
public class BackupManager {

  /**
   * Receives percentages from setProgress, synchronously and only when the value differs from the
   * last one reported.
   */
  public interface ProgressListener {
    void onProgress(int value);
  }

  /**
   * Callback for one folder or note record; the anonymous visitors below cast the item to Folder
   * or Note, so each visitor may only be fed the matching kind.
   */
  private interface RecordVisitor {
    void visit(SyncItem item);
  }

  private final Context context;
  /**
   * Live notes repository; backups read from it and merges write into it.
   */
  private final NotesRepository notesDb;
  /**
   * Preview repository backed by backup.db in the preview path. It is opened by the
   * restore-to-preview methods or lazily by getBackupDb, and closed and nulled by close.
   */
  private NotesRepository backupDb;
  private ProgressListener listener;

  /**
   * True only while a backup, restore or import method is inside its try block; each one resets it
   * in finally.
   */
  private boolean running = false;
  /**
   * Cleared on entry by backup, createBackup, restoreFromAppStorage and restoreFromUri; the other
   * operations leave it as it is.
   */
  private volatile boolean cancelled = false;

  /**
   * Paths of the header, folder and notes files written into the temp dir, in write order; they
   * are handed to ZipHelper.zipFiles and emptied by clearWorkDir.
   */
  private final List backupFiles = new ArrayList();
  /**
   * totalCount is added to rather than assigned, so it relies on reset() zeroing it first.
   */
  private int totalCount;
  private int doneCount;
  private String message = "";
  /**
   * Starts at -1 so that the first setProgress(0) after reset() is always delivered.
   */
  private int lastProgress = -1;

  public BackupManager(Context context, NotesRepository notesDb) {
    this.context = context;
    this.notesDb = notesDb;
  }

  public boolean isCancelled() {
    return cancelled;
  }

  public boolean isRunning() {
    return running;
  }

  /**
   * Writes all notes into a timestamped .bkp under BackupHelper.getBackupPath and returns its file
   * name. It returns null on failure or cancellation, with any failure reason in getMessage. The
   * sync service is stopped before anything is read.
   */
  public String backup() {
    cancelled = false;
    running = true;
    String Result = null;
    try {
      reset();
      setProgress(0);
      SyncScheduler.stopSyncService(context);
      try {
        try {
          writeNotes();
          // Empties the directory given by BackupHelper.getBackupDir before the new archive is
          // zipped.
          clearImportDir();
          String fileName = createBackupFileName();
          String filePath = PathUtils.join(BackupHelper.getBackupPath(context), fileName);
          ZipHelper.zipFiles(BackupHelper.getTempPath(context), (String[]) backupFiles.toArray(new String[0]), filePath);
          clearWorkDir();
          // The archive is checked after it is written; an invalid one makes the getBackupDir
          // directory be cleared again, and null is returned with backup_zip_create_error.
          if (ZipHelper.isValidZipPath(filePath)) {
            setProgress(100);
            Result = fileName;
          } else {
            clearImportDir();
            setFailureMessage(context.getString(R.string.backup_zip_create_error));
          }
        } catch (CancellationException e) {
          clearWorkDir();
          clearImportDir();
        }
      } catch (IOException e) {
        clearWorkQuietly();
        clearTempQuietly();
        setFailureMessage(e.getMessage());
      }
    } finally {
      running = false;
    }
    return Result;
  }

  /**
   * Releases the preview repository and deletes the preview directory along with the directory
   * itself; a true flag also empties the getBackupDir directory.
   */
  public void close(boolean flag) {
    if (backupDb != null) {
      backupDb.close();
      backupDb = null;
    }
    cleanupSilently(true);
    if (flag)
      clearTempQuietly();
  }

  /**
   * Unpacks a named archive from BackupHelper.getBackupsPath into the preview database, not into
   * the live notes. Returns false on failure, on cancellation or when external storage is not
   * mounted.
   */
  public boolean restoreFromAppStorage(String backupFileName) {
    cancelled = false;
    boolean Result = true;
    running = true;
    try {
      reset();
      setProgress(0);
      if (StorageUtils.isExternalStorageMounted()) {
        try {
          try {
            // a failure before the restore has finished marks the result as failed
            try {
              clearWorkDir();
              clearExportDir(false);
              String zipFilePath = PathUtils.join(BackupHelper.getBackupsPath(), backupFileName);
              // Validation failures and unzip failures share one message.
              if (!ZipHelper.isValidZipPath(zipFilePath) || !ZipHelper.unzip(zipFilePath, BackupHelper.getTempPath(context)))
                throw new IOException(context.getString(R.string.bkp_invalid_file));
              backupDb = new BackupDatabase(context, BackupHelper.getPreviewPath(context));
              restoreFrom(backupDb);
              clearWorkDir();
            } catch (Exception e) {
              Result = false;
              throw e;
            }
            setProgress(100);
          } catch (CancellationException e) {
            clearWorkDir();
            close(false);
          }
        } catch (Exception e) {
          clearWorkQuietly();
          cleanupSilently(true);
          setMessage(e.getMessage());
        }
      } else {
        setMessage(context.getString(R.string.bkp_storage_unavailable));
        Result = false;
      }
    } finally {
      running = false;
    }
    return Result;
  }

  /**
   * A FileNotFoundException becomes bkp_cannot_access_cloud_file, with network_error appended only
   * for that exact connection_failure message while no network is available. Any other exception
   * keeps its own message, which may be null.
   */
  private String describeError(Exception e) {
    String s = e.getMessage();
    if (e instanceof FileNotFoundException) {
      s = context.getString(R.string.bkp_cannot_access_cloud_file);
      if ("StorageFileLoadException[connection_failure]".equals(e.getMessage()) && !NetworkUtils.isNetworkAvailable(context))
        s = s + " " + context.getString(R.string.network_error);
    }
    return s;
  }

  /**
   * Copies the document at uri into MyNotesBackup.bkp under getBackupPath, then unpacks it into
   * the preview database. Only the success path returns true; both cancellation and errors fall
   * through to return false.
   */
  public boolean restoreFromUri(Uri uri) {
    cancelled = false;
    boolean Result = true;
    running = true;
    try {
      try {
        reset();
        try {
          clearWorkDir();
          clearImportDir();
          clearExportDir(false);
          // importFromUri writes to the same fixed name, and restoreDefault reads it back later.
          String zipFilePath = PathUtils.join(BackupHelper.getBackupPath(context), "MyNotesBackup.bkp");
          File zipFile = new File(zipFilePath);
          if (!StorageUtils2.copyUriToFile(context, uri, zipFile))
            throw new IOException(context.getString(R.string.bkp_cannot_access_cloud_file));
          if (!ZipHelper.isValidZip(zipFile) || !ZipHelper.unzip(zipFilePath, BackupHelper.getTempPath(context)))
            throw new IOException(context.getString(R.string.bkp_invalid_file));
          // Progress is first reported only after the copy and unzip succeed, so a failed copy
          // produces no progress callback.
          setProgress(0);
          backupDb = new BackupDatabase(context, BackupHelper.getPreviewPath(context));
          restoreFrom(backupDb);
          clearWorkDir();
          setProgress(100);
          return Result;
        } catch (CancellationException e) {
          clearWorkDir();
          clearImportDir();
          close(true);
        }
      } catch (Exception e) {
        clearWorkQuietly();
        clearTempQuietly();
        cleanupSilently(true);
        setMessage(describeError(e));
      }
      return false;
    } finally {
      running = false;
    }
  }

  /**
   * Merges a named archive from getBackupsPath into the live notes through restoreAll; flag
   * selects the merge rules of restoreFolder and restoreNote.
   */
  public boolean restoreFromPath(String backupFileName, boolean flag) {
    boolean Result = true;
    running = true;
    try {
      reset();
      setProgress(0);
      SyncScheduler.stopSyncService(context);
      if (StorageUtils.isExternalStorageMounted()) {
        try {
          clearWorkDir();
          String zipFilePath = PathUtils.join(BackupHelper.getBackupsPath(), backupFileName);
          if (!ZipHelper.isValidZipPath(zipFilePath) || !ZipHelper.unzip(zipFilePath, BackupHelper.getTempPath(context)))
            throw new IOException(context.getString(R.string.bkp_invalid_file));
          restoreAll(flag);
          clearWorkDir();
          setProgress(100);
          // Broadcasts go out only after the merge and the cleanup of the temp dir have both
          // succeeded.
          BroadcastSender.sendNotesChanged(context);
          BroadcastSender.sendWidgetsUpdate(context);
        } catch (Exception e) {
          clearWorkQuietly();
          // Errors are reported with the restore_summary prefix.
          setSummaryMessage(e.getMessage());
          Result = false;
        }
      } else {
        setSummaryMessage(context.getString(R.string.bkp_storage_unavailable));
        Result = false;
      }
    } finally {
      running = false;
    }
    return Result;
  }

  /**
   * Performs the same merge as restoreFromPath, but the archive comes from a document uri that is
   * first copied to the fixed MyNotesBackup.bkp. A copy failure and an invalid archive raise
   * different messages, both passed through describeError.
   */
  public boolean importFromUri(Uri uri, boolean flag) {
    boolean Result = true;
    running = true;
    try {
      SyncScheduler.stopSyncService(context);
      try {
        reset();
        clearWorkDir();
        clearImportDir();
        String zipFilePath = PathUtils.join(BackupHelper.getBackupPath(context), "MyNotesBackup.bkp");
        File zipFile = new File(zipFilePath);
        if (StorageUtils2.copyUriToFile(context, uri, zipFile))
          if (ZipHelper.isValidZip(zipFile) && ZipHelper.unzip(zipFilePath, BackupHelper.getTempPath(context))) {
            setProgress(0);
            restoreAll(flag);
            clearWorkDir();
            clearImportDir();
            setProgress(100);
            BroadcastSender.sendNotesChanged(context);
            BroadcastSender.sendWidgetsUpdate(context);
          } else
            throw new IOException(context.getString(R.string.bkp_invalid_file));
        else
          throw new IOException(context.getString(R.string.bkp_cannot_access_cloud_file));
      } catch (Exception e) {
        clearWorkQuietly();
        clearTempQuietly();
        setSummaryMessage(describeError(e));
        Result = false;
      }
    } finally {
      running = false;
    }
    return Result;
  }

  /**
   * Copies the given notes from the preview database into the live notes, and skips ids that are
   * absent from the preview. Returns true if at least one insert or update succeeded, and only
   * then sends broadcasts.
   */
  public boolean copyNotes(long[] noteIds, boolean flag) {
    boolean Result = false;
    for (long noteId : noteIds) {
      Note note = getBackupDb().getNoteDetail(noteId);
      if (note != null) {
        if (note.getFolder() != null)
          restoreFolder(note.getFolder(), false);
        // The note's folder is only created when missing, because restoreFolder is called with
        // false. A true flag adds a fresh duplicate; otherwise restoreNote runs with its flag set,
        // which also updates a differing existing note.
        boolean result = flag ? duplicateNote(note) : restoreNote(note, true);
        if (result)
          Result = true;
      }
    }
    if (Result) {
      BroadcastSender.sendNotesChanged(context);
      BroadcastSender.sendWidgetUpdate(context, noteIds);
    }
    return Result;
  }

  /**
   * Re-reads the MyNotesBackup.bkp left by restoreFromUri or importFromUri and merges it into the
   * live notes. A missing or invalid file and a failed unzip both give bkp_invalid_file.
   */
  public boolean restoreDefault(boolean flag) {
    boolean Result = true;
    running = true;
    try {
      reset();
      setProgress(0);
      SyncScheduler.stopSyncService(context);
      try {
        clearWorkDir();
        String zipFilePath = PathUtils.join(BackupHelper.getBackupPath(context), "MyNotesBackup.bkp");
        if (ZipHelper.isValidZipPath(zipFilePath))
          if (ZipHelper.unzip(zipFilePath, BackupHelper.getTempPath(context))) {
            restoreAll(flag);
            clearWorkDir();
            setProgress(100);
            BroadcastSender.sendNotesChanged(context);
            BroadcastSender.sendWidgetsUpdate(context);
          } else
            throw new IOException(context.getString(R.string.bkp_invalid_file));
        else
          throw new IOException(context.getString(R.string.bkp_invalid_file));
      } catch (Exception e) {
        clearWorkQuietly();
        setSummaryMessage(e.getMessage());
        Result = false;
      }
    } finally {
      running = false;
    }
    return Result;
  }

  /**
   * Copies the file str from getBackupPath to the document at uri and describes the result with
   * the document's display name and label. Returns null when the copy reports false or throws; a
   * throw also clears the getBackupDir directory and sets a failure message.
   */
  public BackupFileInfo copyToBackupDir(String str, Uri uri) {
    BackupFileInfo Result = null; 
    try {
      String str1 = PathUtils.join(BackupHelper.getBackupPath(context), str);
      File tempFile = new File(str1);
      if (StorageUtils2.copyFileToUri(context, tempFile, uri))
        Result = createUriInfo(tempFile, uri);
    } catch (Exception e) {
      clearTempQuietly();
      setFailureMessage(e.getMessage());
    }
    return Result;
  }

  /**
   * Affects only writeNotes and the note loop of restoreFrom; the merges in restoreAll and
   * copyNotes never read the flag.
   */
  public void cancel() {
    cancelled = true;
  }

  /**
   * The toast shows only on a successful delete, but the change broadcast is sent in every case.
   */
  public boolean deleteBackup(String backupFileName) {
    boolean Result = false;
    File file = BackupHelper.getBackupFile(backupFileName);
    if (file != null && file.exists()) {
      Result = file.delete();
      if (Result)
        ToastUtils.showLongToast(context, R.string.bkp_file_deleted);
    }
    BroadcastSender.sendBackupsOnLegacyStorageChanged(context);
    return Result;
  }

  /**
   * Works like backup(), but writes to getBackupsPath under a name made unique by uniqueBackupName
   * and returns that name. A bad or cancelled archive is deleted again, and missing external
   * storage only sets the message.
   */
  public String createBackup() {
    cancelled = false;
    running = true;
    String Result = null;
    try {
      reset();
      setProgress(0);
      SyncScheduler.stopSyncService(context);
      if (StorageUtils.isExternalStorageMounted()) {
        try {
          String backupFileName = uniqueBackupName();
          String backupFilePath = PathUtils.join(BackupHelper.getBackupsPath(), backupFileName);
          try {
            writeNotes();
            ZipHelper.zipFiles(BackupHelper.getTempPath(context), (String[]) backupFiles.toArray(new String[0]), backupFilePath);
            clearWorkDir();
            if (ZipHelper.isValidZipPath(backupFilePath)) {
              setProgress(100);
              BroadcastSender.sendBackupsOnLegacyStorageChanged(context);
              Result = backupFileName;
            } else {
              FileUtils.deleteFile(BackupHelper.getBackupFile(backupFileName));
              setFailureMessage(context.getString(R.string.backup_zip_create_error));
            }
          } catch (CancellationException e) {
            clearWorkDir();
            FileUtils.deleteFile(BackupHelper.getBackupFile(backupFileName));
          }
        } catch (IOException e) {
          clearWorkQuietly();
          setFailureMessage(e.getMessage());
        }
      } else
        setFailureMessage(context.getString(R.string.bkp_storage_unavailable));
    } finally {
      running = false;
    }
    return Result;
  }

  /**
   * Uses zero-padded fields in the US locale so the digits are ASCII; Calendar.MONTH is 0-based,
   * hence the +1. For example, month index 2, day 5 and 9:07 give
   * "MyNotesBackup_yyyy0305_0907.bkp". With minute resolution, two backups in the same minute get
   * the same base name.
   */
  private String createBackupFileName() {
    Locale locale = Locale.US;
    Calendar calendar = Calendar.getInstance();
    return "MyNotesBackup_" +
      String.format(locale, "%04d", calendar.get(Calendar.YEAR)) +
      String.format(locale, "%02d", calendar.get(Calendar.MONTH) + 1) +
      String.format(locale, "%02d", calendar.get(Calendar.DAY_OF_MONTH)) + "_" +
      String.format(locale, "%02d", calendar.get(Calendar.HOUR_OF_DAY)) +
      String.format(locale, "%02d", calendar.get(Calendar.MINUTE)) + ".bkp";
  }

  /**
   * Tries the base name, then the base with _1, _2 and so on before the extension, each built from
   * the base and not cumulatively. If X.bkp and X_1.bkp both exist, X_2.bkp is returned. A null
   * file from getBackupFile ends the search.
   */
  private String uniqueBackupName() {
    String backupFileName = createBackupFileName();
    String str1 = backupFileName;
    for (int i = 1; i < Integer.MAX_VALUE; i++) {
      File file = BackupHelper.getBackupFile(str1);
      if (file != null && file.exists())
        str1 = backupFileName.replace(".bkp", "_" + i + ".bkp");
      else
        break;
    }
    return str1;
  }

  /**
   * Keeps message and backupFiles; the list is emptied separately by clearWorkDir.
   */
  private void reset() {
    doneCount = 0;
    totalCount = 0;
    lastProgress = -1;
  }

  private void setMessage(String str) {
    message = str;
  }

  public String getMessage() {
    return message;
  }

  /**
   * Drops consecutive repeats, so successive updateProgress calls that yield the same value cause
   * only one callback.
   */
  private void setProgress(int value) {
    if (lastProgress != value) {
      lastProgress = value;
      if (listener != null)
        listener.onProgress(value);
    }
  }

  private void clearFileList() {
    backupFiles.clear();
  }

  /**
   * Returns null unless the name resolves to an existing regular file through
   * BackupHelper.getBackupFile.
   */
  public BackupFileInfo getBackupInfo(String fileName) {
    File file = BackupHelper.getBackupFile(fileName);
    return file != null && file.exists() && file.isFile() ? createFileInfo(file) : null;
  }

  /**
   * The lastModified date is only a fallback, because BackupFileInfo.getDate prefers a date parsed
   * from the name.
   */
  private BackupFileInfo createFileInfo(File file) {
    BackupFileInfo fileInfo = new BackupFileInfo();
    fileInfo.setName(file.getName());
    fileInfo.setPath(file.getParent());
    fileInfo.setSize(file.length());
    fileInfo.setDate(file.lastModified());
    return fileInfo;
  }

  /**
   * The name stays empty when the provider returns no display name; size and date come from the
   * local file, not from the document.
   */
  private BackupFileInfo createUriInfo(File file, Uri uri) {
    BackupFileInfo fileInfo = new BackupFileInfo();
    String str = StorageUtils2.getDisplayName(context, uri);
    if (str != null)
      fileInfo.setName(str);
    String str1 = StorageUtils2.getDocumentLabel(context, uri);
    fileInfo.setPath(str1);
    fileInfo.setSize(file.length());
    fileInfo.setDate(file.lastModified());
    return fileInfo;
  }

  /**
   * Passes bounds 0 and 100 with the done and total counts to MathUtils.interpolateRounded, then
   * sends the result through setProgress.
   */
  private void updateProgress(int value1, int maxValue) {
    setProgress(MathUtils.interpolateRounded(0, 100, value1, maxValue));
  }

  public void setListener(ProgressListener listener) {
    this.listener = listener;
  }

  /**
   * Both callers pass the preview database. Folders are inserted before notes so that the folder
   * map forEachNote builds from this same repository already contains them. Only the note loop
   * checks for cancellation.
   */
  private void restoreFrom(NotesRepository notesDb) throws IOException {
    HeaderFile headerFile = openValidBackup();
    // The step count is the header's folder count plus its note count; for example, 2 folders and
    // 10 notes make 12 progress steps.
    totalCount += headerFile.getFolderCount() + headerFile.getNoteCount();
    readFolders(new RecordVisitor() {
      public void visit(SyncItem noteItem) {
        visitFolder((Folder) noteItem);
      }

      public void visitFolder(Folder folder) {
        notesDb.insertFolder(folder);
        doneCount++;
        updateProgress(doneCount, totalCount);
      }
    });
    forEachNote(notesDb, new RecordVisitor() {

      public void visit(SyncItem noteItem) {
        visitNote((Note) noteItem);
      }

      public void visitNote(Note note) {
        if (isCancelled())
          throw new CancellationException();
        notesDb.insertNoteRow(note);
        doneCount++;
        updateProgress(doneCount, totalCount);
      }
    });
  }

  public void clearLocalBackups() {
    clearTempQuietly();
  }

  /**
   * Opens the preview database on first use; if construction throws, null is returned and the next
   * call tries again.
   */
  public NotesRepository getBackupDb() {
    if (backupDb == null)
      try {
        backupDb = new BackupDatabase(context, BackupHelper.getPreviewPath(context));
      } catch (Exception e) {
        // ignored
      }
    return backupDb;
  }

  /**
   * Returns BackupFileInfo entries for the regular .bkp files in the backups directory. This
   * happens only when WRITE_EXTERNAL_STORAGE is granted and external storage is mounted;
   * otherwise, or when getBackupsDir throws, the list is empty.
   */
  public List listBackups() {
    ArrayList list = new ArrayList();
    if (ContextCompat.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED
        && StorageUtils.isExternalStorageMounted()) {
      try {
        File[] files = BackupHelper.getBackupsDir().listFiles();
        if (files != null)
          for (File file : files)
            if (file.isFile() && PathUtils.hasExtension(file.getName(), "bkp"))
              list.add(createFileInfo(file));
      } catch (IOException e) {
        // ignored
      }
    }
    return list;
  }

  /**
   * Adds a copy of a preview note as a new note, with creation and update times set to now.
   * Folder, tags, title, content, starred and trashed are copied, and a reminder is rebuilt as a
   * new Reminder. Returns true when insertNoteRow returns a positive row id.
   */
  private boolean duplicateNote(Note note) {
    Note note1 = new Note();
    note1.setDateCreated(System.currentTimeMillis());
    note1.setDateUpdated(System.currentTimeMillis());
    note1.setFolder(note.getFolder());
    note1.setTags(note.getTags());
    note1.setTitle(note.getTitle());
    note1.setContent(note.getContent());
    note1.setStarred(note.isStarred());
    note1.setTrashed(note.isTrashed());
    if (note.getReminder() != null) {
      Reminder reminder = new Reminder();
      reminder.setRepeatInterval(note1.getId());
      reminder.setDate(note.getReminder().getDate().getTimeInMillis());
      reminder.setLastFired(note.getReminder().getLastFired().getTimeInMillis());
      note1.setReminder(reminder);
    }
    notesDb.setFolderPosition(note1.getSqlDate(), IdGenerator.generateId());
    return notesDb.insertNoteRow(note1) > 0L;
  }

  private void cleanupSilently(boolean removeDir) {
    try {
      clearExportDir(removeDir);
    } catch (IOException e) {
      // ignored
    }
  }

  /**
   * Deletes the preview directory's contents; removeDir also deletes the directory entry itself.
   */
  private void clearExportDir(boolean removeDir) throws IOException {
    File bkpDir = BackupHelper.getPreviewDir(context);
    if (bkpDir != null && bkpDir.exists()) {
      FileUtils.deleteRecursively(bkpDir);
      if (removeDir)
        bkpDir.delete();
    }
  }

  /**
   * Undeletes the folder and sets its deleted timestamp to now before merging. With flag false, a
   * folder that is already present is left unchanged. With flag true, its name and position
   * modified times become now, and an existing folder whose content differs is written again.
   */
  private void restoreFolder(Folder folder, boolean flag) {
    long currentTime = System.currentTimeMillis();
    folder.setDeleted(false);
    folder.setDeletedTimestamp(currentTime);
    if (flag) {
      folder.setNameModified(currentTime);
      folder.setPositionModified(currentTime);
    }
    Folder noteFolder = notesDb.getFolderById(folder.getId());
    // A folder missing locally is always inserted; notesDb.clearAll is called beforehand only when
    // flag is false.
    if (noteFolder == null) {
      if (!flag)
        notesDb.clearAll();
      notesDb.removeNote(IdGenerator.generateId());
      notesDb.insertFolder(folder);
    } else if (flag && !folder.isSameContent(noteFolder)) {
      notesDb.removeNote(IdGenerator.generateId());
      notesDb.containsFolder(folder);
    }
  }

  private void clearTempQuietly() {
    try {
      clearImportDir();
    } catch (IOException e) {
      // ignored
    }
  }

  private void clearImportDir() throws IOException {
    File bkpDir = BackupHelper.getBackupDir(context);
    if (bkpDir != null && bkpDir.exists())
      FileUtils.deleteRecursively(bkpDir);
  }

  /**
   * Merges a note the same way restoreFolder merges a folder: it undeletes the note, and with flag
   * it sets every field timestamp to now. A missing note is inserted, with clearFolder called
   * first when flag is false. An existing note is updated only when flag is true and its content
   * differs. Returns true only after a successful insert or update, so a note left unchanged
   * yields false.
   */
  private boolean restoreNote(Note note, boolean flag) {
    long currentTime = System.currentTimeMillis();
    boolean Result = false;
    note.setDeleted(false);
    note.setDeletedTimestamp(currentTime);
    if (flag) {
      note.setDateCreatedTimestamp(currentTime);
      note.setDateUpdatedTimestamp(currentTime);
      note.setTitleTimestamp(currentTime);
      note.setContentTimestamp(currentTime);
      note.setFolderTimestamp(currentTime);
      note.setTagsTimestamp(currentTime);
      note.setStarredTimestamp(currentTime);
      note.setTrashedTimestamp(currentTime);
      note.setReminderTimestamp(currentTime);
    }
    Note note1 = notesDb.getNoteDetail(note.getId());
    if (note1 == null) {
      if (!flag)
        notesDb.clearFolder(note.getSqlDate());
      notesDb.setFolderPosition(note.getSqlDate(), IdGenerator.generateId());
      Result = notesDb.insertNoteRow(note) > 0L;
    } else if (flag) {
      if (!note.isSameContent(note1)) {
        notesDb.setFolderPosition(note.getSqlDate(), IdGenerator.generateId());
        Result = notesDb.updateNote(note);
      }
    }
    return Result;
  }

  /**
   * Merges an unpacked archive into the live notes, folders first and then notes, passing flag to
   * both merge methods; neither visitor checks for cancellation.
   */
  private void restoreAll(boolean flag) throws IOException {
    HeaderFile headerFile = openValidBackup();
    totalCount += headerFile.getFolderCount() + headerFile.getNoteCount();
    readFolders(new RecordVisitor() {
      public void visit(SyncItem noteItem) {
        visitFolder((Folder) noteItem);
      }

      public void visitFolder(Folder folder) {
        restoreFolder(folder, flag);
        doneCount++;
        updateProgress(doneCount, totalCount);
      }
    });
    forEachNote(notesDb, new RecordVisitor() {
      public void visit(SyncItem noteItem) {
        visitNote((Note) noteItem);
      }

      public void visitNote(Note note) {
        restoreNote(note, flag);
        doneCount++;
        updateProgress(doneCount, totalCount);
      }
    });
  }

  /**
   * A null or empty detail leaves only the restore_summary prefix; otherwise the detail follows
   * after a blank line.
   */
  private void setSummaryMessage(String str) {
    message = context.getString(R.string.restore_summary);
    if (!TextUtils.isEmpty(str))
      message = String.format("%s\n\n%s", message, str);
  }

  private void clearWorkQuietly() {
    try {
      clearWorkDir();
    } catch (IOException e) {
      // ignored
    }
  }

  /**
   * Deleting the temp directory also empties backupFiles, because that list names files inside it;
   * writeNotes relies on this to start from an empty list.
   */
  private void clearWorkDir() throws IOException {
    File tempDir = BackupHelper.getTempDir(context);
    if (tempDir != null && tempDir.exists())
      FileUtils.deleteRecursively(tempDir);
    clearFileList();
  }

  private void setFailureMessage(String str) {
    message = context.getString(R.string.backup_error);
    if (!TextUtils.isEmpty(str))
      message = String.format("%s\n\n%s", message, str);
  }

  /**
   * Collects every temp-dir file that NotesFile.isValid accepts, in listFiles order, which File
   * does not guarantee to be sorted.
   */
  private List listNoteArchives() {
    List Result = new ArrayList();
    File tempDir = BackupHelper.getTempDir(context);
    for (File file : tempDir.listFiles())
      if (NotesFile.isValid(file))
        Result.add(new NotesFile(context, file));
    return Result;
  }

  /**
   * Returns the first file that FolderFile.isValid accepts; any others are ignored.
   */
  private FolderFile findBackupDatabase() {
    FolderFile Result = null;
    File tempDir = BackupHelper.getTempDir(context);
    for (File file : tempDir.listFiles())
      if (FolderFile.isValid(file)) {
        Result = new FolderFile(context, file);
        break;
      }
    return Result;
  }

  /**
   * Gives a rough size in characters, the title plus content of each note, recomputed over the
   * whole pending chunk on every call.
   */
  private long estimateSize(List list) {
    long Result = 0L;
    for (Note note : (List<Note>) list)
      Result += note.getTitle().length() + note.getContent().length();
    return Result;
  }

  /**
   * Chunk names are the chunk number as a string, for example "1" and "2".
   */
  private void writeNotesChunk(String chunkName, Collection list) throws IOException {
    NotesFile notesFile = new NotesFile(context, chunkName);
    notesFile.write(list);
    notesFile.save();
    backupFiles.add(notesFile.getFilePath());
  }

  /**
   * The folder and tag maps are built once and shared by every notes file.
   */
  private void  forEachNote(NotesRepository repository, RecordVisitor recordVisitor) throws IOException {
    Map folderMap = IdMapBuilder.toMapById(
      repository.listFolders());
    Map tagMap = IdMapBuilder.toMapById(repository.listTags());
    // Each notes file is opened, decoded against the shared maps and closed before the next one; a
    // null result from readNotes only skips that file.
    for (NotesFile notesFile : (List<NotesFile>) listNoteArchives()) {
      notesFile.open();
      List notes = notesFile.readNotes(folderMap, tagMap);
      if (notes != null)
        for (Note note : (List<Note>)notes)
          recordVisitor.visit(note);
      notesFile.close();
    }
  }

  /**
   * Reads only the first valid folder file; when there is none, no folders are visited and no
   * error is raised.
   */
  private void readFolders(RecordVisitor recordVisitor) throws IOException {
    FolderFile dbFile = findBackupDatabase();
    if (dbFile != null) {
      dbFile.open();
      List folders = dbFile.getFolders();
      if (folders != null)
        for (Folder folder : (List<Folder>)folders)
          recordVisitor.visit(folder);
    }
  }

  private void writeFolders(Collection list) throws IOException {
    FolderFile folderFile = new FolderFile(context);
    folderFile.write(list);
    folderFile.save();
    backupFiles.add(folderFile.getFilePath());
  }

  /**
   * Writes the header, all folders and then the notes in chunks into the freshly emptied temp dir.
   * Notes are fetched one by one for the ids from getStarredNoteIds. A chunk is written when the
   * pending notes exceed 100000 characters or at the last id.
   */
  private void writeNotes() throws IOException {
    clearWorkDir();
    writeHeader();
    writeFolders(notesDb.listFolders());
    List Notes = new ArrayList();
    long ids[] = notesDb.getStarredNoteIds();
    totalCount += ids.length;
    for (int i = 0, chunkIndex = 0; i < ids.length; i++) {
      // Checked before each note, so a cancellation leaves the chunks already written in the temp
      // dir for the caller to clear.
      if (isCancelled())
        throw new CancellationException();
      // Progress advances before the fetch, so a note that returns null still counts as a step.
      doneCount++;
      updateProgress(doneCount, totalCount);
      Note note = notesDb.getNoteDetail(ids[i]);
      if (note != null)
        Notes.add(note);
      // For example, three notes of 60000 characters each give chunk "1" with two notes (120000 >
      // 100000) and chunk "2" with the third. An empty id list writes no notes file at all.
      if (estimateSize(Notes) > 100000L || i == ids.length - 1) {
        chunkIndex++;
        writeNotesChunk(String.valueOf(chunkIndex), Notes);
        Notes.clear();
      }
    }
  }

  /**
   * Stores the current time together with the live repository's last tag id and last modified
   * time.
   */
  private void writeHeader() throws IOException {
    HeaderFile headerFile = new HeaderFile(context);
    headerFile.setTimestamp(System.currentTimeMillis());
    headerFile.setLastTagId(notesDb.getLastTagId());
    headerFile.setLastModifiedTime(notesDb.getLastModifiedTime());
    headerFile.save();
    backupFiles.add(headerFile.getFilePath());
  }

  /**
   * Returns the first temp-dir file that HeaderFile.isValid accepts, or null.
   */
  private HeaderFile findHeaderFile() {
    HeaderFile Result = null;
    File tempDir = BackupHelper.getTempDir(context);
    for (File file : tempDir.listFiles())
      if (HeaderFile.isValid(file)) {
        Result = new HeaderFile(context, file);
        break;
      }
    return Result;
  }

  /**
   * Rejects an unpacked archive that has no header, whose app id differs from the expected literal
   * (reported with bkp_random_zip_message added), or whose version is above 2. Version 2 is
   * accepted; version 3 is not.
   */
  private HeaderFile openValidBackup() throws IOException {
    HeaderFile headerFile = findHeaderFile();
    if (headerFile == null)
      throw new IOException(context.getString(R.string.bkp_header_missing));
    headerFile.open();
    if (!headerFile.getAppId().equals("dalbetro.mynotes"))
      throw new IOException(context.getString(R.string.bkp_header_missing) + " " + context.getString(R.string.bkp_random_zip_message));
    else if (headerFile.getVersion() > 2)
      throw new IOException(context.getString(R.string.bkp_invalid_version,
        context.getString(R.string.app_name)));
    return headerFile;
  }
}

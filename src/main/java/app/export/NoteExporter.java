/*
 * Writes a selection of notes, looked up by id in a NotesRepository, as an HTML or plain-text
 * file, and reports progress and errors through instance state. exportSync writes into a per-type
 * folder under external storage, using a timestamped name that does not clash with existing files.
 * exportToStorage instead empties the StorageUtils2 "export" location and writes one file there,
 * which importToRecord later copies to a Storage Access Framework URI. Both export methods clear
 * the cancel flag and progress on entry, keep isExporting true until they return, and leave a
 * message for getErrorMessage on failure. The writers check the cancel flag before each note and
 * delete their own output once it is set.
 */
package app.export;

import notes.db.NotesRepository;

import app.notes.Note;

import app.sync.SyncScheduler;

import app.about.FolderNames;
import app.about.AppPreferences;
import app.about.NoteFormatter;

import app.util.StorageUtils;
import app.util.StorageUtils2;
import app.util.MathUtils;

import app.core.DateFormatStyle;
import app.core.DateSortField;

import app.export.ExportSettings.ExportFileType;

import app.io.FileUtils;
import app.io.PathUtils;
import app.util.StringUtils;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Calendar;
import java.util.Locale;

/**
 * Handles exporting notes to HTML or plain text.
 *
 * All IO runs on the calling thread.
 * Progress is reported via {@link ProgressListener}.
 * Cancel by calling {@link #cancel()}; already-written output is deleted on cancel.
 */
public class NoteExporter {

    /** Callback for reporting export progress. */
    public interface ProgressListener {
        void onProgress(int percent);
    }

    /**
     * Every line the writers emit ends with crlf, whatever the platform separator.
     */
    private final String crlf = "\r\n";
    private final String lf = "\n";
    private final Context context;

    /**
     * Stays empty until setErrorMessage runs, and is never reset by a new export.
     */
    private String statusMessage = "";
    private ProgressListener progressListener;
    private boolean exporting = false;
    /**
     * -1 means nothing has been reported yet, so the first setProgress(0) of an export always
     * reaches the listener.
     */
    private int progress = -1;
    /**
     * Volatile so that a cancel() from another thread is seen by the per-note checks in the
     * writers.
     */
    private volatile boolean cancelled = false;

    public NoteExporter(Context context) {
        this.context = context;
    }

    /**
     * Converts all line endings to CRLF.
     */
    private String toCrlf(String text) {
        // CRLF is first collapsed to LF, then every LF expanded, so no CRLF is doubled:
        // "a\r\nb\nc" becomes "a\nb\nc" and then "a\r\nb\r\nc".
        return text.replaceAll(crlf, lf).replaceAll(lf, crlf);
    }

    /**
     * Swallows the IOException so that cleanup in an error path cannot replace the first failure
     * or throw out of the catch block.
     */
    private void deleteExportDirQuietly() {
        //noinspection CatchMayIgnoreException
        try { deleteExportFile(); } catch (IOException e) {}
    }

    private void setProgress(int p) {
        // The listener hears only changes, so many notes mapping to the same percent produce one
        // callback.
        if (progress != p) {
            progress = p;
            if (progressListener != null) progressListener.onProgress(p);
        }
    }

    /** Maps a (current / total) pair to the 0–100 progress range. */
    private void updateProgress(int current, int total) {
        setProgress(MathUtils.interpolateRounded(0, 100, current, total));
    }

    private void clearCancelled() { cancelled = false; }

    /**
     * The display name is set only when StorageUtils2 returns one, while type and size are taken
     * from the local source file.
     */
    private ExportRecord buildRecord(File source, Uri target) {
        ExportRecord record = new ExportRecord();
        record.setFileName(source.getName());
        String displayName = StorageUtils2.getDisplayName(context, target);
        if (displayName != null) record.setDisplayName(displayName);
        record.setDocumentLabel(StorageUtils2.getDocumentLabel(context, target));
        record.setType(ExportFiles.typeFromName(source.getName()));
        record.setSize(source.length());
        return record;
    }

    /** Empties the temporary export location in the app's files directory. */
    private void deleteExportFile() throws IOException {
        File temp = ExportFiles.getExportFile(context);
        // Removes the whole location, not just one file, so a later export starts from an empty
        // folder.
        if (temp != null && temp.exists()) FileUtils.deleteRecursively(temp);
    }

    private void setErrorMessage(String message) {
        // The base export_error text comes first, and a non-empty detail follows after a blank
        // line, for example "<export_error>\n\ndisk full". A null or empty message leaves only the
        // base text.
        statusMessage = context.getString(R.string.export_error);
        if (!TextUtils.isEmpty(message)) {
            statusMessage = String.format("%s\n\n%s", statusMessage, message);
        }
    }

    /** Writes the full export to an HTML file. */
    private void writeHtml(File output, NotesRepository repository,
            String folderName, long[] ids, DateSortField sortField) throws IOException {
        // The delete result is not checked; the FileOutputStream below overwrites any remaining
        // file anyway.
        if (output.exists()) output.delete();
        // UTF-8 as the meta tag declares, whatever the platform's default charset.
        Writer writer = new OutputStreamWriter(new FileOutputStream(output), "UTF-8");
        try {
        // folderName becomes the HTML-escaped page title, and a null name is printed as the text
        // "null" by String.valueOf.
        String body = "" +
                "<html>" + crlf +
                "<head>" + crlf +
                "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">" + crlf +
                "<title>" + TextUtils.htmlEncode(String.valueOf(folderName)) + "</title>" + crlf +
                "<style>" + crlf +
                "body { font-family: Roboto,\"Segoe UI\",Helvetica,Arial,sans-serif; font-size: 10pt; }" + crlf +
                ".note { margin-top: 12pt; margin-bottom: 12pt; }" + crlf +
                ".date { font-style: italic; }" + crlf +
                ".title { font-weight: bold; font-size: 12pt; }" + crlf +
                ".folderName { font-style: italic; }" + crlf +
                "</style>" + crlf +
                "</head>" + crlf +
                "<body>" + crlf;
        writer.write(body);
        for (int i = 0; i < ids.length; i++) {
            if (isCancelled()) break;
            String entry = "";
            // A horizontal rule separates each note from the previous one but does not precede the
            // first.
            if (i > 0) entry += "<hr>" + crlf;
            entry += "<div class=\"note\">" + crlf;
            Note detail = repository.getNoteDetail(ids[i]);
            // An id with no stored note still produces an empty note div and still counts toward
            // progress.
            if (detail != null) {
                // The date shown follows the chosen sort field, so sorting by Created prints
                // creation dates and any other field prints update dates.
                Calendar date = (sortField == DateSortField.Created)
                        ? detail.getDateCreated() : detail.getDateUpdated();
                String title     = AppPreferences.isExportToHtmlFileTitleVisible()  ? detail.getTitle()   : "";
                String noteText  = AppPreferences.isExportToHtmlFileTextVisible()   ? detail.getContent() : "";
                String folderNamex = (AppPreferences.isExportToHtmlFileFolderVisible() && detail.getFolder() != null)
                        ? FolderNames.getFolderName(detail.getFolder()) : "";
                if (AppPreferences.isExportToHtmlFileDateVisible()) {
                    entry += "<div class=\"date\">" + NoteFormatter.formatDate(DateFormatStyle.Long, date) + "</div>" + crlf;
                    entry += "<div class=\"date\">" + NoteFormatter.formatDayAndTime(DateFormatStyle.Long, date) + "</div>" + crlf;
                    // A <br> follows a section only when a later section is non-empty. With date
                    // and text on but title and folder empty, the output is the two date divs, one
                    // <br>, then the content div with no trailing <br>.
                    if (!title.isEmpty() || !noteText.isEmpty() || !folderNamex.isEmpty())
                        entry += "<br>" + crlf;
                }
                if (!title.isEmpty()) {
                    // Encoding happens before the line-break conversion so that the inserted <br>
                    // tags are not escaped themselves.
                    entry += "<div class=\"title\">" + toHtmlBreaks(TextUtils.htmlEncode(title)) + "</div>" + crlf;
                    if (!noteText.isEmpty() || !folderNamex.isEmpty())
                        entry += "<br>" + crlf;
                }
                if (!noteText.isEmpty()) {
                    entry += "<div class=\"content\">" + toHtmlBreaks(TextUtils.htmlEncode(noteText)) + "</div>" + crlf;
                    if (!folderNamex.isEmpty()) entry += "<br>" + crlf;
                }
                if (!folderNamex.isEmpty()) {
                    entry += "<div class=\"folderName\">" + context.getString(R.string.folder)
                            + context.getString(R.string.folder_colon)
                            + toHtmlBreaks(TextUtils.htmlEncode(folderNamex)) + "</div>" + crlf;
                }
            }
            entry += "</div>" + crlf;
            writer.write(entry);
            // Reports after every note, so with 4 ids the listener is called with the percentages
            // for 1/4, 2/4, 3/4 and 4/4 as produced by MathUtils.
            updateProgress(i + 1, ids.length);
        }
        writer.write("</body>" + crlf);
        writer.write("</html>" + crlf);
        } finally {
            // Closing in finally releases the file even when a repository call throws partway
            // through.
            writer.close();
        }
        // A cancelled export leaves no partial file behind; the caller sees the cancellation
        // through isCancelled.
        if (isCancelled()) {
            if (output.exists()) output.delete();
        }
    }

    /** Writes the full export to a plain-text file. */
    private void writeText(File output, NotesRepository repository,
            String folderName, long[] ids, DateSortField sortField) throws IOException {
        if (output.exists()) output.delete();
        // Builds the separator from "- " repeated 15 times and places it between notes.
        final String separator = StringUtils.repeat("- ", 15);
        FileOutputStream fos = new FileOutputStream(output);
        // The BOM goes straight to the raw stream before the writer wraps it, so it is the first
        // three bytes of the file.
        fos.write(new byte[] { (byte) 0xef, (byte) 0xbb, (byte) 0xbf }); // UTF-8 BOM
        Writer writer = new OutputStreamWriter(new BufferedOutputStream(fos), "UTF-8");
        try {
            for (int i = 0; i < ids.length; i++) {
                if (isCancelled()) break;
                String entry = "";
                // The separator lives inside entry, which is written only when the note exists, so
                // a missing note adds neither text nor separator.
                if (i > 0) entry += crlf + separator + crlf + crlf;
                Note detail = repository.getNoteDetail(ids[i]);
                if (detail != null) {
                    Calendar date = (sortField == DateSortField.Created)
                            ? detail.getDateCreated() : detail.getDateUpdated();
                    String title    = AppPreferences.isExportToTextFileTitleVisible()  ? detail.getTitle()   : "";
                    // Only the note body is normalised to CRLF; title and folder name are written
                    // as stored.
                    String body     = AppPreferences.isExportToTextFileTextVisible()   ? toCrlf(detail.getContent()) : "";
                    String folderNamex = (AppPreferences.isExportToTextFileFolderVisible() && detail.getFolder() != null)
                            ? FolderNames.getFolderName(detail.getFolder()) : "";
                    if (AppPreferences.isExportToTextFileDateVisible()) {
                        entry += NoteFormatter.formatDate(DateFormatStyle.Long, date) + crlf;
                        entry += NoteFormatter.formatDayAndTime(DateFormatStyle.Long, date) + crlf;
                        if (!title.isEmpty() || !body.isEmpty() || !folderNamex.isEmpty())
                            entry += crlf;
                    }
                    if (!title.isEmpty()) {
                        entry += title + crlf;
                        if (!body.isEmpty() || !folderNamex.isEmpty()) entry += crlf;
                    }
                    if (!body.isEmpty()) {
                        entry += body + crlf;
                        if (!folderNamex.isEmpty()) entry += crlf;
                    }
                    if (!folderNamex.isEmpty()) {
                        entry += context.getString(R.string.folder) +
                                context.getString(R.string.folder_colon) +
                                folderNamex + crlf;
                    }
                    writer.write(entry);
                }
                // Progress advances for every id, including those with no stored note.
                updateProgress(i + 1, ids.length);
            }
        } finally {
            writer.close();
        }
        if (isCancelled()) {
            if (output.exists()) output.delete();
        }
    }

    /** Returns the file extension (without leading dot) for the given type. */
    private String extensionOf(ExportFileType type) {
        // Text and any unlisted type, Unknown included, both map to "txt".
        switch (type) {
            case HTML: return "html";
            case PDF:  return "pdf";
            case Text:
            default:   return "txt";
        }
    }

    /**
     * Returns the {@link File} for exporting a file with the given name and type.
     * Returns {@code null} on IOException.
     */
    private File fileFor(ExportFileType type, String fileName) {
        // Returns null when the type's folder cannot be resolved or created. Callers treat null as
        // "no such file", and uniqueFileName stops searching on it.
        File f = null;
        try {
            switch (type) {
                case HTML: f = htmlFile(fileName);    break;
                case PDF:  f = pdfFile(fileName);            break;
                default:   f = textFile(fileName);    break;
            }
        } catch (IOException e) {
            return null;
        }
        return f;
    }

    /**
     * HTML files use the folder named by ExportSettings.htmlDirName.
     */
    private File htmlFile(String fileName) throws IOException {
        return new File(ExportFiles.exportDirPath(), fileName);
    }

    /**
     * PDF files use the folder named by ExportSettings.pdfDirName.
     */
    private File pdfFile(String fileName) throws IOException {
        return new File(ExportFiles.printDirPath(), fileName);
    }

    /**
     * Text and other types use the folder named by ExportSettings.textDirName.
     */
    private File textFile(String fileName) throws IOException {
        return new File(ExportFiles.backupDirPath(), fileName);
    }

    /** Generates a timestamped default file name, e.g. {@code MyNotes_yyyyMMdd_HHmm.html}. */
    private String defaultFileName(ExportFileType type) {
        // No uniqueness check is made, so two calls within the same minute return the same name.
        return timestampedName(extensionOf(type));
    }

    private String timestampedName(String extension) {
        // Locale.US keeps the digits ASCII whatever the device locale. Calendar.MONTH counts from
        // 0, hence the +1, so month index 2 prints as "03".
        Locale l = Locale.US;
        Calendar c = Calendar.getInstance();
        return  "MyNotes_" +
                String.format(l, "%04d", c.get(Calendar.YEAR)) +
                String.format(l, "%02d", c.get(Calendar.MONTH) + 1) +
                String.format(l, "%02d", c.get(Calendar.DAY_OF_MONTH)) + "_" +
                String.format(l, "%02d", c.get(Calendar.HOUR_OF_DAY)) +
                String.format(l, "%02d", c.get(Calendar.MINUTE)) + "." + extension;
    }

    /** Generates a file name that doesn't conflict with an existing export. */
    private String uniqueFileName(ExportFileType type) {
        // The base is computed once, so every candidate shares the same minute stamp even if the
        // loop crosses a minute boundary.
        String base = timestampedName(extensionOf(type));
        String name = base;
        String ext = extensionOf(type);
        String search = "." + ext;
        // Each pass inserts "_i" before the extension of the base name. After two taken names the
        // result is MyNotes_yyyyMMdd_HHmm_2.txt.
        for (int i = 1; i < Integer.MAX_VALUE; i++) {
            File f = fileFor(type, name);
            // The first pass tests the plain base name, and the loop stops at the first name whose
            // file is absent or whose folder cannot be resolved.
            if (f == null || !f.exists()) break;
            name = base.replace(search, "_" + i + "." + ext);
        }
        return name;
    }

    private void resetProgress() { progress = -1; }

    private String toHtmlBreaks(String content) {
        // CRLF is replaced first so that one Windows line break yields a single <br>; replacing LF
        // alone would leave a stray "\r" before each tag.
        return content.replaceAll(crlf, "<br>").replaceAll(lf, "<br>");
    }

    /**
     * Copies an on-disk export file to a SAF URI and returns an {@link ExportRecord} on success.
     */
    public ExportRecord importToRecord(String fileName, Uri documentUri) {
        // Reads fileName from the "export" location that exportToStorage wrote. The result stays
        // null when the copy reports false, and any exception also empties that location and
        // records the message.
        ExportRecord result = null;
        try {
            String target = PathUtils.combine(ExportFiles.getExportPath(context), fileName);
            File original = new File(target);
            if (StorageUtils2.copyFileToUri(context, original, documentUri)) {
                result = buildRecord(original, documentUri);
            }
        } catch (Exception e) {
            deleteExportDirQuietly();
            setErrorMessage(e.getMessage());
        }
        return result;
    }

    public void setProgressListener(ProgressListener listener) {
        progressListener = listener;
    }

    public void cancel() { cancelled = true; }

    /**
     * Exports selected {@code noteIds} to the given type and optional title.
     * Output goes to the external-storage export directory.
     *
     * @return the generated file name on success, or {@code null} on failure / cancellation
     */
    public String exportSync(NotesRepository repository, ExportFileType type,
            String title, long[] ids, DateSortField sortField) {
        // Each call starts uncancelled, so a cancel() made before this call has no effect on it.
        clearCancelled();
        exporting = true;
        String result = null;
        try {
            // Resetting to -1 first makes the following setProgress(0) reach the listener even if
            // the last export also ended at 0.
            resetProgress();
            setProgress(0);
            // The sync service is stopped before any file work begins.
            SyncScheduler.stopSyncService(context);
            // With no mounted external storage, nothing is written and only the error message is
            // set.
            if (StorageUtils.isExternalStorageMounted()) {
                try {
                    // The chosen name avoids any existing file in the type's folder, for example
                    // adding "_1" when the plain timestamped name is taken.
                    String fileName = uniqueFileName(type);
                    switch (type) {
                        case HTML: writeHtml(htmlFile(fileName), repository, title, ids, sortField); break;
                        case Text: writeText(textFile(fileName), repository, title, ids, sortField); break;
                        // No writer exists for the other types (PDF): fail instead of reporting a
                        // file that was never written.
                        default: throw new IOException("Unsupported export type: " + type);
                    }
                    // A cancelled export returns null even though the writer finished normally and
                    // has already deleted its file.
                    if (!isCancelled()) result = fileName;
                } catch (IOException e) {
                    setErrorMessage(e.getMessage());
                }
            } else {
                setErrorMessage(context.getString(R.string.external_storage_not_mounted));
            }
        } finally {
            // Only IOException is caught here, but the flag is cleared even when another exception
            // escapes.
            exporting = false;
        }
        return result;
    }

    /**
     * Returns {@code true} if a file with the given name exists
     * in the export directory for the given type.
     */
    public boolean exportExists(ExportFileType type, String fileName) {
        File f = fileFor(type, fileName);
        return f != null && f.exists();
    }

    /** Removes any temporary files left behind by a previous export attempt. */
    public void cleanUp() { deleteExportDirQuietly(); }

    public String getErrorMessage() { return statusMessage; }

    public boolean isCancelled() { return cancelled; }

    public boolean isExporting() { return exporting; }

    /** Deletes the export file with the given name from disk. Returns true on success. */
    public boolean deleteExport(ExportFileType type, String fileName) {
        File f = fileFor(type, fileName);
        // False when the folder cannot be resolved, the file is absent, or File.delete fails.
        return f != null && f.exists() && f.delete();
    }

    /**
     * Exports selected notes to the internal/external storage location used
     * by the SAF flow. Returns the export file name when successful, {@code null} otherwise.
     */
    public String exportToStorage(NotesRepository repo, ExportFileType type,
            String title, long[] noteIds, DateSortField sortField) {
        clearCancelled();
        exporting = true;
        String result = null;
        try {
            resetProgress();
            setProgress(0);
            SyncScheduler.stopSyncService(context);
            try {
                // Emptying the location first means it holds at most the one file written below.
                deleteExportFile();
                // A plain timestamped name is enough here because the location was just emptied.
                String fn = defaultFileName(type);
                String target = PathUtils.combine(ExportFiles.getExportPath(context), fn);
                File out = new File(target);
                switch (type) {
                    case HTML: writeHtml(out, repo, title, noteIds, sortField); break;
                    case Text: writeText(out, repo, title, noteIds, sortField); break;
                    default: throw new IOException("Unsupported export type: " + type);
                }
                // The writer has already deleted its output on cancel, and this also clears
                // anything else in the location.
                if (isCancelled()) {
                    deleteExportFile();
                } else {
                    result = fn;
                }
            } catch (IOException e) {
                // On failure the whole location is emptied so that importToRecord cannot later
                // copy a partial file.
                deleteExportDirQuietly();
                setErrorMessage(e.getMessage());
            }
        } finally {
            exporting = false;
        }
        return result;
    }

    /** Renames an export file from {@code oldFileName} to {@code newFileName}. Returns true on success. */
    public boolean renameExport(ExportFileType type, String oldFileName, String newFileName) {
        File oldFile = fileFor(type, oldFileName);
        File newFile = fileFor(type, newFileName);
        // Fails without touching either file when the new name already exists or either folder
        // cannot be resolved; otherwise the result of File.renameTo is returned.
        return oldFile != null && oldFile.exists()
                && newFile != null && !newFile.exists()
                && oldFile.renameTo(newFile);
    }
}

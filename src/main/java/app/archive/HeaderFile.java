package app.archive;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The header entry of a backup: the app id and format version that restore checks, the creation
 * time, and the folder and note counts that size the restore progress bar.
 */
public class HeaderFile extends ArchiveEntry {

    private static final String FILE_NAME = "header.json";
    private static final String APP_ID = "dalbetro.mynotes";
    /**
     * Restore accepts versions up to this one.
     */
    private static final int VERSION = 2;

    private String appId = APP_ID;
    private int version = VERSION;
    private long timestamp;
    private long folderCount;
    private long noteCount;

    public HeaderFile(Context context) {
        super(context, FILE_NAME);
    }

    public HeaderFile(Context context, File file) {
        super(context, file);
    }

    public static boolean isValid(File file) {
        return file.isFile() && FILE_NAME.equals(file.getName());
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Takes the folder count: BackupManager passes NotesRepository.getLastTagId(), which counts
     * the folders.
     */
    public void setLastTagId(long folderCount) {
        this.folderCount = folderCount;
    }

    /**
     * Takes the note count: BackupManager passes NotesRepository.getLastModifiedTime(), which
     * counts the notes.
     */
    public void setLastModifiedTime(long noteCount) {
        this.noteCount = noteCount;
    }

    public String getAppId() {
        return appId;
    }

    public int getVersion() {
        return version;
    }

    public long getFolderCount() {
        return folderCount;
    }

    public long getNoteCount() {
        return noteCount;
    }

    @Override
    public void save() throws IOException {
        JSONObject header = new JSONObject();
        try {
            header.put("appId", appId);
            header.put("version", version);
            header.put("timestamp", timestamp);
            header.put("folderCount", folderCount);
            header.put("noteCount", noteCount);
        } catch (JSONException e) {
            throw new IOException(e.getMessage());
        }
        content = header.toString();
        super.save();
    }

    /**
     * A header that is not JSON reads as an empty app id, so restore rejects it as a foreign file.
     */
    @Override
    public void open() throws IOException {
        super.open();
        try {
            JSONObject header = new JSONObject(content);
            appId = header.optString("appId", "");
            version = header.optInt("version", 0);
            timestamp = header.optLong("timestamp", 0);
            folderCount = header.optLong("folderCount", 0);
            noteCount = header.optLong("noteCount", 0);
        } catch (JSONException e) {
            appId = "";
            version = 0;
        }
    }
}

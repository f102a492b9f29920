package app.archive;

import app.json.JsonCodec;

import android.content.Context;

import java.io.File;
import java.util.Collection;
import java.util.List;

/**
 * The folder list entry of a backup, as the JSON array JsonCodec writes for Drive sync.
 */
public class FolderFile extends ArchiveEntry {

    private static final String FILE_NAME = "folders.json";

    public FolderFile(Context context) {
        super(context, FILE_NAME);
    }

    public FolderFile(Context context, File file) {
        super(context, file);
    }

    public static boolean isValid(File file) {
        return file.isFile() && FILE_NAME.equals(file.getName());
    }

    public void write(Collection folders) {
        content = JsonCodec.foldersToString(folders, false);
    }

    /**
     * Null when nothing was read or the text is not a JSON array.
     */
    public List getFolders() {
        return content != null ? JsonCodec.parseFolders(content) : null;
    }
}

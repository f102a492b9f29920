package app.archive;

import app.json.JsonCodec;

import android.content.Context;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * One chunk of notes in a backup, as the JSON array JsonCodec writes for Drive sync. Chunk "1" is
 * stored as "notes_1.json".
 */
public class NotesFile extends ArchiveEntry {

    private static final Pattern FILE_NAME = Pattern.compile("notes_\\d+\\.json");

    public NotesFile(Context context, String chunkName) {
        super(context, "notes_" + chunkName + ".json");
    }

    public NotesFile(Context context, File file) {
        super(context, file);
    }

    public static boolean isValid(File file) {
        return file.isFile() && FILE_NAME.matcher(file.getName()).matches();
    }

    public void write(Collection notes) {
        content = JsonCodec.notesToString(notes, false);
    }

    /**
     * Folders and tags are looked up by id in the given maps; ids not in them are dropped. Null
     * when nothing was read or the text is not a JSON array.
     */
    public List readNotes(Map folderById, Map tagById) {
        return content != null ? JsonCodec.parseNotes(content, folderById, tagById) : null;
    }

    /**
     * Drops the text read by open(), so a large chunk is not kept while the next one is read.
     */
    public void close() {
        content = null;
    }
}

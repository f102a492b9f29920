/*
 * One note file per key, named notes#<key>.json, holding the notes of that key as JSON content;
 * the version and counts in its description are handled by SyncedListFile. The key comes from the
 * constructor for new files or is parsed back out of the name for listed ones. Notes are parsed
 * with folder and tag maps supplied by the caller.
 */
package app.drive.sync;

import app.about.IdMapBuilder;
import app.about.YearQuarter;
import app.json.JsonCodec;

import android.content.Context;
import android.text.TextUtils;

import com.google.api.services.drive.Drive;

import com.google.api.services.drive.model.File;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NoteFile extends SyncedListFile {

	private final YearQuarter key;

	public static String getFileName(YearQuarter key) {
		return String.format("notes#%s.json", key.toString());
	}

	public static boolean isNoteFile(File file) {
		// Any name beginning with "notes" matches, including names parseKey cannot read.
		return file.getName().startsWith("notes");
	}

	public static YearQuarter parseKey(String fileName) {
		// Splits on '#' or '.': "notes#K.json" gives ["notes","K","json"], three parts, so K
		// becomes the key. A key text containing either character gives more parts, and the result
		// is null.
		String[] parts = fileName.split(String.format("[%s.]", "#"));
		if (parts.length == 3) {
			return new YearQuarter(parts[1]);
		}
		return null;
	}

	@Override
	protected String getFileName() {
		return getFileName(key);
	}

	public Map getNoteMap(Map folderMap, Map tagMap) {
		if (!TextUtils.isEmpty(content)) {
			// The folder and tag maps are passed straight to JsonCodec.parseNotes along with the
			// content.
			List notes = JsonCodec.parseNotes(content, folderMap, tagMap);
			return IdMapBuilder.toMapById(notes);
		}
		return new HashMap<>();
	}

	public YearQuarter getKey() {
		return key;
	}

	public NoteFile(Context context, Drive driveService, YearQuarter key) {
		super(context, driveService, null);
		this.key = key;
	}

	public NoteFile(Context context, Drive driveService, File file) {
		super(context, driveService, file);
		// key is null when the name does not split into exactly three parts.
		key = parseKey(file.getName());
	}

	public void updateNotes(Collection notes) {
		updateCounts(notes);
		content = JsonCodec.notesToString(notes, false);
	}
}

/*
 * The tag list kept as tags.json in Drive; the version and counts in its description are handled
 * by SyncedListFile. The tag JSON sits in the inherited content, filled by download() or
 * updateTags(), and getTagMap parses it on demand into a map keyed by id.
 */
package app.drive.sync;

import app.about.IdMapBuilder;
import app.json.JsonCodec;

import android.content.Context;
import android.text.TextUtils;

import com.google.api.services.drive.Drive;

import com.google.api.services.drive.model.File;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TagListFile extends SyncedListFile {

	public static String getFileName2() {
		return "tags.json";
	}

	public static boolean isTagFile(File file) {
		return file.getName().equals(getFileName2());
	}

	@Override
	protected String getFileName() {
		return getFileName2();
	}

	public Map getTagMap() {
		// Null or empty content gives an empty map instead of a parse error.
		if (!TextUtils.isEmpty(content)) {
			List tags = JsonCodec.parseTasks(content);
			return IdMapBuilder.toMapById(tags);
		}
		return new HashMap<>();
	}

	public TagListFile(Context context, Drive driveService) {
		super(context, driveService, null);
	}

	public TagListFile(Context context, Drive driveService, File file) {
		super(context, driveService, file);
	}

	public void updateTags(Collection tasks) {
		// Counts come from the same collection that is serialized into content, so save() writes a
		// description that agrees with the body.
		updateCounts(tasks);
		content = JsonCodec.tasksToString(tasks, false);
	}

}

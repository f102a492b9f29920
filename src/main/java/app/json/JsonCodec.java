/*
 * Converts folders, tags, notes and reminders between model objects and org.json trees. Most
 * fields are written as a small wrapper object holding the value under "v" and its modification
 * time under "t". The private get*Value and getTimestamp helpers read those wrappers back and fall
 * back to defaults when a field is missing or malformed. Text fields pass through EncodedStrings
 * on both the write and the read side, and a deleted item keeps only its base fields. Parsing
 * notes needs maps from id to already-parsed folders and tags, so folders and tags have to be
 * parsed before notes that refer to them.
 */
package app.json;

import app.notes.Folder;
import app.notes.Note;
import app.notes.Reminder;
import app.notes.SyncItem;
import app.notes.Tag;

import app.crypto.EncodedStrings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonCodec {

    // Fields are stored as {"v": value, "t": modification time}.
    private static JSONObject valueWithTime(Object v, long t) throws JSONException {
        // v may be any JSON value, including a nested JSONObject or JSONArray. If v is null,
        // org.json's put removes "v", leaving only "t"; a note without a reminder produces exactly
        // this.
        JSONObject o = new JSONObject();
        o.put("v", v);
        o.put("t", t);
        return o;
    }

    /**
     * Same shape as valueWithTime but takes a primitive boolean, which is written as a JSON
     * boolean; isDeleted, isStarred and isTrashed use it.
     */
    private static JSONObject boolValueWithTime(boolean v, long t) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("v", v);
        o.put("t", t);
        return o;
    }

    /**
     * getJSONObject throws when name is absent or not an object, and optBoolean gives fallback for
     * a missing or non-boolean v, so all three cases return fallback. Example:
     * {"isStarred":{"v":true,"t":5}} gives true, and {} gives fallback.
     */
    private static boolean getBooleanValue(JSONObject o, String name, boolean fallback) {
        try {
            JSONObject jo = o.getJSONObject(name);
            if (jo != null) {
                return jo.optBoolean("v", fallback);
            }
        }
        catch(JSONException e) {
            // fall through to return fallback
        }
        return fallback;
    }

    /**
     * Same lookup as getBooleanValue but for an int. optInt also returns fallback when v can't be
     * converted, so a position stored as "x" reads back as 0 from the callers here.
     */
    private static int getIntValue(JSONObject o, String name, int fallback) {
        try {
            JSONObject jo = o.getJSONObject(name);
            if (jo != null) {
                return jo.optInt("v", fallback);
            }
        }
        catch(JSONException e) {
            // fall through to return fallback
        }
        return fallback;
    }

    /**
     * Returns the array stored under v, or null when the field, its wrapper or the array is
     * missing; callers null-check the result before iterating.
     */
    private static JSONArray getJsonArrayValue(JSONObject o, String name) {
        try {
            JSONObject jo = o.getJSONObject(name);
            if(jo != null) {
                return jo.optJSONArray("v");
            }
        }
        catch(JSONException e) {
            // fall through to return null
        }
        return null;
    }

    /**
     * Returns the object stored under v, or null. A note written without a reminder has no v, so
     * this returns null and the reminder is left unset.
     */
    private static JSONObject getJsonObjectValue(JSONObject o, String name) {
        try {
            JSONObject jo = o.getJSONObject(name);
            if (jo != null) {
                return jo.optJSONObject("v");
            }
        }
        catch (JSONException e) {
            // fall through to return null
        }
        return null;
    }

    /**
     * Long counterpart of getIntValue, used here for the two note dates and the folder id.
     */
    private static long getLongValue(JSONObject o, String name, long fallback) {
        try {
            JSONObject jo = o.getJSONObject(name);
            if (jo != null) {
                return jo.optLong("v", fallback);
            }
        }
        catch(JSONException e) {
            // fall through to return fallback
        }
        return fallback;
    }

    /**
     * Unlike the other readers this takes no fallback: a missing or non-object field yields the
     * empty string, which the callers then pass to convertText.
     */
    private static String getStringValue(JSONObject o, String name) {
        try {
            JSONObject jo = o.getJSONObject(name);
            if (jo != null) {
                return jo.optString("v");
            }
        }
        catch (JSONException e) {
            // fall through to return ""
        }
        return "";
    }

    /**
     * Reads the "t" member of a wrapped field and gives 0 when it is absent. Every model timestamp
     * is read through this, so fields missing from a record, such as those of a deleted item, get
     * time 0.
     */
    private static long getTimestamp(JSONObject o, String name) {
        try {
            JSONObject jo = o.getJSONObject(name);
            if (jo != null) {
                return jo.optLong("t", 0);
            }
        }
        catch (JSONException e) {
            // fall through to return 0
        }
        return 0;
    }

    /**
     * Writes the two fields every SyncItem shares: "_id" as a plain, unwrapped value, and the
     * wrapped deletion flag with the deletion time as its "t". readBaseFields reads the same two
     * keys back.
     */
    private static void putBaseFields(JSONObject o, SyncItem n) throws JSONException {
        o.put("_id", n.getId());
        o.put("isDeleted", boolValueWithTime(n.isDeleted(), n.getDeletedTimestamp()));
    }

    /**
     * Reminders are flat, with no value/time wrappers. The pattern and priority go under "alarmId"
     * and "notificationId", and reminderFromJson reads the same keys. Dates are epoch milliseconds
     * taken from the reminder's calendars. On JSONException the stack trace is printed and null is
     * returned.
     */
    public static JSONObject reminderToJson(Reminder r) {
        JSONObject result = new JSONObject();
        try {
            result.put("_id", r.getId());
            result.put("reminderDate", r.getDate().getTimeInMillis());
            result.put("markedAsDoneDate", r.getLastFired().getTimeInMillis());
            result.put("alarmId", r.getPattern());
            result.put("notificationId", r.getPriority());
            return result;
        }
        catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String reminderToString(Reminder r) {
        return reminderToString(r, false);
    }

    public static String reminderToString(Reminder r, boolean pretty) {
        return jsonToString(reminderToJson(r), pretty);
    }

    /**
     * A missing "_id" gives -1. The flag and its time both come from the "isDeleted" wrapper, so a
     * record without that wrapper reads as not deleted with time 0.
     */
    private static void readBaseFields(SyncItem n, JSONObject o) {
        n.setId(o.optLong("_id", -1));
        n.setDeleted(getBooleanValue(o,"isDeleted", false));
        n.setDeletedTimestamp(getTimestamp(o, "isDeleted"));
    }

    /**
     * A deleted tag keeps only its base fields, so reading it back gives an empty name and
     * position 0. The name is written through convertTextVersion1, while reading decodes it with
     * convertText.
     */
    public static JSONObject taskToJson(Tag tag) {
        JSONObject result = new JSONObject();
        try {
            putBaseFields(result, tag);
            if (!tag.isDeleted()) {
                result.put("name", valueWithTime(convertTextVersion1(tag.getName()), tag.getNameModified()));
                result.put("position", intValueWithTime(tag.getPosition(), tag.getPositionModified()));
            }
            return result;
        }
        catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String taskToString(Tag tag) {
        return taskToString(tag, false);
    }

    public static String taskToString(Tag tag, boolean pretty) {
        return jsonToString(taskToJson(tag), pretty);
    }

    /**
     * Entries follow the collection's iteration order, and each one is built by taskToJson.
     */
    public static JSONArray tasksToJsonArray(Collection<Tag> tags) {
        JSONArray result = new JSONArray();
        for (Tag tag : tags) {
            result.put(taskToJson(tag));
        }
        return result;
    }

    public static String tasksToString(Collection<Tag> tags, boolean pretty) {
        return jsonArrayToString(tasksToJsonArray(tags), pretty);
    }

    /**
     * With pretty set, the output is indented by 4 spaces per level. A JSONException prints the
     * stack trace and yields the empty string.
     */
    public static String jsonArrayToString(JSONArray j, boolean pretty) {
        try {
            if (pretty) {
                return j.toString(4);
            }
            return j.toString();
        }
        catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Single-object counterpart of jsonArrayToString, with the same 4-space indent and the same
     * empty-string result on error.
     */
    public static String jsonToString(JSONObject j, boolean pretty) {
        try {
            if (pretty) {
                return j.toString(4);
            }
            return j.toString();
        }
        catch (JSONException e) {
            e.printStackTrace();
            return "";
        }

    }

    /**
     * Applied to every text field on the read side, while the write side uses convertTextVersion1.
     * A change to either one affects how names, titles and content round-trip.
     */
    private static String convertText(String text) {
        return EncodedStrings.convert(text);
    }

    /**
     * Passes the fixed extra argument "1" to EncodedStrings.convert for each text field that is
     * written.
     */
    private static String convertTextVersion1(String text) {
        return EncodedStrings.convert("1", text);
    }

    /**
     * Same layout as taskToJson: the base fields are always written, while the name and position,
     * each with its time, are written only while the folder is not deleted.
     */
    public static JSONObject folderToJson(Folder folder) {
        JSONObject result = new JSONObject();
        try {
            putBaseFields(result, folder);
            if (!folder.isDeleted()) {
                result.put("name", valueWithTime(convertTextVersion1(folder.getName()), folder.getNameModified()));
                result.put("position", intValueWithTime(folder.getPosition(), folder.getPositionModified()));
            }
            return result;
        }
        catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String folderToString(Folder folder) {
        return folderToString(folder, false);
    }

    public static String folderToString(Folder folder, boolean pretty) {
        return jsonToString(folderToJson(folder), pretty);
    }

    public static JSONArray foldersToJsonArray(Collection<Folder> folders) {
        JSONArray result = new JSONArray();
        for (Folder folder : folders) {
            result.put(folderToJson(folder));
        }
        return result;
    }

    public static String foldersToString(Collection<Folder> folders) {
        return foldersToString(folders, false);
    }

    public static String foldersToString(Collection<Folder> folders, boolean pretty) {
        return jsonArrayToString(foldersToJsonArray(folders), pretty);
    }

    /**
     * Returns null when input does not parse as a JSON array and an empty list for "[]". Elements
     * that are not objects are skipped by foldersFromJsonArray.
     */
    public static List<Folder> parseFolders(String input) {
        try {
            return foldersFromJsonArray(new JSONArray(input));
        }
        catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * folders and tags map ids to already-parsed items. A null map makes noteFromJson skip that
     * link completely, including setting its timestamp.
     */
    public static List<Note> parseNotes(String input, Map<Long, Folder> folders, Map<Long, Tag> tags) {
        try {
            return notesFromJsonArray(new JSONArray(input), folders, tags);
        }
        catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Tag counterpart of parseFolders, returning null on malformed input in the same way.
     */
    public static List<Tag> parseTasks(String input) {
        try {
            return tasksFromJsonArray(new JSONArray(input));
        }
        catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The setters run between disableTimestamps and enableTimestamps. Each modification time is
     * then set explicitly from that field's own "t" rather than left to the setter.
     */
    public static Folder folderFromJson(JSONObject input) {
        Folder result = new Folder();
        result.disableTimestamps();
        readBaseFields(result, input);
        result.setName(convertText(getStringValue(input, "name")));
        result.setNameModified(getTimestamp(input, "name"));
        result.setPosition(getIntValue(input, "position", 0));
        result.setPositionModified(getTimestamp(input, "position"));
        result.enableTimestamps();
        return result;
    }

    public static List<Folder> foldersFromJsonArray(JSONArray input) {
        List<Folder> result = new ArrayList<Folder>();
        // optJSONObject returns null for entries that are not objects, so [{...}, 5, null] yields
        // a single folder.
        for (int i = 0; i < input.length(); ++i) {
            JSONObject folder = input.optJSONObject(i);
            if (folder != null) {
                Folder temp = folderFromJson(folder);
                if (temp != null) {
                    result.add(temp);
                }
            }
        }
        return result;
    }

    /**
     * Rebuilds a note field by field from the wrapped values and their times. Folder and tag ids
     * are resolved against the given maps, and a nested reminder is built from the wrapped
     * reminder object.
     */
    public static Note noteFromJson(JSONObject input, Map<Long, Folder> folders, Map<Long, Tag> tags) {
        Note result = new Note();
        result.disableTimestamps();
        readBaseFields(result, input);
        // "_created" is a plain long rather than a wrapper; when it is missing the note's date is
        // set to 0 milliseconds, the epoch.
        long created = input.optLong("_created", 0);
        result.getDate().setTimeInMillis(created);
        result.setDateCreated(getLongValue(input, "dateCreated", 0));
        result.setDateCreatedTimestamp(getTimestamp(input, "dateCreated"));
        result.setDateUpdated(getLongValue(input, "dateUpdated", 0));
        result.setDateUpdatedTimestamp(getTimestamp(input, "dateUpdated"));
        result.setTitle(convertText(getStringValue(input, "title")));
        result.setTitleTimestamp(getTimestamp(input, "title"));
        result.setContent(convertText(getStringValue(input, "content")));
        result.setContentTimestamp(getTimestamp(input, "content"));
        result.setStarred(getBooleanValue(input, "isStarred", false));
        result.setStarredTimestamp(getTimestamp(input, "isStarred"));
        result.setTrashed(getBooleanValue(input, "isTrashed", false));
        result.setTrashedTimestamp(getTimestamp(input, "isTrashed"));
        if (folders != null) {
            // The folder id defaults to 0, which is also what noteToJson writes for a note without
            // a folder. Unless folders maps 0, get returns null and the note ends up with no
            // folder.
            result.setFolder(folders.get(getLongValue(input, "folder", 0)));
            result.setFolderTimestamp(getTimestamp(input, "folder"));
        }
        if (tags != null) {
            JSONArray noteTags = getJsonArrayValue(input, "tags");
            if (noteTags != null) {
                // Each entry is read as a long tag id. Non-numeric entries become -1 and ids
                // absent from the map are skipped. Example: v [3, "x", 9] with a map holding only
                // 3 adds one tag.
                for (int i = 0; i < noteTags.length(); ++i) {
                    Tag tag = tags.get(noteTags.optLong(i, -1));
                    if (tag != null) {
                        result.getTags().add(tag);
                    }
                }
            }
            result.setTagsTimestamp(getTimestamp(input, "tags"));
        }
        // A reminder is built only when v holds an object, but the reminder timestamp below is set
        // either way.
        JSONObject noteReminder = getJsonObjectValue(input, "reminder");
        if (noteReminder != null) {
            result.setReminder(reminderFromJson(noteReminder, result.getId()));
        }
        result.setReminderTimestamp(getTimestamp(input, "reminder"));
        result.enableTimestamps();
        return result;
    }

    public static List<Note> notesFromJsonArray(JSONArray input, Map<Long, Folder> folders, Map<Long, Tag> tags) {
        List<Note> result = new ArrayList<Note>();
        for (int i = 0; i < input.length(); ++i) {
            JSONObject note = input.optJSONObject(i);
            if (note != null) {
                Note temp = noteFromJson(note, folders, tags);
                if (temp != null) {
                    result.add(temp);
                }
            }
        }
        return result;
    }

    /**
     * Reads the flat keys written by reminderToJson. A missing "_id", "alarmId" or
     * "notificationId" defaults to -1, and a missing date defaults to 0. The second argument goes
     * straight to setRepeatInterval.
     */
    public static Reminder reminderFromJson(JSONObject input, long repeatInterval) {
        Reminder result = new Reminder();
        result.setRepeatInterval(repeatInterval);
        result.setId(input.optLong("_id", -1));
        result.setDate(input.optLong("reminderDate", 0));
        result.setLastFired(input.optLong("markedAsDoneDate", 0));
        result.setPattern(input.optInt("alarmId", -1));
        result.setPriority(input.optInt("notificationId", -1));
        return result;
    }

    /**
     * Reads the same fields, with the same defaults and the same timestamp bracketing, as
     * folderFromJson, but produces a Tag.
     */
    public static Tag taskFromJson(JSONObject input) {
        Tag result = new Tag();
        result.disableTimestamps();
        readBaseFields(result, input);
        result.setName(convertText(getStringValue(input, "name")));
        result.setNameModified(getTimestamp(input, "name"));
        result.setPosition(getIntValue(input, "position", 0));
        result.setPositionModified(getTimestamp(input, "position"));
        result.enableTimestamps();
        return result;
    }

    public static List<Tag> tasksFromJsonArray(JSONArray input) {
        List<Tag> result = new ArrayList<Tag>();
        for (int i = 0; i < input.length(); ++i) {
            JSONObject tag = input.optJSONObject(i);
            if (tag != null) {
                Tag temp = taskFromJson(tag);
                if (temp != null) {
                    result.add(temp);
                }
            }
        }
        return result;
    }

    /**
     * Int counterpart of valueWithTime, used for the position fields.
     */
    private static JSONObject intValueWithTime(int v, long t) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("v", v);
        result.put("t", t);
        return result;
    }

    /**
     * "_created" is written for every note, deleted or not, as plain milliseconds. All other
     * fields are wrapped with their times and are written only while the note is not deleted.
     */
    public static JSONObject noteToJson(Note note) {
        JSONObject result = new JSONObject();
        try {
            putBaseFields(result, note);
            result.put("_created", note.getDate().getTimeInMillis());
            if (!note.isDeleted()) {
                result.put("dateCreated", longValueWithTime(note.getDateCreated().getTimeInMillis(), note.getDateCreatedTimestamp()));
                result.put("dateUpdated", longValueWithTime(note.getDateUpdated().getTimeInMillis(), note.getDateUpdatedTimestamp()));
                result.put("title", valueWithTime(convertTextVersion1(note.getTitle()), note.getTitleTimestamp()));
                result.put("content", valueWithTime(convertTextVersion1(note.getContent()), note.getContentTimestamp()));
                result.put("isStarred", boolValueWithTime(note.isStarred(), note.getStarredTimestamp()));
                result.put("isTrashed", boolValueWithTime(note.isTrashed(), note.getTrashedTimestamp()));
                // A note without a folder is written with folder id 0, which noteFromJson later
                // looks up in its folder map.
                result.put("folder", longValueWithTime(note.getFolder() != null ? note.getFolder().getId() : 0L, note.getFolderTimestamp()));
                JSONArray tags = new JSONArray();
                // Tags are stored by id only, so reading them back needs a map that holds those
                // tags.
                for (Tag tag : note.getTags()) {
                    tags.put(tag.getId());
                }
                result.put("tags", valueWithTime(tags, note.getTagsTimestamp()));
                // A note without a reminder gets an object with only "t", because put with a null
                // value drops "v". On reading, getJsonObjectValue then returns null and no
                // reminder is set.
                result.put("reminder", valueWithTime(note.getReminder() != null ? reminderToJson(note.getReminder()) : null, note.getReminderTimestamp()));
            }
            return result;
        }
        catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String noteToString(Note note) {
        return noteToString(note, false);
    }

    public static String noteToString(Note note, boolean pretty) {
        return jsonToString(noteToJson(note), pretty);
    }

    public static JSONArray notesToJsonArray(Collection<Note> notes) {
        JSONArray result = new JSONArray();
        for (Note note : notes) {
            result.put(noteToJson(note));
        }
        return result;
    }

    public static String notesToString(Collection<Note> notes) {
        return notesToString(notes, false);
    }

    public static String notesToString(Collection<Note> notes, boolean pretty) {
        return jsonArrayToString(notesToJsonArray(notes), pretty);
    }

    /**
     * Long counterpart of valueWithTime, used for the two note dates and the folder id.
     */
    private static JSONObject longValueWithTime(long v, long t) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("v", v);
        result.put("t", t);
        return result;
    }
}

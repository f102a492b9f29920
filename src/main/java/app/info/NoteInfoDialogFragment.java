/*
 * Fills the list dialog's rows from one of two argument bundles built by the factory methods: a
 * stored note looked up by id, or the created, modified, folder and reminder values passed in
 * directly. collectItems reads whichever form is present and adds rows for created, modified and
 * folder, plus a reminder row when one exists.
 */
package app.info;

import android.os.Bundle;

import app.about.FolderNames;
import app.notes.Folder;
import app.notes.Note;
import app.notes.Reminder;
import app.ui.ListDialogFragment;
import app.util.DateTimeUtils;

import java.util.ArrayList;

import net.dalbetro.android.mynotes.R;

/**
 * Note information: created and modified dates, folder and reminder. The viewer passes a stored
 * note's id; the editor passes the values it is editing (modified is null for a note not saved
 * yet).
 */
public class NoteInfoDialogFragment extends ListDialogFragment {

    public static NoteInfoDialogFragment newInstance(long noteId) {
        NoteInfoDialogFragment fragment = new NoteInfoDialogFragment();
        Bundle args = new Bundle();
        args.putLong("NoteId", noteId);
        fragment.setArguments(args);
        return fragment;
    }

    public static NoteInfoDialogFragment newInstance(java.util.Calendar created, java.util.Calendar modified,
                                                     long folderId, Reminder reminder) {
        NoteInfoDialogFragment fragment = new NoteInfoDialogFragment();
        Bundle args = new Bundle();
        args.putLong("Created", created.getTimeInMillis());
        // An unsaved note is marked by leaving the Modified key out, not by writing a value.
        if (modified != null) {
            args.putLong("Modified", modified.getTimeInMillis());
        }
        args.putLong("FolderId", folderId);
        if (reminder != null) {
            args.putSerializable("Reminder", reminder);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.note_info_title);
    }

    @Override
    protected void collectItems(ArrayList<Item> items) {
        Bundle args = getArguments();
        Long created;
        Long modified;
        Folder folder;
        Reminder reminder;

        // The NoteId key decides the form; an id that finds no note returns before any row is
        // added, so the list is empty.
        if (args.containsKey("NoteId")) {
            Note note = preferences.getNoteDetail(args.getLong("NoteId"));
            if (note == null) {
                return;
            }
            created = note.getDateCreated().getTimeInMillis();
            modified = note.getDateUpdated().getTimeInMillis();
            folder = note.getFolder();
            reminder = note.getReminder();
        } else {
            created = args.getLong("Created");
            // A missing Modified key becomes null, so the row reads as not saved rather than
            // showing time zero.
            modified = args.containsKey("Modified") ? args.getLong("Modified") : null;
            // The default of 0 means a missing key also reads as no folder.
            long folderId = args.getLong("FolderId", 0);
            // 0 stands for no folder.
            folder = folderId != 0 ? preferences.getFolderById(folderId) : null;
            reminder = (Reminder) args.getSerializable("Reminder");
        }

        items.add(new Item(getString(R.string.info_created), formatDateTime(created)));
        items.add(new Item(getString(R.string.info_modified),
                modified != null ? formatDateTime(modified) : getString(R.string.note_info_not_saved)));
        // With no folder the row shows the folder_notes label instead of a folder name.
        items.add(new Item(getString(R.string.note_info_folder),
                folder != null ? FolderNames.getFolderName(folder) : getString(R.string.folder_notes)));
        if (reminder != null) {
            String value = formatDateTime(reminder.getDate().getTimeInMillis());
            // A reminder that has fired keeps its time, wrapped in the reminder done string.
            if (reminder.hasFired()) {
                value = getString(R.string.note_info_reminder_done, value);
            }
            items.add(new Item(getString(R.string.note_info_reminder), value));
        }
    }

    /**
     * The long date and the time of day are joined by one space.
     */
    private static String formatDateTime(long millis) {
        return DateTimeUtils.formatLongDate(millis) + " " + DateTimeUtils.formatTime(millis);
    }
}

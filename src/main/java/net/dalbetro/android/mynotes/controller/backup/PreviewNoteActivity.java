/*
 * Shows one note from a backup in the pager and offers restoring it. The restore menu item opens a
 * DeleteNotesDialogFragment confirm for the current note, and onDeleteConfirmed runs
 * RestoreNotesTask with the chosen replace flag.
 */
package net.dalbetro.android.mynotes.controller.backup;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import net.dalbetro.android.mynotes.R;
import net.dalbetro.android.mynotes.controller.note.NotePagerActivity;

import task.RestoreNotesTask;

/**
 * Activity used to display the preview of a note.
 */
public class PreviewNoteActivity
        extends NotePagerActivity
        implements DeleteNotesDialogFragment.OnDeleteConfirmedListener {

    @Override
    public void onDeleteConfirmed(long[] noteIds, boolean replaceExisting) {
        // Runs the task directly, with no loading dialog, since only the current note's id is
        // passed.
        new RestoreNotesTask(this, noteIds, replaceExisting).execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.preview_note_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (!isLocked()) {
            // Read before the item is checked, so it is fetched for every unlocked selection.
            long noteId = getCurrentNoteId();

            if (item.getItemId() == R.id.action_restore) {
                if (isActionAllowed()) {
                    DeleteNotesDialogFragment.newInstance(noteId).show(getFragmentManager(), "restoreNotesConfirm");
                }
                // A restore tap counts as handled even when isActionAllowed refuses it.
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }
}

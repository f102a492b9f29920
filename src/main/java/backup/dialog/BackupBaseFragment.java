/*
 * Passes its activity and notes repository straight to the DrawerListAdapter constructor and adds
 * nothing else.
 */
package backup.dialog;

import app.ui.BaseToolbarActivity;
import app.ui2.DrawerListAdapter;
import notes.db.NotesRepository;

public class BackupBaseFragment
extends DrawerListAdapter {
    public BackupBaseFragment(BaseToolbarActivity baseToolbarActivity, NotesRepository notesRepository) {
        super(baseToolbarActivity, notesRepository);
    }
}

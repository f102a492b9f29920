package net.dalbetro.android.mynotes.controller.settings.options.notelist;

import android.os.Bundle;
import android.view.MenuItem;

import app.about.BroadcastSender;
import app.ui.BaseToolbarActivity;
import app.ui.notelist.NoteListSettingsFragment;

import net.dalbetro.android.mynotes.R;

/**
 * Hosts the note list options (NoteListSettingsFragment). When it closes after an option that
 * changes the note list, it asks the list to update.
 */
public class NoteListOptionsActivity extends BaseToolbarActivity {

    private NoteListSettingsFragment getSettingsFragment() {
        return (NoteListSettingsFragment) getFragmentManager().findFragmentByTag("noteListOptions");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_options);
        setupToolbar();
        setTitle(R.string.note_list_options_title);
        setHomeButtonEnabled(true);

        if (savedInstanceState == null) {
            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, new NoteListSettingsFragment(), "noteListOptions")
                    .commit();
        }
    }

    // In onPause, not onDestroy: by onDestroy the activity has already destroyed its fragments.
    @Override
    protected void onPause() {
        NoteListSettingsFragment fragment = getSettingsFragment();
        if (isFinishing() && fragment != null && fragment.isNoteListUpdateRequired()) {
            BroadcastSender.sendNoteListUpdateRequired(this);
        }
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

/*
 * Hosts ExportFragment under a toolbar in the shared options layout; the activity only sets up the
 * screen and handles the home arrow.
 */
package net.dalbetro.android.mynotes.controller.settings.options.export;

import android.os.Bundle;
import android.view.MenuItem;

import app.ui.BaseToolbarActivity;

import net.dalbetro.android.mynotes.R;

import settings.export.ExportFragment;

/**
 * Export options: links to the options of each export file type.
 */
public class ExportOptionsActivity extends BaseToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_options);
        setupToolbar();
        setTitle(R.string.export_options_title);
        setHomeButtonEnabled(true);

        // Skipped on recreation, when the fragment manager brings the previous ExportFragment back
        // by itself.
        if (savedInstanceState == null) {
            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, new ExportFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home ends this screen and returns to the one below.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

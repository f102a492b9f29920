/*
 * Hosts OptionsFragment in the shared options layout under a toolbar titled with the options
 * title; all settings logic lives in the fragment.
 */
package net.dalbetro.android.mynotes.controller.settings.options;

import android.os.Bundle;
import android.view.MenuItem;

import app.ui.BaseToolbarActivity;

import net.dalbetro.android.mynotes.R;

import settings.options.OptionsFragment;

/**
 * Hosts the options screen (OptionsFragment): links to the navigation drawer, note list, note,
 * widget and export options.
 */
public class OptionsActivity extends BaseToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_options);
        setupToolbar();
        setTitle(R.string.options_title);
        setHomeButtonEnabled(true);

        // A restored instance already gets its fragment back from the fragment manager, so the
        // fragment is added only when savedInstanceState is null.
        if (savedInstanceState == null) {
            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, new OptionsFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the screen; the rest goes to the base class.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

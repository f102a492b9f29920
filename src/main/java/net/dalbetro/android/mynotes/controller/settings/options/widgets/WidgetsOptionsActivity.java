package net.dalbetro.android.mynotes.controller.settings.options.widgets;

import android.os.Bundle;
import android.view.MenuItem;

import app.ui.BaseToolbarActivity;

import net.dalbetro.android.mynotes.R;

/**
 * Widget options, opened from the options screen. The tree holds no settings fragment for it, so
 * the screen shows only its title.
 */
public class WidgetsOptionsActivity extends BaseToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_options);
        setupToolbar();
        setTitle(R.string.widgets_options_title);
        setHomeButtonEnabled(true);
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

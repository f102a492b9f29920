/*
 * Shows a fixed layout of third-party notices under the toolbar, with no fragment and no state;
 * the home arrow closes it.
 */
package net.dalbetro.android.mynotes.controller.settings.info;

import android.os.Bundle;
import android.view.MenuItem;

import app.ui.BaseToolbarActivity;

import net.dalbetro.android.mynotes.R;

/**
 * Shows the notices of the libraries and fonts the app ships.
 */
public class ThirdPartyNoticesActivity extends BaseToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_third_party_notices);
        setupToolbar();
        setTitle(R.string.title_third_party_notices);
        setHomeButtonEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the screen and returns to whichever screen opened it; other items go to
        // the base class.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

package net.dalbetro.android.mynotes.controller.settings.info;

import android.os.Bundle;
import android.view.MenuItem;

import about.InfoFragment;
import app.ui.BaseToolbarActivity;

import net.dalbetro.android.mynotes.R;

/**
 * Hosts the app information settings (InfoFragment): version and third-party notices. The login
 * screen opens it with IsActivityLockable=false, so it shows while the app is locked.
 */
public class AboutActivity extends BaseToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_options);
        setupToolbar();
        setTitle(R.string.title_about);
        setHomeButtonEnabled(true);

        if (savedInstanceState == null) {
            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, new InfoFragment())
                    .commit();
        }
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

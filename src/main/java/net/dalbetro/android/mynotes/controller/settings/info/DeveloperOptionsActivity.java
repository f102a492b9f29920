package net.dalbetro.android.mynotes.controller.settings.info;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import app.about.AppPreferences;
import app.ui.BaseToolbarActivity;

import net.dalbetro.android.mynotes.R;

/**
 * Hidden screen (20 quick taps on the version in InfoFragment): marks this device as a test
 * device. The flag is the preference-table key IsTestDevice, which AppPreferences reads and
 * writes as isAppLockEnabled/setAppLockEnabled.
 */
public class DeveloperOptionsActivity extends BaseToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_developer_options);
        setupToolbar();
        setTitle(R.string.title_developer_options);
        setHomeButtonEnabled(true);

        CheckBox testDevice = (CheckBox) findViewById(R.id.test_device);
        testDevice.setChecked(AppPreferences.isAppLockEnabled());
        testDevice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPreferences.setAppLockEnabled(isChecked);
            }
        });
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

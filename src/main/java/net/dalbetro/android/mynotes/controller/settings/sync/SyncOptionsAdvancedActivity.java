/*
 * Hosts an AccountSettingsFragment under the tag "syncOptionsAdvanced" and listens on the app's
 * local broadcast channel for two requests raised while deleting hidden app data. One action hands
 * off to AboutHelper.checkPlayServices. The other carries an Intent extra that is launched for
 * result with request code 1, and a RESULT_OK reply makes the activity call clearAppData on the
 * fragment. The receiver is registered in onCreate and unregistered in onDestroy, so it is active
 * for the activity's whole lifetime.
 */
package net.dalbetro.android.mynotes.controller.settings.sync;

import net.dalbetro.android.mynotes.R;

import app.about.AboutHelper;

import app.broadcast.BroadcastSupport;

import app.settings.AccountSettingsFragment;

import app.util.ToastUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;

import app.ui.BaseToolbarActivity;

public class SyncOptionsAdvancedActivity extends BaseToolbarActivity {
    private final BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without an action is ignored; actions outside the two filtered ones fall
            // through both branches and do nothing.
            if (intent.getAction() != null) {
                if (intent.getAction().equals("net.dalbetro.android.mynotes.DELETE_HIDDEN_APP_DATA_GOOGLE_PLAY_SERVICES_REQUIRED")) {
                    AboutHelper.checkPlayServices(SyncOptionsAdvancedActivity.this);
                } else if (intent.getAction().equals("net.dalbetro.android.mynotes.DELETE_HIDDEN_APP_DATA_AUTH_REQUIRED")) {
                    // The activity to start travels under the extra key "Intent". Any exception
                    // from starting it is shown as a short toast carrying its message rather than
                    // propagating.
                    Intent authIntent = intent.getParcelableExtra("Intent");
                    try {
                        startActivityForResult(authIntent, 1);
                    } catch (Exception e) {
                        ToastUtils.showShortToast(SyncOptionsAdvancedActivity.this, e.getMessage());
                    }
                }
            }
        }
    };

    private void unregisterLocalReceiver() {
        BroadcastSupport.getInstance(this).unregisterReceiver(deleteReceiver);
    }

    private AccountSettingsFragment getSyncOptionsFragment() {
        // Uses the same tag the fragment was added with in onCreate; the lookup yields null if no
        // fragment with that tag is attached.
        return (AccountSettingsFragment)getFragmentManager().findFragmentByTag("syncOptionsAdvanced");
    }

    private void registerLocalReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("net.dalbetro.android.mynotes.DELETE_HIDDEN_APP_DATA_GOOGLE_PLAY_SERVICES_REQUIRED");
        filter.addAction("net.dalbetro.android.mynotes.DELETE_HIDDEN_APP_DATA_AUTH_REQUIRED");
        BroadcastSupport.getInstance(this).registerReceiver(deleteReceiver, filter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 matches the one used in the receiver. Only a successful result triggers
        // clearAppData; cancelled or failed results are dropped.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                getSyncOptionsFragment().clearAppData();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync_options_advanced);
        setupToolbar();
        setTitle(R.string.advanced);
        setSubtitleRes(R.string.actionbar_subtitle_more_options);
        setHomeButtonEnabled(true);

        registerLocalReceiver();

        // The fragment is added only on first creation. After recreation the fragment manager
        // restores the existing one, and adding again would stack a second fragment under the same
        // tag.
        if (savedInstanceState == null) {
            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, new AccountSettingsFragment(), "syncOptionsAdvanced")
                    .commit();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy keeps broadcasts from reaching an activity that is
        // being torn down.
        unregisterLocalReceiver();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // There is no default branch, so every item other than home reaches the final return
        // false.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return false;
    }
}

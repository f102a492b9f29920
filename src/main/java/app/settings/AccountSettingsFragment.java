/*
 * Shows which Google account Drive sync uses, lets the user choose another one, and deletes the
 * app's hidden Drive data. onCreate loads the preferences, routes clicks on both of them to
 * onPreferenceClick and fills in the account summary. A chosen account comes back through
 * startActivityForResult and onActivityResult, which stores the name through DriveAccount and
 * refreshes the summary. A confirmed delete runs clearAppData, which lists and deletes the files
 * on a background thread, and showMessage then posts the outcome toast to the UI thread.
 */
package app.settings;

import app.about.BroadcastSender;
import app.auth.AuthRecoverableException;
import app.auth.AuthRequest;
import app.drive.sync.DriveAccount;
import app.drive.sync.GoogleDriveUtils;
import app.sync.SyncAccounts;
import app.ui.BasePreferenceFragment;
import app.util.BackgroundExecutor;
import app.util.Logger2;
import app.util.ToastUtils;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.text.TextUtils;

import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.io.IOException;
import java.util.List;

import net.dalbetro.android.mynotes.R;

/**
 * Advanced sync options, hosted by SyncOptionsAdvancedActivity: the Google account that Drive sync
 * uses (chosen with DriveAccount's picker intent) and the delete of this app's hidden Drive data
 * (every file of the appDataFolder space).
 */
public class AccountSettingsFragment extends BasePreferenceFragment implements Preference.OnPreferenceClickListener {
    /**
     * Only an activity result that carries this code is treated as an account choice.
     */
    private static final int REQUEST_CHOOSE_ACCOUNT = 2;

    private Preference accountPreference;
    private Preference deletePreference;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.settings_sync_advanced);
        accountPreference = findPreference(getString(R.string.pref_key_sync_account));
        deletePreference = findPreference(getString(R.string.pref_key_delete_hidden_app_data));
        accountPreference.setOnPreferenceClickListener(this);
        deletePreference.setOnPreferenceClickListener(this);
        // The summary is filled in at once, so the screen shows the current account before any
        // click.
        updateAccountSummary();
    }

    private void updateAccountSummary() {
        String accountName = new DriveAccount(getActivity()).getAccountName();
        // A null or empty name means no account has been chosen yet, and the "none" summary is
        // shown.
        if (TextUtils.isEmpty(accountName)) {
            accountPreference.setSummary(R.string.pref_summary_sync_account_none);
        } else {
            accountPreference.setSummary(accountName);
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference == accountPreference) {
            try {
                // If no activity can handle the picker intent, the ActivityNotFoundException is
                // caught and its message is shown as a toast instead of ending the screen.
                startActivityForResult(new DriveAccount(getActivity()).getSignInIntent(), REQUEST_CHOOSE_ACCOUNT);
            } catch (ActivityNotFoundException e) {
                ToastUtils.showShortToast(getActivity(), e.getMessage());
            }
            return true;
        } else if (preference == deletePreference) {
            // Nothing is deleted until OK is pressed; Cancel only closes the dialog.
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.pref_title_delete_hidden_app_data)
                    .setMessage(R.string.message_delete_hidden_app_data_confirm)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            clearAppData();
                        }
                    })
                    .show();
            return true;
        }
        // Any other preference returns false, so its default click handling still applies.
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or a missing intent leaves the stored account unchanged.
        if (requestCode == REQUEST_CHOOSE_ACCOUNT && resultCode == Activity.RESULT_OK && data != null) {
            String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            // An empty account name is ignored rather than stored.
            if (!TextUtils.isEmpty(accountName)) {
                new DriveAccount(getActivity()).setAccountName(accountName);
                updateAccountSummary();
            }
        }
    }

    /**
     * Deletes every file of the app's hidden Drive folder in the background. When Drive needs the
     * user's consent first, the host is told through BroadcastSender and calls this again once the
     * consent screen returns OK.
     */
    public void clearAppData() {
        // The background work uses the application context, because the fragment may be detached
        // before the work finishes.
        final Context context = getActivity().getApplicationContext();
        final DriveAccount account = new DriveAccount(context);
        // With no account chosen, it returns before cancelling sync or starting any background
        // work.
        if (TextUtils.isEmpty(account.getAccountName())) {
            ToastUtils.showShortToast(getActivity(), R.string.pref_summary_sync_account_none);
            return;
        }
        // A running sync would write its files again.
        SyncAccounts.cancelSync();
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                int messageId;
                try {
                    Drive drive = new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), account.getCredential())
                            .setRootUrl(GoogleDriveUtils.getRootUrl())
                            .setApplicationName("mynotes")
                            .build();
                    // Listing the files and deleting each one are both passed a count of 3 for the
                    // GoogleDriveUtils retry helpers.
                    List files = GoogleDriveUtils.listFilesWithRetry(context, drive, "", 3);
                    for (Object file : files) {
                        try {
                            GoogleDriveUtils.deleteFileWithRetry(context, drive, (File) file, 3);
                        } catch (IOException e) {
                            // A file that is already gone counts as deleted, and the loop goes on.
                            // Any other IOException ends the loop and leads to the "not deleted"
                            // message.
                            if (!GoogleDriveUtils.isNotFound(e)) {
                                throw e;
                            }
                        }
                    }
                    GoogleDriveUtils.releaseResources(drive);
                    messageId = R.string.message_hidden_app_data_deleted;
                } catch (AuthRecoverableException e) {
                    // Both auth cases return without a toast. The broadcast lets the host resolve
                    // the problem and call clearAppData again.
                    BroadcastSender.sendDeleteHiddenAppDataGooglePlayServicesRequired(context);
                    return;
                } catch (AuthRequest e) {
                    BroadcastSender.sendDeleteHiddenAppDataAuthRequired(context, e);
                    return;
                } catch (IOException e) {
                    // Other failures are logged and reported to the user with the "not deleted"
                    // toast.
                    Logger2.logError("clearAppData: " + e);
                    messageId = R.string.message_hidden_app_data_not_deleted;
                }
                showMessage(messageId);
            }
        });
    }

    private void showMessage(final int messageId) {
        final Activity activity = getActivity();
        // getActivity() is null once the fragment has been detached during the background work; in
        // that case no toast is shown.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.showShortToast(activity, messageId);
                }
            });
        }
    }
}

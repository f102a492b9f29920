/*
 * A security preference screen with three actions: create a PIN, create a password, or clear the
 * lock. The create actions open AppLockSetupDialog or CreateLockDialog with this fragment as the
 * target, so their callbacks arrive here. A successful set finishes the host activity with
 * RESULT_OK, while a dismissal alone leaves the screen open. Clearing resets the lock settings in
 * one transaction, broadcasts the change and finishes the same way.
 */
package app.lock.ui;

import android.app.Activity;
import android.os.Bundle;
import android.preference.Preference;

import app.R;
import app.about.BroadcastSender;
import app.core.LockType;
import app.ui.BasePreferenceFragment;

public class SecuritySettingsFragment extends BasePreferenceFragment
        implements Preference.OnPreferenceClickListener, CreateLockDialog.CreateLockListener,
        AppLockSetupDialog.PinCallback {

    private Preference clearPreference;
    private Preference passwordPreference;
    private Preference pinPreference;

    /**
     * Must run after addPreferencesFromResource, or findPreference returns null and the listener
     * calls fail.
     */
    private void bindPreferences() {
        pinPreference = findPreference(getString(R.string.preference_key_create_pin));
        passwordPreference = findPreference(getString(R.string.preference_key_create_password));
        clearPreference = findPreference(getString(R.string.preference_key_clear_lock));

        pinPreference.setOnPreferenceClickListener(this);
        passwordPreference.setOnPreferenceClickListener(this);
        clearPreference.setOnPreferenceClickListener(this);
    }

    /**
     * Dismissing the PIN dialog without setting a PIN leaves the screen open.
     */
    @Override
    public void onDialogDismissed() {
    }

    @Override
    public void onDismissed() {
    }

    @Override
    public void onPinSet(String pin, String pinHint, String emailAddress, boolean fingerprintEnabled) {
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_security);
        bindPreferences();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // When isHostLocked() is true, the click is reported as handled and nothing happens.
        if (isHostLocked())
            return true;

        if (preference == pinPreference) {
            // The dialog is shown only when isActive() is true; the tags "createPin" and
            // "createPassword" name the dialogs in the FragmentManager.
            if (isActive()) {
                AppLockSetupDialog dialog = AppLockSetupDialog.newInstance(settings.getAccountEmail());
                dialog.setTargetFragment(this, 0);
                dialog.show(getFragmentManager(), "createPin");
            }
        } else if (preference == passwordPreference) {
            if (isActive()) {
                CreateLockDialog dialog = CreateLockDialog.newInstance(settings.getAccountEmail());
                dialog.setTargetFragment(this, 0);
                dialog.show(getFragmentManager(), "createPassword");
            }
        } else if (preference == clearPreference) {
            // NotesRepository's endTransaction() begins the transaction and setConfirmDelete(ok)
            // ends it.
            settings.endTransaction();
            try {
                // Sets the lock type to None and empties the password, template, tag and hint
                // fields; unlike creation, the email and fingerprint settings are not touched.
                settings.setLockType(LockType.None);
                settings.setNoteTemplate("");
                settings.setDefaultTag("");
                settings.setPassword("");
                settings.setBackupPath("");
            } catch (Throwable e) {
                settings.setConfirmDelete(false);
                throw e;
            }
            settings.setConfirmDelete(true);
            BroadcastSender.sendAppLockChanged(getActivity());
            // Sent after the broadcast, so the caller learns of the cleared lock the same way as a
            // newly set one.
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
        return true;
    }

    @Override
    public void onLockCreated(String password, String passwordHint, String emailAddress, boolean fingerprintEnabled) {
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }
}

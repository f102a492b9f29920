package app.ui;

import android.app.Activity;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import base.ActivityBase;
import app.core.AppManager;
import app.core.LaunchType;
import notes.db.NotesRepository;

public class BasePreferenceFragment extends PreferenceFragment implements ChildDialogListener {
	protected AppManager preferenceStore;
	protected LaunchType mode;
	protected NotesRepository settings;
	/**
	 * Number of child dialogs currently open; isActive() is true only at zero, so open and close
	 * calls must pair up.
	 */
	private int activeCount = 0;

	@Override
	public void onChildClosed() {
		activeCount--;
	}

	@Override
	public void onChildOpened() {
		activeCount++;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.preferenceStore = AppManager.getInstance();
		this.preferenceStore.applyLanguage(activity);
		// The mode is always Default here.
		this.mode = LaunchType.Default;
		this.settings = preferenceStore.getSettings();
	}

	public boolean isActive() {
		return activeCount == 0;
	}

	/**
	 * True while the host activity is locked (waiting for the login screen): callers then ignore
	 * the click.
	 */
	protected boolean isHostLocked() {
		Activity activity = getActivity();
		return activity instanceof ActivityBase && ((ActivityBase) activity).isLocked();
	}


	/**
	 * Adds a check box row over a value the app stores itself (not persisted by the preference
	 * framework); changes go to the listener.
	 */
	protected void addCheckBox(PreferenceScreen screen, String key, int titleResId, boolean checked,
			Preference.OnPreferenceChangeListener listener) {
		CheckBoxPreference preference = new CheckBoxPreference(getActivity());
		preference.setKey(key);
		preference.setPersistent(false);
		preference.setTitle(titleResId);
		screen.addPreference(preference);
		preference.setChecked(checked);
		preference.setOnPreferenceChangeListener(listener);
	}
}

/*
 * Runs the note list settings screen. Each checkbox change is written straight to AppPreferences,
 * and summaries are filled from stored values. The date format entry opens
 * DateFormatDialogFragment with this fragment as target, and the font size entry starts
 * NoteListFontSizeActivity for a result. noteListUpdateRequired records whether a setting shown in
 * the note list changed. It is kept across recreation through the saved state bundle and read
 * through isNoteListUpdateRequired. onCreate must inflate prefs_notelist before bindPreferences
 * looks up entries by key.
 */
package app.ui.notelist;

import app.about.AppPreferences;
import app.about.BroadcastSender;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import app.core.DateFormatStyle;

import app.ui.BasePreferenceFragment;

import net.dalbetro.android.mynotes.R;
import net.dalbetro.android.mynotes.controller.settings.options.notelist.NoteListFontSizeActivity;

public class NoteListSettingsFragment extends BasePreferenceFragment
        implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener, DateFormatDialogFragment.OnDateFormatSelectedListener {
    private Preference fontSizePreference;
    private Preference dateFormatPreference;
    private CheckBoxPreference showDatePreference;
    private CheckBoxPreference showTimePreference;
    private CheckBoxPreference showSecondsPreference;
    private CheckBoxPreference showWeekdayPreference;
    private CheckBoxPreference widgetPreference;
    /**
     * Set by date format changes and the four visibility checkboxes. The floating button toggle
     * and font size changes do not set it.
     */
    private boolean noteListUpdateRequired = false;

    /**
     * Reads every shown value from AppPreferences. It runs at the end of bindPreferences, after
     * all fields are assigned, since each updater dereferences its field.
     */
    private void refreshPreferences() {
        updateFontSizeSummary();
        updateDateFormatSummary();
        updateShowDatePreference();
        updateShowTimePreference();
        updateShowSecondsPreference();
        updateShowWeekdayPreference();
        updateWidgetPreference();
    }

    private void updateShowDatePreference() {
        showDatePreference.setChecked(AppPreferences.isNoteListDateVisible());
    }

    /**
     * showWeekdayPreference reflects the folder visibility setting, as bound to
     * noteListShowFolderKey.
     */
    private void updateShowWeekdayPreference() {
        showWeekdayPreference.setChecked(AppPreferences.isNoteListFolderVisible());
    }

    /**
     * showSecondsPreference reflects the text visibility setting, as bound to noteListShowTextKey.
     */
    private void updateShowSecondsPreference() {
        showSecondsPreference.setChecked(AppPreferences.isNoteListTextVisible());
    }

    /**
     * showTimePreference reflects the title visibility setting, as bound to noteListShowTitleKey.
     */
    private void updateShowTimePreference() {
        showTimePreference.setChecked(AppPreferences.isNoteListTitleVisible());
    }

    /**
     * Every key must exist in the inflated XML, or the listener setup below dereferences null. The
     * five cast entries must be CheckBoxPreference for the casts to hold.
     */
    private void bindPreferences() {
        fontSizePreference = findPreference(getString(R.string.noteListFontSizeKey));
        dateFormatPreference = findPreference(getString(R.string.noteListDateFormatKey));
        showDatePreference = (CheckBoxPreference) findPreference(getString(R.string.noteListShowDateKey));
        showTimePreference = (CheckBoxPreference) findPreference(getString(R.string.noteListShowTitleKey));
        showSecondsPreference = (CheckBoxPreference) findPreference(getString(R.string.noteListShowTextKey));
        showWeekdayPreference = (CheckBoxPreference) findPreference(getString(R.string.noteListShowFolderKey));
        widgetPreference = (CheckBoxPreference) findPreference(getString(R.string.floatingActionButtonKey));

        fontSizePreference.setOnPreferenceClickListener(this);
        dateFormatPreference.setOnPreferenceClickListener(this);
        showDatePreference.setOnPreferenceChangeListener(this);
        showTimePreference.setOnPreferenceChangeListener(this);
        showSecondsPreference.setOnPreferenceChangeListener(this);
        showWeekdayPreference.setOnPreferenceChangeListener(this);
        widgetPreference.setOnPreferenceChangeListener(this);

        refreshPreferences();
    }

    /**
     * The title is the floating button title, a bullet, then a description formatted with the
     * date/time label.
     */
    private void updateWidgetPreference() {
        widgetPreference.setChecked(AppPreferences.isFloatingActionButtonVisible());
        widgetPreference.setTitle(
                getString(R.string.titleFloatingButton) + getString(R.string.bullet)
                        + getString(R.string.descriptionFloatingButton, getString(R.string.labelDateTime))
        );
    }

    private void updateFontSizeSummary() {
        // For example, a stored 120 becomes "120%"; "%%" produces the literal percent sign.
        fontSizePreference.setSummary(String.format("%d%%", AppPreferences.getNoteListFontSizePerc()));
    }

    private void updateDateFormatSummary() {
        // There is no default branch, so any other value leaves the summary unchanged.
        switch (AppPreferences.getNoteListDateFormat()) {
            case Long:
                dateFormatPreference.setSummary(R.string.dateFormatLong);
                break;

            case Medium:
                dateFormatPreference.setSummary(R.string.dateFormatMedium);
                break;

            case Short:
                dateFormatPreference.setSummary(R.string.dateFormatShort);
                break;
        }
    }

    @Override
    public void onDateFormatSelected(DateFormatStyle style) {
        AppPreferences.setNoteListDateFormat(style);
        updateDateFormatSummary();
        noteListUpdateRequired = true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the font size activity launch. The result code and data are
        // ignored, so the summary is re-read even when that activity is cancelled.
        switch (requestCode) {
            case 1:
                updateFontSizeSummary();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.prefs_notelist);
        bindPreferences();

        // The flag is restored after bindPreferences, so a recreated screen still reports changes
        // made before recreation.
        if (savedInstanceState != null) {
            noteListUpdateRequired = savedInstanceState.getBoolean("noteListUpdateRequired", false);
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference == showDatePreference) {
            AppPreferences.setNoteListDateVisible((Boolean) newValue);
            noteListUpdateRequired = true;
        } else if (preference == showTimePreference) {
            AppPreferences.setNoteListTitleVisible((Boolean) newValue);
            noteListUpdateRequired = true;
        } else if (preference == showSecondsPreference) {
            AppPreferences.setNoteListTextVisible((Boolean) newValue);
            noteListUpdateRequired = true;
        } else if (preference == showWeekdayPreference) {
            AppPreferences.setNoteListFolderVisible((Boolean) newValue);
            noteListUpdateRequired = true;
        } else if (preference == widgetPreference) {
            AppPreferences.setFloatingActionButtonVisible((Boolean) newValue);
            BroadcastSender.sendFabVisibilityChanged(getActivity());
        }

        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // While isHostLocked() is true, clicks do nothing, but they are still reported as handled.
        if (!isHostLocked()) {
            if (preference == dateFormatPreference) {
                if (isActive()) {
                    DateFormatDialogFragment dialog = DateFormatDialogFragment.newInstance();
                    // Setting the target lets the dialog's onAttach choose this fragment as its
                    // listener. "noteListDateFormat" is the tag it gets in the fragment manager.
                    dialog.setTargetFragment(this, 0);
                    dialog.show(getFragmentManager(), "noteListDateFormat");
                }
            } else if (preference == fontSizePreference) {
                Intent intent = new Intent(getActivity(), NoteListFontSizeActivity.class);
                // Request code 1 is what onActivityResult checks before refreshing the font size
                // summary.
                startActivityForResult(intent, 1);
            }
        }
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key that onCreate reads back.
        outState.putBoolean("noteListUpdateRequired", noteListUpdateRequired);
    }

    public boolean isNoteListUpdateRequired() {
        return noteListUpdateRequired;
    }
}

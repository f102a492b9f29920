/*
 * Builds the note options screen in code: the activity adds one NoteOptionsFragment, whose
 * checkbox and list rows start from the values read from AppPreferences. Each change reaches
 * onPreferenceChange, which writes the new value back through the matching AppPreferences setter
 * and, for options the open note screens display, sends the matching broadcast. List rows then
 * refresh their summary to the chosen label. List rows are built non-persistent, so for them
 * AppPreferences is the only place the value is kept.
 */
package net.dalbetro.android.mynotes.controller.settings.options.note;

import android.content.Context;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.MenuItem;

import app.about.AppPreferences;
import app.about.BroadcastSender;
import app.core.ListVisibility;
import app.core.NoteLimit;
import app.ui.BasePreferenceFragment;
import app.ui.BaseToolbarActivity;

import net.dalbetro.android.mynotes.R;

/**
 * Options of the note viewer and editor. Each change is stored at once and announced with the
 * note broadcasts the open note screens listen to (appearance, black background, keep screen on,
 * info bar, date, text length limit, link types, text size).
 */
@SuppressWarnings("deprecation")
public class NoteOptionsActivity extends BaseToolbarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_options);
		setupToolbar();
		setTitle(R.string.note_options_title);
		setHomeButtonEnabled(true);

		// Only on first creation: after recreation the fragment manager restores the fragment
		// itself, and adding another would stack a second copy in the container.
		if (savedInstanceState == null) {
			getFragmentManager()
					.beginTransaction()
					.add(R.id.container, new NoteOptionsFragment())
					.commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar's home arrow closes the screen instead of navigating up.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The option rows, built in code over AppPreferences (nothing is stored by the preference
	 * framework itself).
	 */
	public static class NoteOptionsFragment extends BasePreferenceFragment implements Preference.OnPreferenceChangeListener {
		/**
		 * Row keys. onPreferenceChange switches on them to pick the setter and broadcast, so each
		 * must be distinct and match the key given to its row.
		 */
		private static final String KEEP_SCREEN_ON = "noteKeepScreenOn";
		private static final String BLACK_BACKGROUND = "noteBlackBackground";
		private static final String DATE_VISIBLE = "noteDateVisible";
		private static final String INFO_BAR = "noteInfoBar";
		private static final String ADD_TITLE = "noteAddTitle";
		private static final String DOUBLE_TAP = "noteDoubleTapToEdit";
		private static final String AUTO_SAVE = "noteAutoSave";
		private static final String TOAST_SAVED = "noteShowToastSaved";
		private static final String LENGTH_LIMIT = "noteTextLengthLimit";
		private static final String LINK_EMAIL = "noteLinkEmailAddress";
		private static final String LINK_WEB = "noteLinkWebAddress";
		private static final String LINK_PHONE = "noteLinkPhoneNumber";
		private static final String TEXT_SIZE = "noteTextSize";

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			Context context = getActivity();
			PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(context);
			setPreferenceScreen(screen);

			addCheckBox(screen, KEEP_SCREEN_ON, R.string.note_option_keep_screen_on, AppPreferences.isNoteKeepScreenOn(), this);
			addCheckBox(screen, BLACK_BACKGROUND, R.string.note_option_black_background, AppPreferences.isNoteBlackBackground(), this);
			addCheckBox(screen, DATE_VISIBLE, R.string.note_option_date_visible, AppPreferences.isNoteDateVisible(), this);

			// Labels come from a resource array and values from ListVisibility names, paired by
			// index, so the array must list its labels in enum order and have as many items.
			// Values are constant names so onPreferenceChange can turn them back with valueOf.
			ListVisibility[] visibilities = ListVisibility.values();
			CharSequence[] visibilityLabels = getResources().getTextArray(R.array.note_info_bar_visibility_labels);
			CharSequence[] visibilityValues = new CharSequence[visibilities.length];
			for (int i = 0; i < visibilities.length; i++) {
				visibilityValues[i] = visibilities[i].name();
			}
			addList(screen, INFO_BAR, R.string.note_option_info_bar, visibilityLabels, visibilityValues,
					AppPreferences.getNoteInfoBarVisibility().name());

			addCheckBox(screen, ADD_TITLE, R.string.note_option_add_title, AppPreferences.isAddTitle(), this);
			addCheckBox(screen, DOUBLE_TAP, R.string.note_option_double_tap_to_edit, AppPreferences.isDoubleTapToEdit(), this);
			addCheckBox(screen, AUTO_SAVE, R.string.note_option_auto_save, AppPreferences.isAutoSave(), this);
			addCheckBox(screen, TOAST_SAVED, R.string.note_option_show_toast_saved, AppPreferences.isNoteShowToastSaved(), this);

			// Labels and values both come from NoteLimit, so the pairs always line up; the value
			// is the constant's name.
			NoteLimit[] limits = NoteLimit.values();
			CharSequence[] limitLabels = new CharSequence[limits.length];
			CharSequence[] limitValues = new CharSequence[limits.length];
			for (int i = 0; i < limits.length; i++) {
				limitLabels[i] = getString(limits[i].getLabelResId());
				limitValues[i] = limits[i].name();
			}
			addList(screen, LENGTH_LIMIT, R.string.note_option_text_length_limit, limitLabels, limitValues,
					AppPreferences.getNoteTextLengthLimit().name());

			addCheckBox(screen, LINK_EMAIL, R.string.note_option_link_email, AppPreferences.isLinkTypeEmailAddressVisible(), this);
			addCheckBox(screen, LINK_WEB, R.string.note_option_link_web, AppPreferences.isLinkTypeWebAddressVisible(), this);
			addCheckBox(screen, LINK_PHONE, R.string.note_option_link_phone, AppPreferences.isLinkTypePhoneNumberVisible(), this);

			// 50% to 200% in steps of 10, as the note list's font size. The labels carry no '%':
			// ListPreference formats its summary with String.format.
			CharSequence[] sizeValues = new CharSequence[16];
			// i = 0 gives "50", i = 5 gives "100", i = 15 gives "200"; the same array serves as
			// labels and as values. A stored size off this grid, say 105, matches no value, so the
			// row starts with no summary.
			for (int i = 0; i < 16; i++) {
				sizeValues[i] = String.valueOf(50 + i * 10);
			}
			addList(screen, TEXT_SIZE, R.string.note_option_text_size, sizeValues, sizeValues,
					String.valueOf(AppPreferences.getViewNoteFontSizePerc()));
		}

		/**
		 * Adds one single-choice row: setPersistent(false) keeps the framework from writing it
		 * under the key, value is the currently stored choice, and the summary shows its paired
		 * label. If value matches none of values, getEntry returns null and the summary stays
		 * empty until a choice is made.
		 */
		private void addList(PreferenceScreen screen, String key, int titleResId, CharSequence[] labels,
							 CharSequence[] values, String value) {
			ListPreference preference = new ListPreference(getActivity());
			preference.setKey(key);
			preference.setPersistent(false);
			preference.setTitle(titleResId);
			preference.setDialogTitle(titleResId);
			preference.setEntries(labels);
			preference.setEntryValues(values);
			screen.addPreference(preference);
			preference.setValue(value);
			preference.setSummary(preference.getEntry());
			preference.setOnPreferenceChangeListener(this);
		}

		/**
		 * Ignored while the screen waits for the login screen.
		 */
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// Returning false refuses the change, so the row keeps its previous value and nothing
			// is stored or sent.
			if (isHostLocked()) {
				return false;
			}

			Context context = getActivity();
			// Checkbox rows deliver a Boolean and list rows the chosen value string; each case
			// casts to what its row sends. Double tap, auto save and the saved toast are only
			// stored, with no broadcast.
			switch (preference.getKey()) {
				case KEEP_SCREEN_ON:
					AppPreferences.setNoteKeepScreenOn((Boolean) newValue);
					BroadcastSender.sendNoteKeepScreenOnChanged(context);
					break;
				case BLACK_BACKGROUND:
					AppPreferences.setNoteBlackBackground((Boolean) newValue);
					BroadcastSender.sendNoteBlackBackgroundChanged(context);
					break;
				case DATE_VISIBLE:
					AppPreferences.setNoteDateVisible((Boolean) newValue);
					BroadcastSender.sendNoteDateVisibilityChanged(context);
					break;
				case INFO_BAR:
					// valueOf parses the constant name used as the entry value; a name not in
					// ListVisibility would throw IllegalArgumentException.
					AppPreferences.setNoteInfoBarVisibility(ListVisibility.valueOf((String) newValue));
					BroadcastSender.sendNoteInformationBarVisibilityChanged(context);
					break;
				case ADD_TITLE:
					AppPreferences.setAddTitle((Boolean) newValue);
					BroadcastSender.sendNoteAppearanceChanged(context);
					break;
				case DOUBLE_TAP:
					AppPreferences.setDoubleTapToEdit((Boolean) newValue);
					break;
				case AUTO_SAVE:
					AppPreferences.setAutoSave((Boolean) newValue);
					break;
				case TOAST_SAVED:
					AppPreferences.setNoteShowToastSaved((Boolean) newValue);
					break;
				case LENGTH_LIMIT:
					AppPreferences.setNoteTextLengthLimit(NoteLimit.valueOf((String) newValue));
					BroadcastSender.sendNoteTextLengthLimitChanged(context);
					break;
				case LINK_EMAIL:
					// setLinkTypesVisible takes all three flags at once, so each link case passes
					// its own new value and re-reads the other two from AppPreferences to keep
					// them unchanged.
					AppPreferences.setLinkTypesVisible((Boolean) newValue, AppPreferences.isLinkTypeWebAddressVisible(), AppPreferences.isLinkTypePhoneNumberVisible());
					BroadcastSender.sendNoteAppearanceChanged(context);
					break;
				case LINK_WEB:
					AppPreferences.setLinkTypesVisible(AppPreferences.isLinkTypeEmailAddressVisible(), (Boolean) newValue, AppPreferences.isLinkTypePhoneNumberVisible());
					BroadcastSender.sendNoteAppearanceChanged(context);
					break;
				case LINK_PHONE:
					AppPreferences.setLinkTypesVisible(AppPreferences.isLinkTypeEmailAddressVisible(), AppPreferences.isLinkTypeWebAddressVisible(), (Boolean) newValue);
					BroadcastSender.sendNoteAppearanceChanged(context);
					break;
				case TEXT_SIZE:
					// Entry values are decimal strings such as "150", parsed back to the percent
					// that setViewNoteFontSizePerc stores.
					AppPreferences.setViewNoteFontSizePerc(Integer.parseInt((String) newValue));
					BroadcastSender.sendNoteAppearanceChanged(context);
					break;
			}

			// The summary was set once in addList and does not follow the value by itself.
			// Returning true lets the row take newValue, and here its summary is refreshed to that
			// value's label. An unknown value clears the summary.
			if (preference instanceof ListPreference) {
				ListPreference list = (ListPreference) preference;
				int index = list.findIndexOfValue((String) newValue);
				preference.setSummary(index >= 0 ? list.getEntries()[index] : null);
			}
			return true;
		}
	}
}

/*
 * Builds the app's info settings screen. The version row shows the version string and counts quick
 * taps, and the third-party notices row opens its activity through an attached intent. Twenty taps
 * in a quick run on the version row open developer options; the tap count and last tap time are
 * kept in fields of this fragment instance.
 */
package about;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;

import app.about.AboutHelper;
import app.ui.BasePreferenceFragment;

import net.dalbetro.android.mynotes.R;
import net.dalbetro.android.mynotes.controller.settings.info.DeveloperOptionsActivity;
import net.dalbetro.android.mynotes.controller.settings.info.ThirdPartyNoticesActivity;

public class InfoFragment extends BasePreferenceFragment implements Preference.OnPreferenceClickListener {
    private long lastClickTime;
    private int clickCount;

    private Preference versionPreference;
    private Preference thirdPartyNoticesPreference;

    private void setUpPreferences() {
        versionPreference = findPreference(getString(R.string.pref_key_version));
        thirdPartyNoticesPreference = findPreference(getString(R.string.pref_key_third_party_notices));

        versionPreference.setOnPreferenceClickListener(this);
        versionPreference.setSummary(AboutHelper.getAppVersionString(getActivity(), false));
        thirdPartyNoticesPreference.setIntent(new Intent(getActivity(), ThirdPartyNoticesActivity.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.settings_info);
        setUpPreferences();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference == versionPreference) {
            // A tap extends the run if it is the first ever (lastClickTime is still 0) or comes
            // less than 250 ms after the previous tap. For example, taps 100 ms apart count 1, 2,
            // 3 and so on, while a 300 ms pause starts the count again at 1.
            if (lastClickTime == 0 || System.currentTimeMillis() - lastClickTime < 250) {
                clickCount++;
            } else {
                clickCount = 1;
            }

            if (clickCount == 20) {
                clickCount = 0;

                // Show developer options.
                startActivity(new Intent(getActivity(), DeveloperOptionsActivity.class));
            }

            // Stamped after the checks, so each gap is measured from the tap just before it, not
            // from the start of the run.
            lastClickTime = System.currentTimeMillis();
        }

        return true;
    }
}

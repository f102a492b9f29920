/*
 * Shows the notification settings screen, with a ringtone choice and a link to the system
 * notification channel settings. onCreate loads the preference XML, looks up the category and both
 * rows, then hides the row that does not apply to the running API level: from Android O the
 * ringtone row is removed, below O the channel row. Tapping the ringtone row checks write
 * permission for external storage, asks for it with request code 1 if it is missing, and opens
 * RingtonePickerDialog with this fragment as target. The dialog then calls onRingtoneChanged so
 * the summary is redrawn.
 */
package app.notification;

import app.about.AppPreferences;
import app.about.NotificationScheduler;

import app.util.UriUtils;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import androidx.core.content.ContextCompat;

import app.tasks.ShowMessageTask;

import app.ui.BaseToolbarActivity;
import app.ui.BasePreferenceFragment;

public class NotificationSettingsFragment extends BasePreferenceFragment implements Preference.OnPreferenceClickListener, RingtonePickerDialog.RingtoneChangeListener {

  private PreferenceCategory category;
  private Preference ringtonePref;
  private Preference channelSettingsPref;

  /**
   * On O and later the ringtone row is removed once and its field set to null, so later calls only
   * hit the first branch. Below O the field stays set, and the summary shows the stored title, or
   * "none".
   */
  private void updateRingtoneSummary() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      if (ringtonePref != null) {
        category.removePreference(ringtonePref);
        ringtonePref = null;
      }
    } else if (AppPreferences.isNotificationRingtoneEmpty()) {
      ringtonePref.setSummary(getString(R.string.sound_none));
    } else {
      Uri cacheUri = Uri.parse(AppPreferences.getNotificationRingtoneUri());
      // A stored URI without a MIME type is treated as stale: the stored ringtone is reset and the
      // summary falls back to "none".
      if (UriUtils.hasMimeType(getActivity(), cacheUri)) {
        ringtonePref.setSummary(AppPreferences.getNotificationRingtoneTitle());
      } else {
        AppPreferences.resetNotificationRingtone();
        ringtonePref.setSummary(getString(R.string.sound_none));
      }
    }
  }

  private void openChannelSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // When the app's notifications are turned off, the general notification settings open
      // instead of the reminder channel.
      if (NotificationScheduler.areNotificationsEnabled()) {
        NotificationScheduler.openReminderChannelSettings(getActivity());
      } else {
        NotificationScheduler.openNotificationSettings(getActivity());
      }
    }
  }

  private void pickRingtone() {
    // The picker opens only when the permission is granted. When it is not, the permission is
    // requested only on M and later; below M nothing happens.
    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
      if (isActive()) {
        RingtonePickerDialog dialog = RingtonePickerDialog.newInstance();
        // The target fragment is how the dialog's onAttach finds this fragment as its
        // RingtoneChangeListener.
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), "notificationSound");
      }
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // Request code 1 is matched in onRequestPermissionsResult, which retries pickRingtone if the
      // permission is granted.
      FragmentPermissions.requestPermissions(this, new String[] {
          Manifest.permission.WRITE_EXTERNAL_STORAGE
      }, 1);
    }
  }

  /**
   * Must run after addPreferencesFromResource, because findPreference only finds keys from the
   * loaded XML. Listeners are set before refreshPreferences, which may null either field.
   */
  private void initPreferences() {
    category = (PreferenceCategory) findPreference(getString(R.string.set_notify_category_key));
    ringtonePref = findPreference(getString(R.string.set_notify_ringtone_key));
    channelSettingsPref = findPreference(getString(R.string.set_notify_channel_key));
    ringtonePref.setOnPreferenceClickListener(this);
    channelSettingsPref.setOnPreferenceClickListener(this);
    refreshPreferences();
  }

  /**
   * Channel settings exist only from O on. The null check makes repeated calls do nothing after
   * the first removal.
   */
  private void removeChannelPreference() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      if (channelSettingsPref != null) {
        category.removePreference(channelSettingsPref);
        channelSettingsPref = null;
      }
    }
  }

  private void refreshPreferences() {
    updateRingtoneSummary();
    removeChannelPreference();
  }

  @Override
  public void onRingtoneChanged() {
    updateRingtoneSummary();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.settings_notification);
    initPreferences();
  }

  @Override
  public boolean onPreferenceClick(Preference preference) {
    // Clicks are ignored while isHostLocked() is true. Returning true reports every click as
    // handled.
    if (!isHostLocked()) {
      // Identity comparison works because the fields hold the instances findPreference returned. A
      // removed row's field is null and never matches.
      if (preference == ringtonePref) {
        pickRingtone();
      } else if (preference == channelSettingsPref) {
        openChannelSettings();
      }
    }
    return true;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      case 1: {
        // An empty result array counts as a denial, and the sound_better message is shown.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          pickRingtone();
        } else {
          // The host activity must be a BaseToolbarActivity, or this cast throws.
          new ShowMessageTask((BaseToolbarActivity) getActivity(), getString(R.string.sound_better), R.string.ok).show();
        }
        break;
      }
    }
  }

}

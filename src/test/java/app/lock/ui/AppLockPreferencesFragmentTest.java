/*
 * Tests AppLockPreferencesFragment in a plain activity after a Pin lock is stored. One test covers
 * the lock delay: choosing it stores it, shows it as the summary, and decides whether a later
 * startApp asks for login, depending on the last touch time. The other covers the fingerprint
 * checkbox and the four checkboxes of AppLockMoreActivity: each toggles its stored flag and shows
 * it again after reopening. settings is the repository that freshProcess returns, and freshProcess
 * is called again before each startApp.
 */
package app.lock.ui;

import static app.lock.ui.SecuritySettingsFragmentTest.clickPreference;
import static net.dalbetro.android.mynotes.controller.login.LoginActivityTest.dialog;
import static net.dalbetro.android.mynotes.controller.login.LoginActivityTest.freshProcess;
import static net.dalbetro.android.mynotes.controller.login.LoginActivityTest.idle;
import static net.dalbetro.android.mynotes.controller.login.LoginActivityTest.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.about.AppPreferences;
import app.core.AppLockDelay;
import app.core.AppManager;
import app.core.LockType;
import notes.db.NotesRepository;

import net.dalbetro.android.mynotes.R;
import net.dalbetro.android.mynotes.controller.login.LoginActivity;
import net.dalbetro.android.mynotes.controller.settings.security.AppLockMoreActivity;

@RunWith(RobolectricTestRunner.class)
public class AppLockPreferencesFragmentTest {

    private NotesRepository settings;
    private Activity host;
    private AppLockPreferencesFragment fragment;

    /** A PIN is set; nothing in the tree hosts the lock preferences, so a plain activity does. */
    @Before
    public void openLockPreferences() {
        settings = freshProcess();
        settings.setLockType(LockType.Pin);
        settings.setNoteTemplate("2468");
        host = Robolectric.buildActivity(Activity.class).setup().get();
        fragment = new AppLockPreferencesFragment();
        // commitNow adds the fragment at once, so its preferences exist when the tests look them
        // up; idle() then runs posted work.
        host.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        idle();
    }

    /** The delay chosen in LockTypeDialog; within it the app opens without login, after it login comes. */
    @Test
    public void lockDelay_withinItNoLogin_afterItLogin() {
        clickPreference(fragment, R.string.pref_app_lock_delay);
        // The appLockDelay list follows AppLockDelay order, so the ordinal of Delay_1_minute is
        // the position clicked.
        shadowOf(dialog(host, "appLockDelay")).clickOnItem(AppLockDelay.Delay_1_minute.ordinal());
        idle();
        assertEquals(AppLockDelay.Delay_1_minute, settings.getLockDelay());
        // The summary must show the chosen delay's label.
        assertEquals(host.getString(R.string.app_lock_delay_1_minute),
                fragment.findPreference(host.getString(R.string.pref_app_lock_delay)).getSummary().toString());

        // The app was left (the last screen stopped) 10 s ago.
        freshProcess();
        // Ten seconds is within the one-minute delay, so startApp returns null and no login intent
        // is started.
        AppPreferences.setLastTouchTime(System.currentTimeMillis() - 10_000);
        assertNull(startApp());

        // The app was left 2 minutes ago.
        freshProcess();
        // 120 seconds exceeds the 60-second delay, so startApp returns an intent for
        // LoginActivity.
        AppPreferences.setLastTouchTime(System.currentTimeMillis() - 120_000);
        Intent login = startApp();
        assertNotNull(login);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
    }

    /**
     * Reads a CheckBoxPreference's checked state by its key string resource.
     */
    private static boolean checked(PreferenceFragment fragment, int keyResId) {
        return ((CheckBoxPreference) fragment.findPreference(fragment.getString(keyResId))).isChecked();
    }

    /** The security table's four "lock also applies to" flags. */
    private boolean[] stored() {
        // The order matches the keys array below: index i pairs a stored flag with keys[i].
        return new boolean[] {settings.isReadOnly(), settings.isPasswordSet(), settings.isPasswordEnabled(), settings.isAutoSyncing()};
    }

    /** The biometric checkbox and the "more settings" checkboxes keep their settings. */
    @Test
    public void lockPreferencesAndMoreSettingsKeepTheirValues() {
        settings.setPasswordRequired(false);
        // With setPasswordRequired(false) stored first, one click on the fingerprint preference
        // must make isNotesEmpty true and show the box checked.
        clickPreference(fragment, R.string.pref_fingerprint);
        assertTrue(settings.isNotesEmpty());
        assertTrue(checked(fragment, R.string.pref_fingerprint));

        AppManager.getInstance().recordUnlock();
        clickPreference(fragment, R.string.pref_more_settings);
        // The click starts AppLockMoreActivity; the test builds that screen from the same intent.
        Intent moreIntent = shadowOf(host).getNextStartedActivity();
        assertEquals(AppLockMoreActivity.class.getName(), moreIntent.getComponent().getClassName());
        AppLockMoreActivity more = Robolectric.buildActivity(AppLockMoreActivity.class, moreIntent).setup().get();
        idle();
        CheckBoxSettingsFragment checkboxes = (CheckBoxSettingsFragment) more.getFragmentManager().findFragmentByTag("appLockMore");
        int[] keys = {R.string.preference_key_use_fingerprint, R.string.preference_key_remember_pin,
                R.string.preference_key_hide_pattern, R.string.preference_key_hide_characters};
        // Each checkbox must start equal to its stored flag, and one click must invert exactly
        // that flag; for example, a flag stored false must read true afterwards.
        boolean[] before = stored();
        for (int i = 0; i < keys.length; i++) {
            assertEquals(before[i], checked(checkboxes, keys[i]));
            clickPreference(checkboxes, keys[i]);
        }
        boolean[] after = stored();
        for (int i = 0; i < keys.length; i++) {
            assertEquals(!before[i], after[i]);
        }

        // A second activity built from the same intent must show the inverted values, so they come
        // from storage rather than from the first screen's views.
        AppLockMoreActivity again = Robolectric.buildActivity(AppLockMoreActivity.class, moreIntent).setup().get();
        idle();
        CheckBoxSettingsFragment reopened = (CheckBoxSettingsFragment) again.getFragmentManager().findFragmentByTag("appLockMore");
        for (int i = 0; i < keys.length; i++) {
            assertEquals(after[i], checked(reopened, keys[i]));
        }
    }
}

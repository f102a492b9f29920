/*
 * Tests LoginActivity's app lock. The create-PIN and create-password wizards run when no lock is
 * set. A biometric prompt unlocks, and fingerprints unlock where BiometricPrompt is marked
 * unavailable. A reset goes through a one-time code mailed through a local server. Before each
 * test, freshProcess clears the lock state the AppManager singleton and AppPreferences keep in
 * fields, and after each test BiometricHelper's availability field is cleared. Locks are written
 * straight into the settings repository. The public static helpers start the app, idle the looper,
 * find tagged dialogs and fill in their fields.
 */
package net.dalbetro.android.mynotes.controller.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import app.about.AppPreferences;
import app.biometric.BiometricHelper;
import app.core.AppManager;
import app.core.LockType;
import app.util.HttpFormPoster;
import notes.db.NotesRepository;
import stubs.mail.OneTimeCodeMailServer;

import net.dalbetro.android.mynotes.R;
import net.dalbetro.android.mynotes.controller.LaunchActivity;
import net.dalbetro.android.mynotes.controller.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Settings repository from the freshly initialised AppManager; lock state is set and checked
     * through it.
     */
    private NotesRepository settings;

    @Before
    public void freshStart() {
        settings = freshProcess();
    }

    /** A fresh process: the app-lock state of the AppManager singleton starts over. */
    public static NotesRepository freshProcess() {
        Application app = RuntimeEnvironment.getApplication();
        AppManager.getInstance().initialize(app);
        // These fields live in a singleton and a static field that outlast one test. Resetting
        // them stops an unlock in an earlier test from letting a later one skip the login.
        ReflectionHelpers.setField(AppManager.getInstance(), "needsAuth", true);
        ReflectionHelpers.setField(AppManager.getInstance(), "lastActivityTime", -1L);
        ReflectionHelpers.setStaticField(AppPreferences.class, "lastTouchTime", null);
        return AppManager.getInstance().getSettings();
    }

    @After
    public void deviceDefaults() {
        // One test forces this static field to false, and without clearing it to null that setting
        // would stay in place for the tests that follow.
        ReflectionHelpers.setStaticField(BiometricHelper.class, "biometricAvailable", null);
    }

    /** LaunchActivity opens the note list; the note list asks for the login when a lock is set. */
    public static Intent startApp() {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Intent listIntent = shadowOf(launch).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), listIntent.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, listIntent).setup().get();
        // Returns what MainActivity started, which is the login intent when a lock is set and null
        // when nothing was started.
        return shadowOf(main).getNextStartedActivity();
    }

    public static void idle() {
        // idleFor also runs tasks posted with a delay of up to one second, not only those already
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    public static AlertDialog dialog(Activity activity, String tag) {
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        // The tag doubles as the failure message, so a missing dialog names itself.
        assertNotNull(tag, fragment);
        return (AlertDialog) fragment.getDialog();
    }

    public static void type(android.app.Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    public static void next(AlertDialog dialog) {
        // The idle after the click lets the wizard move to its next page or finish before the test
        // goes on.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void setPinLock(String pin, String hint, String email, boolean biometrics) {
        settings.setLockType(LockType.Pin);
        settings.setNoteTemplate(pin);
        settings.setDefaultTag(hint);
        settings.setAccountEmail(email);
        // The biometrics flag is stored with setPasswordRequired, and the biometric and
        // fingerprint tests pass true here.
        settings.setPasswordRequired(biometrics);
    }

    /** No lock; create-PIN runs its wizard (PIN, recovery email, biometric page). */
    @Test
    public void firstStartWithNoLock_createPinWizardSetsTheLock() {
        // With no lock, MainActivity starts nothing.
        assertNull("no login without a lock", startApp());

        // Built without an intent, the login screen shows the create instructions, since no lock
        // exists yet.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.layout_createInstructions).getVisibility());
        login.findViewById(R.id.button_createPin).performClick();
        idle();
        AlertDialog wizard = dialog(login, "createPin");
        type(wizard, R.id.enterPin, "4321");
        type(wizard, R.id.enterPinAgain, "4321");
        type(wizard, R.id.pinHint, "reverse");
        // Three pages follow: PIN with its confirmation and hint, then the recovery email, then
        // the biometric checkbox.
        next(wizard);
        type(wizard, R.id.email, "me@example.com");
        next(wizard);
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.app_lock_fingerprint_text).getVisibility());
        ((CheckBox) wizard.findViewById(R.id.enableFingerprint)).setChecked(true);
        next(wizard);

        assertEquals(LockType.Pin, settings.getLockType());
        // The wizard's PIN and hint are expected back from getDeviceId and getStoragePath.
        assertEquals("4321", settings.getDeviceId());
        assertEquals("reverse", settings.getStoragePath());
        assertEquals("me@example.com", settings.getAccountEmail());
        assertTrue(settings.isNotesEmpty());
        assertEquals(View.VISIBLE, login.findViewById(R.id.layout_login).getVisibility());
    }

    /** The create-password wizard cancelled, then skip goes on to the next screen with no lock. */
    @Test
    public void firstStartWithNoLock_passwordWizardCancelled_skipGoesOn() {
        // The screen to open next travels in the "Intent" extra; skip starts it and finishes the
        // login.
        Intent next = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("Intent", next)).setup().get();
        login.findViewById(R.id.button_createPassword).performClick();
        idle();
        AlertDialog wizard = dialog(login, "createPassword");
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.layoutPasswordPage).getVisibility());
        // Cancelling on the first page closes the wizard without setting a lock, which the skip
        // assertions below rely on.
        wizard.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(wizard.isShowing());

        login.findViewById(R.id.button_skip).performClick();
        idle();
        assertEquals(LockType.None, settings.getLockType());
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    /** BiometricPrompt opens by itself on the login screen; a recognised finger unlocks. */
    @Test
    public void biometricPromptUnlocks() {
        setPinLock("1234", "", "", true);
        Intent loginIntent = startApp();
        assertEquals(LoginActivity.class.getName(), loginIntent.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        idle();
        // No button is pressed before this check, so the prompt must open by itself.
        assertNotNull("prompt shown", ShadowBiometricPrompt.getCurrentPrompt());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        assertTrue(login.isFinishing());
    }

    /** On a device without BiometricPrompt support the fingerprint path unlocks. */
    @Test
    public void fingerprintUnlocksWhereBiometricPromptIsMissing() {
        // Marking BiometricPrompt unavailable sends the activity down the fingerprint path. That
        // path also needs the permission, detected hardware and at least one enrolled fingerprint
        // before its button shows.
        ReflectionHelpers.setStaticField(BiometricHelper.class, "biometricAvailable", false);
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        FingerprintManager fingerprints = context.getSystemService(FingerprintManager.class);
        ShadowFingerprintManager fingerprintShadow = Shadow.extract(fingerprints);
        fingerprintShadow.setIsHardwareDetected(true);
        fingerprintShadow.setDefaultFingerprints(1);
        setPinLock("1234", "", "", true);

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idle();
        assertEquals(View.VISIBLE, login.findViewById(R.id.button_fingerprint).getVisibility());
        fingerprintShadow.authenticationSucceeds();
        idle();
        assertTrue(login.isFinishing());
    }

    /** Reset mails a one-time code through the stand-in; a wrong code is refused, the mailed one clears the lock. */
    @Test
    public void resetWithMailedOneTimeCode() throws Exception {
        OneTimeCodeMailServer server = OneTimeCodeMailServer.start();
        // Points HttpFormPoster at the local server; the finally block clears the property and
        // stops the server even if an assertion fails.
        System.setProperty(HttpFormPoster.ENDPOINT_SETTING, server.getEndpointUrl());
        try {
            AppPreferences.setOneTimeCodeSendTime(0);
            setPinLock("1234", "", "me@example.com", false);
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            // Pressing confirm on the login screen is expected to bring up the reset dialog.
            login.findViewById(R.id.button_confirm).performClick();
            idle();
            AlertDialog reset = dialog(login, "resetPinOrPassword");
            reset.findViewById(R.id.requestCodeButton).performClick();
            // The code goes out on a background task; its result comes back to the main thread.
            for (int i = 0; i < 300 && (server.getLastCode() == null
                    || login.getFragmentManager().findFragmentByTag("sendOneTimeCode") != null); i++) {
                idle();
                Thread.sleep(100);
            }
            idle();
            String code = server.getLastCode();
            assertNotNull("code mailed", code);
            assertEquals("me@example.com", server.getSentCodes().get(0).email);

            // The wrong code is chosen to differ from the mailed one: 000000, or 111111 if 000000
            // is what was mailed.
            type(reset, R.id.password, "000000".equals(code) ? "111111" : "000000");
            next(reset);
            // A refused code puts an error on the field and leaves the PIN lock in place.
            assertNotNull(((EditText) reset.findViewById(R.id.password)).getError());
            assertEquals(LockType.Pin, settings.getLockType());

            type(reset, R.id.password, code);
            next(reset);
            assertEquals(LockType.None, settings.getLockType());
            assertEquals("", settings.getDeviceId());
            assertEquals(View.VISIBLE, login.findViewById(R.id.layout_createInstructions).getVisibility());
        } finally {
            System.clearProperty(HttpFormPoster.ENDPOINT_SETTING);
            server.stop();
        }
    }
}

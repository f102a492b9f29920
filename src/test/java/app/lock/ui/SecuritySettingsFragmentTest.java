/*
 * Tests the security settings screen end to end: a row of SecuritySettingsFragment is tapped, the
 * PIN or password wizard that opens is driven page by page, and the lock saved in the repository
 * is then checked through the login screen that the next app start asks for. Each test starts from
 * the repository that freshProcess returns and a bare host activity set up before it. The refusal
 * tests never get past the wizard, so they check that the lock type is still None. The helpers
 * dialog, type, next, idle and startApp are shared with the login tests.
 */
package app.lock.ui;

import static net.dalbetro.android.mynotes.controller.login.LoginActivityTest.dialog;
import static net.dalbetro.android.mynotes.controller.login.LoginActivityTest.freshProcess;
import static net.dalbetro.android.mynotes.controller.login.LoginActivityTest.idle;
import static net.dalbetro.android.mynotes.controller.login.LoginActivityTest.next;
import static net.dalbetro.android.mynotes.controller.login.LoginActivityTest.startApp;
import static net.dalbetro.android.mynotes.controller.login.LoginActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.LockType;
import notes.db.NotesRepository;

import net.dalbetro.android.mynotes.R;
import net.dalbetro.android.mynotes.controller.login.LoginActivity;

@RunWith(RobolectricTestRunner.class)
public class SecuritySettingsFragmentTest {

    /**
     * Repository returned by freshProcess; the lock type and password that the wizards save are
     * read back from it.
     */
    private NotesRepository settings;
    /**
     * Hosts the fragment, so its result code and finishing state show whether a wizard or the
     * clear action completed.
     */
    private Activity host;
    private SecuritySettingsFragment fragment;

    /** Nothing in the tree hosts the security settings: a plain activity does, as a settings screen would. */
    @Before
    public void openSecuritySettings() {
        settings = freshProcess();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        fragment = new SecuritySettingsFragment();
        // commitNow attaches the fragment at once, so its preference list exists before the first
        // clickPreference; idle then runs anything it posted.
        host.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        idle();
    }

    /** Taps the preference's row in the fragment's list. */
    static void clickPreference(PreferenceFragment fragment, int keyResId) {
        Preference preference = fragment.findPreference(fragment.getString(keyResId));
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The match is by identity, not equality, so only the fragment's own preference object
            // selects its row.
            if (adapter.getItem(i) == preference) {
                list.performItemClick(null, i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        // Reached only when no adapter row holds the preference, for example when it is hidden or
        // not in this fragment.
        throw new AssertionError("no row for " + preference);
    }

    /**
     * Asks the app to start and insists that the returned intent opens LoginActivity, then builds
     * that activity from the same intent.
     */
    private LoginActivity nextStartAsksForLogin() {
        // startApp yields null when no login is needed, as clearLock_nextStartShowsNoLogin relies
        // on.
        Intent loginIntent = startApp();
        assertNotNull("login asked", loginIntent);
        assertEquals(LoginActivity.class.getName(), loginIntent.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
    }

    private static EditText input(LoginActivity login) {
        return login.findViewById(R.id.editText_password);
    }

    /** A PIN from the security settings; the next start asks for it. */
    @Test
    public void pinFromSettings_wrongPinRefused_rightPinOpensTheList() {
        clickPreference(fragment, R.string.preference_key_create_pin);
        // The wizard is the dialog that the create-PIN row shows under the tag createPin; the PIN
        // goes in both fields the same.
        AlertDialog wizard = dialog(host, "createPin");
        type(wizard, R.id.enterPin, "2468");
        type(wizard, R.id.enterPinAgain, "2468");
        // The wizard has three pages, so three presses of next save the PIN and close it.
        next(wizard);
        next(wizard);
        next(wizard);
        assertEquals(LockType.Pin, settings.getLockType());
        // The host gets RESULT_OK and finishes only after the wizard has saved the lock.
        assertEquals(Activity.RESULT_OK, shadowOf(host).getResultCode());
        assertTrue(host.isFinishing());

        LoginActivity login = nextStartAsksForLogin();
        assertEquals(View.VISIBLE, login.findViewById(R.id.layout_login).getVisibility());
        input(login).setText("1357");
        // A wrong PIN is only checked on the IME done action; it shows the invalid PIN message in
        // the error view and keeps the login open.
        input(login).onEditorAction(EditorInfo.IME_ACTION_DONE);
        TextView error = login.findViewById(R.id.textView_error);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(login.getString(R.string.login_invalid_pin_message), error.getText().toString());
        assertFalse(login.isFinishing());

        // The right PIN is accepted as soon as it is in the field, with no done action; idling
        // lets the login finish.
        input(login).setText("2468");
        idle();
        assertTrue(login.isFinishing());
    }

    /** A password from the security settings; the login screen takes it and shows its hint. */
    @Test
    public void passwordFromSettings_hintPopup_rightPasswordUnlocks() {
        // Same flow as the PIN test, but through the create-password row and its three-page
        // wizard.
        clickPreference(fragment, R.string.preference_key_create_password);
        AlertDialog wizard = dialog(host, "createPassword");
        type(wizard, R.id.editTextPassword, "secret word");
        type(wizard, R.id.editTextPasswordConfirm, "secret word");
        type(wizard, R.id.editTextPasswordHint, "what you whisper");
        // The first page takes the password, its confirmation and a hint; the second takes the
        // email address.
        next(wizard);
        type(wizard, R.id.editTextEmail, "me@example.com");
        next(wizard);
        next(wizard);
        assertEquals(LockType.Password, settings.getLockType());
        assertEquals("secret word", settings.getPassword());
        // The hint typed on the first page is what getLastError returns, and getDeviceId stays
        // empty even though an email was entered.
        assertEquals("what you whisper", settings.getLastError());
        assertEquals("", settings.getDeviceId());
        assertTrue(host.isFinishing());

        LoginActivity login = nextStartAsksForLogin();
        // For a password lock the login field is a masked text field rather than a number field.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, input(login).getInputType());
        // Confirming with nothing typed shows a popup whose top line is the saved hint and whose
        // bottom view is visible.
        login.findViewById(R.id.button_confirm).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        View popupView = popup.getContentView();
        assertEquals("what you whisper", ((TextView) popupView.findViewById(R.id.popup_text_top)).getText().toString());
        assertEquals(View.VISIBLE, popupView.findViewById(R.id.popup_text_bottom).getVisibility());

        // Typing the right password is enough: after idling, the popup is gone and the login
        // finishes.
        input(login).setText("secret word");
        idle();
        assertFalse(popup.isShowing());
        assertTrue(login.isFinishing());
    }

    /** Clearing the lock in the security settings; the next start shows no login. */
    @Test
    public void clearLock_nextStartShowsNoLogin() {
        // A PIN lock is set straight in the repository, with setNoteTemplate holding the PIN, so
        // there is a lock for the clear row to remove.
        settings.setLockType(LockType.Pin);
        settings.setNoteTemplate("2468");
        // The clear row acts at once, with no confirming dialog, and finishes the host.
        clickPreference(fragment, R.string.preference_key_clear_lock);
        assertEquals(LockType.None, settings.getLockType());
        assertEquals("", settings.getDeviceId());
        assertTrue(host.isFinishing());
        // With the lock cleared, startApp returns no login intent.
        assertNull(startApp());
    }

    /** The PIN wizard refuses a short PIN, a repeated PIN that differs, a hint equal to the PIN and a bad email. */
    @Test
    public void pinWizardRefusals() {
        clickPreference(fragment, R.string.preference_key_create_pin);
        AlertDialog wizard = dialog(host, "createPin");
        EditText pin = wizard.findViewById(R.id.enterPin);
        // A three-digit PIN is too short even when it is repeated the same.
        type(wizard, R.id.enterPin, "123");
        type(wizard, R.id.enterPinAgain, "123");
        next(wizard);
        // The refused PIN gets an error and its field is emptied, and the wizard stays on the PIN
        // page.
        assertNotNull(pin.getError());
        assertEquals("", pin.getText().toString());
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.pinContent).getVisibility());

        type(wizard, R.id.enterPin, "1234");
        type(wizard, R.id.enterPinAgain, "1235");
        next(wizard);
        // After a mismatch the error is on the first PIN field, not on the repeat field.
        assertEquals(wizard.getContext().getString(R.string.pins_not_match), pin.getError().toString());
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.pinContent).getVisibility());

        type(wizard, R.id.enterPin, "1234");
        type(wizard, R.id.enterPinAgain, "1234");
        // A hint equal to the PIN is refused on the hint field while the PIN itself is valid.
        type(wizard, R.id.pinHint, "1234");
        next(wizard);
        assertNotNull(((EditText) wizard.findViewById(R.id.pinHint)).getError());
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.pinContent).getVisibility());

        // With the hint emptied the first page passes, so the next refusal comes from the email
        // page.
        type(wizard, R.id.pinHint, "");
        next(wizard);
        type(wizard, R.id.email, "not an address");
        next(wizard);
        assertNotNull(((EditText) wizard.findViewById(R.id.email)).getError());
        // The email error keeps the wizard on its app_lock_text page, and nothing has been saved
        // or finished.
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.app_lock_text).getVisibility());
        assertEquals(LockType.None, settings.getLockType());
        assertFalse(host.isFinishing());
    }

    /** The password wizard refuses an empty, a short and a mismatched password, a hint equal to it and a bad email. */
    @Test
    public void passwordWizardRefusals() {
        clickPreference(fragment, R.string.preference_key_create_password);
        AlertDialog wizard = dialog(host, "createPassword");
        EditText password = wizard.findViewById(R.id.editTextPassword);
        // Pressing next with every field empty reports the empty-password message.
        next(wizard);
        assertEquals(wizard.getContext().getString(R.string.error_empty_password), password.getError().toString());

        // A three-character password is refused and its field emptied, like the short PIN.
        type(wizard, R.id.editTextPassword, "abc");
        type(wizard, R.id.editTextPasswordConfirm, "abc");
        next(wizard);
        assertNotNull(password.getError());
        assertEquals("", password.getText().toString());

        // The password field is typed again because the short-password refusal emptied it.
        type(wizard, R.id.editTextPassword, "abcd");
        type(wizard, R.id.editTextPasswordConfirm, "abce");
        next(wizard);
        assertEquals(wizard.getContext().getString(R.string.error_password_mismatch), password.getError().toString());

        type(wizard, R.id.editTextPassword, "abcd");
        type(wizard, R.id.editTextPasswordConfirm, "abcd");
        // A hint equal to the password is refused while the password page stays shown.
        type(wizard, R.id.editTextPasswordHint, "abcd");
        next(wizard);
        assertNotNull(((EditText) wizard.findViewById(R.id.editTextPasswordHint)).getError());
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.layoutPasswordPage).getVisibility());

        type(wizard, R.id.editTextPasswordHint, "");
        next(wizard);
        // An address with nothing after the at sign is refused on the email page, and no lock type
        // is stored.
        type(wizard, R.id.editTextEmail, "me@");
        next(wizard);
        assertNotNull(((EditText) wizard.findViewById(R.id.editTextEmail)).getError());
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.layoutEmailPage).getVisibility());
        assertEquals(LockType.None, settings.getLockType());
    }
}

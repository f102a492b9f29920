/*
 * Runs a lock screen for the app. With no protection set, it offers to create a PIN or password or
 * to skip; otherwise it unlocks when the typed text equals the stored value or a fingerprint is
 * accepted. onCreate loads the protection type, expected value and hint from Settings. onResume
 * starts fingerprint listening and picks the visible layout through updateModeViews, and onPause
 * stops listening and closes popups. Every unlock path (text watcher, Enter key, IME Done,
 * fingerprint) ends in attemptLogin, which then leaves through proceedAfterLogin. The create and
 * reset dialogs call back into setLoginMode or onSecurityRemoved, which switch the mode in place
 * without restarting the activity.
 */
package net.dalbetro.android.mynotes.controller;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.Space;
import android.widget.TextView;

import net.dalbetro.android.mynotes.R;
import net.dalbetro.android.mynotes.model.PasswordType;
import net.dalbetro.android.mynotes.controller.settings.security.CreatePasswordDialog;
import net.dalbetro.android.mynotes.controller.settings.security.CreatePinDialog;
import net.dalbetro.android.mynotes.controller.settings.security.ResetPinOrPasswordDialog;
import net.dalbetro.android.mynotes.settings.Settings;
import net.dalbetro.android.mynotes.fingerprint.FingerprintManager;
import net.dalbetro.android.mynotes.util.ActivityUtils;
import net.dalbetro.android.util.MessageUtils;
import net.dalbetro.android.util.ViewUtils;

/**
 * Receives callbacks from the create-PIN, create-password and reset dialogs and from the
 * fingerprint manager, and all of them change the same mode fields that updateModeViews reads.
 */
public class LoginActivity extends BaseActivity
        implements ResetPinOrPasswordDialog.ResetPinOrPasswordListener, CreatePasswordDialog.CreatePasswordListener,
        CreatePinDialog.CreatePinListener, FingerprintManager.FingerprintListener {

    /**
     * Bundle key for the launched flag, so a recreated activity that has already started the
     * return intent skips its setup.
     */
    private static final String KEY_LAUNCHED = "isLaunched";
    /**
     * Milliseconds the hint popup stays visible before hidePopupRunnable dismisses it.
     */
    private static final long HINT_POPUP_TIME = 3500L;

    private Settings settings;

    private FingerprintManager fingerprintManager;

    /**
     * Selects the screen mode: None shows the create/skip layout, Pin or Password shows the entry
     * field.
     */
    private PasswordType passwordType;
    /**
     * Stored PIN or password that the typed text must equal exactly; it stays empty when the type
     * is None.
     */
    private String expectedValue = "";
    private String passwordHint = "";
    private String recoveryEmail = "";
    private boolean fingerprintEnabled = false;
    /**
     * Lets the global layout listener check the hint width at most once per mode; setLoginMode
     * clears it so the new hint is checked again.
     */
    private boolean textScaleChecked = false;

    /**
     * Replaced each time a popup is shown, and kept so dismissHintPopup can cancel the pending
     * auto-dismiss.
     */
    private Handler handler;

    private PopupWindow popupWindow;

    /**
     * Stays false while a create dialog is open, so a second tap cannot open another dialog or
     * trigger skip; the dialog callbacks set it back to true.
     */
    private boolean clickable = true;
    /**
     * One-shot guard for attemptLogin; nothing in this class sets it back to true, so later
     * matches after the first unlock do nothing.
     */
    private boolean canLogin = true;
    /**
     * True once the return intent has been started for a result; this activity then only waits to
     * relay that result.
     */
    private boolean launched = false;
    /**
     * Taken from the launch intent only on a fresh start, and used up by the first focus of the
     * password field.
     */
    private boolean showKeyboardOnStart = false;

    private final Runnable hidePopupRunnable = new Runnable() {
        @Override
        public void run() {
            dismissHintPopup();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the return intent was already launched, onCreate returns before setContentView and
        // leaves settings null. The null checks in updateModeViews and updateFingerprintState
        // cover this layout-less state.
        if (savedInstanceState != null) {
            launched = savedInstanceState.getBoolean(KEY_LAUNCHED);
            if (launched) {
                return;
            }
        } else {
            // Keeps the keyboard hidden at first; the focus listener shows it after a 350 ms delay
            // when the field first gains focus.
            showKeyboardOnStart = shouldShowKeyboardWithDelay();
            if (showKeyboardOnStart) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
        }

        settings = NotesApp.getSettings();
        passwordType = settings.getPasswordType();
        recoveryEmail = settings.getRecoveryEmail();

        // For any other type, the expected value and hint keep their empty defaults.
        if (passwordType == PasswordType.Password) {
            expectedValue = settings.getPassword();
            passwordHint = settings.getPasswordHint();
        } else if (passwordType == PasswordType.Pin) {
            expectedValue = settings.getPin();
            passwordHint = settings.getPinHint();
        }

        setContentView(R.layout.activity_login);
        ActivityUtils.setupActivity(this);

        // setupPasswordField must run after setContentView because it looks up the field by id.
        setupPasswordField();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Fingerprint listening is only started for Pin or Password, so it is only stopped for
        // those types.
        if (passwordType != PasswordType.None) {
            stopFingerprintListening();
        }

        dismissHintPopup();
        dismissMessage();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (passwordType != PasswordType.None) {
            // Listening restarts on each resume because onPause stopped it. It must come before
            // updateModeViews, which reads the fingerprintEnabled value this call sets.
            updateFingerprintState();
        }

        updateModeViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(KEY_LAUNCHED, launched);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch-down that reaches the activity, not a child view, closes the hint popup.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            dismissHintPopup();
        }

        return super.onTouchEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // With no return intent and not the task root, Back sends the whole task to the
                // background instead of closing the lock screen; returning true consumes the key.
                if (!hasReturnIntent() && !isTaskRoot()) {
                    moveTaskToBack(true);
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_MENU:
                // The Menu key is consumed so it has no effect on this screen.
                return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open hint popup and only goes back on a later press.
        if (isHintPopupShowing()) {
            dismissHintPopup();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 is the one proceedAfterLogin uses. The launched activity's result is
        // passed on to this activity's caller, and the lock screen closes.
        if (requestCode == 1) {
            setResult(resultCode, data);
            finish();
        }
    }

    public void onPasswordFrameClick(View view) {
        ViewUtils.showKeyboard(this);
    }

    /**
     * Shows the hint popup when a hint exists, with a reset link only if a recovery email is set.
     * With no hint but an email it opens the reset dialog directly, and with neither it does
     * nothing. The email is read from settings here, not from the recoveryEmail field.
     */
    public void onForgotPasswordButtonClick(View view) {
        if (isClickLocked()) {
            return;
        }

        boolean isRecoveryEmailEmpty = TextUtils.isEmpty(settings.getRecoveryEmail());
        boolean isPasswordHintEmpty = TextUtils.isEmpty(passwordHint);

        if (!isPasswordHintEmpty) {
            // Double event protection
            if (popupWindow != null) {
                return;
            }

            // Inflated without a parent because the popup window hosts the view.
            View contentView = getLayoutInflater().inflate(R.layout.popup_forgot_pin_or_password, null);

            TextView tvHintInfo = (TextView) contentView.findViewById(R.id.tvPinOrPasswordHintInfo);
            TextView tvHint = (TextView) contentView.findViewById(R.id.tvPinOrPasswordHint);
            TextView tvForgotPinOrPassword = (TextView) contentView.findViewById(R.id.tvForgotPinOrPassword);

            if (passwordType == PasswordType.Pin) {
                tvHintInfo.setText(getString(R.string.pin_hint));
                tvForgotPinOrPassword.setText(getString(R.string.forgot_pin));
            } else {
                tvHintInfo.setText(getString(R.string.password_hint));
                tvForgotPinOrPassword.setText(getString(R.string.forgot_password));
            }

            tvHint.setText(passwordHint);

            if (!isRecoveryEmailEmpty) {
                tvForgotPinOrPassword.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showResetDialog();

                        // The popup is closed 500 ms after the reset dialog is requested, so it
                        // stays visible briefly behind the dialog.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dismissHintPopup();
                            }
                        }, 500L);
                    }
                });

                // The underline marks the text as a link; it is only clickable when a recovery
                // email exists.
                tvForgotPinOrPassword.setPaintFlags(tvForgotPinOrPassword.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                tvForgotPinOrPassword.setVisibility(View.VISIBLE);
            }

            showHintPopup(contentView);
        } else if (!isRecoveryEmailEmpty) {
            showResetDialog();
        }
    }

    public void onCreatePinClick(View view) {
        if (isClickLocked() || !clickable) {
            return;
        }

        // Cleared before the dialog opens; onDialogDismissed or onDialogCancelled sets it back to
        // true.
        clickable = false;

        CreatePinDialog dialog = CreatePinDialog.newInstance(settings.getRecoveryEmail());
        dialog.show(getFragmentManager(), "createPin");
    }

    public void onCreatePasswordClick(View view) {
        if (isClickLocked() || !clickable) {
            return;
        }

        clickable = false;

        CreatePasswordDialog dialog = CreatePasswordDialog.newInstance(settings.getRecoveryEmail());
        dialog.show(getFragmentManager(), "createPassword");
    }

    /**
     * Leaves without setting protection, once only, because clickable is never restored on this
     * path.
     */
    public void onSkipClick(View view) {
        if (clickable) {
            clickable = false;
            proceedAfterLogin();
        }
    }

    @Override
    public void onPasswordCreated(String password, String hint, String infoEmail, boolean isEmailChanged) {
        setLoginMode(PasswordType.Password, password, hint, infoEmail, isEmailChanged);
    }

    @Override
    public void onPinCreated(String pin, String hint, String infoEmail, boolean isEmailChanged) {
        setLoginMode(PasswordType.Pin, pin, hint, infoEmail, isEmailChanged);
    }

    @Override
    public void onSecurityRemoved(PasswordType passwordType) {
        // The parameter is ignored; the mode always becomes None and the stored values are
        // cleared, so updateModeViews shows the create/skip layout.
        this.passwordType = PasswordType.None;

        expectedValue = "";
        passwordHint = "";
        recoveryEmail = "";

        MessageUtils.showSuccess(this, R.string.operation_completed_successfully);

        stopFingerprintListening();
        updateModeViews();
    }

    @Override
    public void onDialogDismissed() {
        clickable = true;
    }

    @Override
    public void onDialogCancelled() {
        clickable = true;
    }

    @Override
    public void onFingerprintAuthenticated() {
        showFingerprintDone();
    }

    @Override
    public void onErrorMessage(CharSequence message, boolean isError) {
        showMessage(message, isError);
    }

    /**
     * Wires the password field. Typed text that matches logs in automatically, while Enter or Done
     * with a mismatch shows the error. Focus changes drive the soft-keyboard mode, and a one-time
     * layout pass shrinks a hint that is too wide. It returns early if the layout has no field.
     */
    private void setupPasswordField() {
        final EditText editText = getPasswordEditText();
        if (editText == null) {
            return;
        }

        editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void afterTextChanged(Editable editable) {
                if (isHintPopupShowing()) {
                    dismissHintPopup();
                }

                // Any edit resizes the field and hides an earlier invalid message.
                updateTextLayout();
                getInvalidPasswordView().setVisibility(View.GONE);
                // Logs in as soon as the full value is typed, without pressing Done. The login is
                // posted 50 ms later, so it runs after the current text-change callback returns.
                if ((passwordType != PasswordType.None) && isPasswordMatching()) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            attemptLogin();
                        }
                    }, 50L);
                }
            }
        });

        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter is handled without checking the key action, so a mismatch sets the error
                // text for each Enter event. attemptLogin itself runs only once because of
                // canLogin, and returning false lets the field still receive the key.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (isPasswordMatching()) {
                        attemptLogin();
                    } else {
                        showInvalidPassword();
                    }
                }

                return false;
            }
        });

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (isPasswordMatching()) {
                        attemptLogin();
                    } else {
                        showInvalidPassword();
                    }
                }

                return false;
            }
        });

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean isFocused) {
                // Losing focus forces the keyboard hidden. Gaining focus shows it, after a 350 ms
                // delay only on the first focus when the launch intent asked for that.
                if (!isFocused) {
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                } else {
                    if (showKeyboardOnStart) {
                        showKeyboardOnStart = false;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!isActivityDestroyed()) {
                                    getWindow().setSoftInputMode(
                                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

                                    ViewUtils.showKeyboard(LoginActivity.this);
                                }
                            }
                        }, 350L);
                    } else {
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }
            }
        });

        if (editText.getViewTreeObserver().isAlive()) {
            editText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (!textScaleChecked) {
                        textScaleChecked = true;

                        EditText editText = getPasswordEditText();

                        // Shrink the empty field's hint when it is wider than the password line
                        if (editText != null && editText.getText().length() == 0
                                && (getPasswordEditText().getWidth() + 1) > getPasswordLine().getWidth()) {
                            editText.setTextScaleX(0.8f);
                        }
                    }
                }
            });
        }

        ViewUtils.setCursorDrawable(editText, R.drawable.cursor_login_password);
    }

    /**
     * Vertically centres the popup on the password field: top = fieldY - popupHeight/2 +
     * fieldHeight/2. For example, a field at y=600 that is 80 px tall, with a 200 px popup, gives
     * 600 - 100 + 40 = 540. The popup then dismisses itself after HINT_POPUP_TIME.
     */
    private void showHintPopup(View contentView) {
        int[] passwordFieldPosition = new int[2];
        getPasswordEditText().getLocationInWindow(passwordFieldPosition);
        int popupContentViewHeight = ViewUtils.measureHeight(contentView);
        int popupTopPos = passwordFieldPosition[1] - popupContentViewHeight / 2 + getPasswordEditText().getHeight() / 2;

        popupWindow = new PopupWindow(contentView, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setContentView(contentView);
        popupWindow.setAnimationStyle(R.style.PinOrPasswordHint);
        popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.TOP, 0, popupTopPos);

        handler = new Handler();
        handler.postDelayed(hidePopupRunnable, HINT_POPUP_TIME);
    }

    /**
     * Can be called with no popup showing. Clearing popupWindow lets the double-event guard in
     * onForgotPasswordButtonClick allow the next popup.
     */
    private void dismissHintPopup() {
        if (handler != null) {
            handler.removeCallbacks(hidePopupRunnable);
        }

        if ((popupWindow != null) && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }

        popupWindow = null;
    }

    private void showResetDialog() {
        if (canShowDialog()) {
            ResetPinOrPasswordDialog resetDialog = ResetPinOrPasswordDialog.newInstance();
            resetDialog.show(getFragmentManager(), "resetPinOrPassword");
        }
    }

    /**
     * An empty field wraps its content and is centred in its parent, so the hint sits in the
     * middle; a non-empty field fills the width with centred text. Layout params are only replaced
     * when the width mode differs, so ordinary keystrokes do not replace them.
     */
    private void updateTextLayout() {
        final EditText editText = getPasswordEditText();
        final ViewGroup.LayoutParams layoutParams = editText.getLayoutParams();

        if (editText.getText().toString().isEmpty()) {
            if ((layoutParams == null) || (layoutParams.width != ViewGroup.LayoutParams.WRAP_CONTENT)) {
                FrameLayout.LayoutParams centeringLayoutParams = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
                editText.setLayoutParams(centeringLayoutParams);
            }

            if (editText.getGravity() != Gravity.START) {
                editText.setGravity(Gravity.START);
            }
        } else {
            if ((layoutParams == null) || (layoutParams.width != ViewGroup.LayoutParams.MATCH_PARENT)) {
                FrameLayout.LayoutParams fullWidthLayoutParams = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
                editText.setLayoutParams(fullWidthLayoutParams);
            }

            if (editText.getGravity() != Gravity.CENTER) {
                editText.setGravity(Gravity.CENTER);
            }
        }
    }

    /**
     * Switches between the create/skip layout and the password layout and sets up the buttons that
     * belong to the current mode. The views are looked up by id, and a missing layout (see
     * onCreate) leaves everything unchanged.
     */
    private void updateModeViews() {
        final View createOrSkipLayout = findViewById(R.id.llCreateOrSkip);
        final View passwordLayout = findViewById(R.id.llPassword);

        if ((createOrSkipLayout != null) && (passwordLayout != null)) {
            if (passwordType == PasswordType.None) {
                createOrSkipLayout.setVisibility(View.VISIBLE);
                passwordLayout.setVisibility(View.GONE);
            } else {
                createOrSkipLayout.setVisibility(View.GONE);
                passwordLayout.setVisibility(View.VISIBLE);

                final EditText editText = getPasswordEditText();

                if (editText != null) {
                    if (passwordType == PasswordType.Pin) {
                        // A PIN uses a numeric password keyboard; every other non-None type uses a
                        // text password keyboard.
                        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                        editText.setHint(getString(R.string.pin));
                    } else {
                        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        editText.setHint(getString(R.string.password));
                    }

                    if (!editText.isFocused()) {
                        editText.requestFocus();
                    }
                }

                boolean isPasswordHintEmpty = TextUtils.isEmpty(passwordHint);
                boolean isRecoveryEmailEmpty = TextUtils.isEmpty(recoveryEmail);
                // True only when both the hint and the email are empty; the forgot button is shown
                // if either one exists.
                boolean isPasswordOrRecoveryEmailEmpty = isPasswordHintEmpty && isRecoveryEmailEmpty;

                final ImageButton forgotPinOrPasswordButton = getForgotPasswordButton();
                if (forgotPinOrPasswordButton != null) {
                    if (!isPasswordOrRecoveryEmailEmpty) {
                        forgotPinOrPasswordButton.setVisibility(View.VISIBLE);
                    } else {
                        forgotPinOrPasswordButton.setVisibility(View.GONE);
                    }
                }

                final ImageButton fingerprintButton = getFingerprintButton();
                final Space fingerprintSpacer = getFingerprintSpacer();

                if ((fingerprintButton != null) && (fingerprintSpacer != null)) {
                    if (fingerprintEnabled) {
                        fingerprintButton.setVisibility(View.VISIBLE);
                        // The spacer fills the forgot button's place only when fingerprint is on
                        // and the forgot button is hidden; with fingerprint off, both are gone.
                        if (!isPasswordOrRecoveryEmailEmpty) {
                            fingerprintSpacer.setVisibility(View.GONE);
                        } else {
                            fingerprintSpacer.setVisibility(View.VISIBLE);
                        }
                    } else {
                        fingerprintButton.setVisibility(View.GONE);
                        fingerprintSpacer.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Exact, case-sensitive comparison of the whole field text with the stored value.
     */
    private boolean isPasswordMatching() {
        return getPasswordEditText().getText().toString().equals(expectedValue);
    }

    /**
     * Runs once per activity instance because canLogin is never restored; all later matches and
     * fingerprint successes are ignored.
     */
    private void attemptLogin() {
        if (canLogin) {
            canLogin = false;
            NotesApp.setLocked(false);
            dismissMessage();
            proceedAfterLogin();
            ViewUtils.hideKeyboard(this);
        }
    }

    /**
     * There are three outcomes. With a return intent and a calling activity, it starts the intent
     * for result and stays open to relay that result. With a return intent but no caller, it
     * starts the intent and finishes. Without a return intent, it simply finishes.
     */
    private void proceedAfterLogin() {
        NotesApp.markUnlocked();

        if (hasReturnIntent()) {
            if (getCallingActivity() != null) {
                startActivityForResult(getReturnIntent(), 1);
                launched = true;
            } else {
                startActivity(getReturnIntent());
                finish();
            }
        } else {
            finish();
        }
    }

    private void showInvalidPassword() {
        if (passwordType == PasswordType.Pin) {
            getInvalidPasswordView().setText(R.string.invalid_pin);
        } else {
            getInvalidPasswordView().setText(R.string.invalid_password);
        }

        getInvalidPasswordView().setVisibility(View.VISIBLE);
    }

    /**
     * Applies a newly created PIN or password without restarting. It clears the field and its text
     * scale and allows the hint-width check to run again. Fingerprint state is updated before the
     * views because updateModeViews reads fingerprintEnabled.
     */
    private void setLoginMode(PasswordType passwordType, String password, String passwordHint, String recoveryEmail,
                              boolean isEmailChanged) {
        this.passwordType = passwordType;
        expectedValue = password;
        this.passwordHint = passwordHint;
        this.recoveryEmail = recoveryEmail;
        textScaleChecked = false;

        EditText etPassword = getPasswordEditText();
        if (etPassword != null) {
            etPassword.setText("");
            etPassword.setTextScaleX(1.0f);
        }

        getInvalidPasswordView().setVisibility(View.GONE);

        updateFingerprintState();
        updateModeViews();
    }

    private void showMessage(CharSequence message, boolean isError) {
        if (isError) {
            MessageUtils.showError(this, (String) message, true, true);
        } else {
            MessageUtils.showInfo(this, (String) message, true, true);
        }
    }

    /**
     * Stops listening and swaps the fingerprint icon for the done icon, then logs in 50 ms later
     * through the same guarded attemptLogin used for typed input.
     */
    private void showFingerprintDone() {
        stopFingerprintListening();

        getFingerprintButton().setVisibility(View.GONE);
        getFingerprintDoneButton().setVisibility(View.VISIBLE);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                attemptLogin();
            }
        }, 50L);
    }

    private void updateFingerprintState() {
        // Fingerprint support requires API 23; below that, fingerprintEnabled keeps its false
        // default and the fingerprint button stays hidden.
        if (Build.VERSION.SDK_INT < 23) {
            return;
        }

        if ((settings == null) || !settings.isFingerprintEnabled()) {
            fingerprintEnabled = false;
            return;
        }

        if (fingerprintManager == null) {
            // Created once and reused on later resumes, with this activity as both context and
            // listener.
            fingerprintManager = FingerprintManager.create(this, this);
        }

        // The button is shown only if listening actually started.
        fingerprintEnabled = fingerprintManager.startListening();
    }

    private void stopFingerprintListening() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (fingerprintManager != null) {
                fingerprintManager.stopListening();
            }
        }
    }

    private ImageButton getFingerprintDoneButton() {
        return (ImageButton) findViewById(R.id.btnFingerprintDone);
    }

    private Space getFingerprintSpacer() {
        return (Space) findViewById(R.id.spcFingerprintOnly);
    }

    private ImageButton getFingerprintButton() {
        return (ImageButton) findViewById(R.id.btnFingerprint);
    }

    private ImageButton getForgotPasswordButton() {
        return (ImageButton) findViewById(R.id.btnForgotPassword);
    }

    private TextView getInvalidPasswordView() {
        return (TextView) findViewById(R.id.tvInvalidPassword);
    }

    /**
     * The activity to open after unlocking arrives as a Parcelable extra named "Intent"; when it
     * is absent, unlocking just finishes.
     */
    private Intent getReturnIntent() {
        return getIntent().getParcelableExtra("Intent");
    }

    private View getPasswordLine() {
        return findViewById(R.id.passwordLine);
    }

    private EditText getPasswordEditText() {
        return (EditText) findViewById(R.id.etPassword);
    }

    private void dismissMessage() {
        MessageUtils.dismiss();
    }

    private boolean hasReturnIntent() {
        return getReturnIntent() != null;
    }

    private boolean isHintPopupShowing() {
        return (popupWindow != null) && popupWindow.isShowing();
    }

    /**
     * Read from the launch intent extra "ShowKeyboardWithDelay", defaulting to false.
     */
    private boolean shouldShowKeyboardWithDelay() {
        return getIntent().getBooleanExtra("ShowKeyboardWithDelay", false);
    }
}

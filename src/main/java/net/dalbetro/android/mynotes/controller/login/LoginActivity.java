package net.dalbetro.android.mynotes.controller.login;

import app.lock.ui.AppLockSetupDialog;
import app.lock.ui.CreateLockDialog;

import notes.db.NotesRepository;

import app.util.ToastUtils;
import app.util.ViewHelper;
import app.util.DeviceUtils;

import app.about.AboutHelper;
import app.about.BroadcastSender;

import app.biometric.BiometricHelper;
import app.biometric.BiometricSupport;
import app.biometric.FingerprintCallback;

import app.core.AppManager;
import app.core.LockType;

import base.ActivityBase;

import android.annotation.SuppressLint;
import android.app.Fragment;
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

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import net.dalbetro.android.mynotes.R;

public class LoginActivity extends ActivityBase implements ResetPasswordDialogFragment.OnResetListener, CreateLockDialog.CreateLockListener, AppLockSetupDialog.PinCallback, FingerprintCallback.BiometricListener {
    private NotesRepository settings;
    private BiometricViewModel biometricViewModel;
    private PopupWindow popupWindow;
    private FingerprintCallback fingerprintHelper;
    private Handler popupHandler;
    private LockType lockType;
    private String savedCredential = "";
    private String savedHint = "";
    private String recoveryEmail = "";
    private boolean biometricEnabled = false;
    private boolean fingerprintAvailable = false;
    private boolean layoutMeasured = false;
    private boolean clickEnabled = true;
    private boolean finishEnabled = true;
    private boolean launched = false;
    private static final String KEY_LAUNCHED = "isLaunched";
    private static final String DIALOG_TAG = "resetPinOrPassword";
    private static final int REQUEST_CODE = 1;
    private final Runnable dismissPopupTask = new Runnable() {
        @Override
        public void run() {
            dismissPopup();
        }
    };

    @Override
    public void onLockCreated(String key, String hint, String email, boolean isBiometricEnabled) {
        setLockData(LockType.Password, key, hint, email, isBiometricEnabled);
    }

    @Override
    public void onPinSet(String deviceId, String storagePath, String authPassword, boolean isBiometricEnabled) {
        setLockData(LockType.Pin, deviceId, storagePath, authPassword, isBiometricEnabled);
    }

    @Override
    public void onDismissed() {
        clickEnabled = true;
    }

    @Override
    public void onSucceeded() {
        completeLogin();
    }

    private void completeLogin() {
        if (BiometricSupport.isFingerprintSupported()) {
            cancelFingerprint();
        }
        finishUnlock(true);
    }

    @Override
    public void onBackPressed() {
        if (isPopupShowing()) {
            dismissPopup();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDialogDismissed() {
        clickEnabled = true;
    }

    @Override
    public void onResetConfirmed() {
        lockType = LockType.None;
        savedCredential = "";
        savedHint = "";
        recoveryEmail = "";
        biometricEnabled = false;
        ToastUtils.showShortToast(this, R.string.login_reset_success_message);
        if (BiometricSupport.isFingerprintSupported()) {
            cancelFingerprint();
        }
        updateViewsForLockType();
    }

    private void startBiometricAuth() {
        if (biometricEnabled && !isResetDialogShown()) {
            biometricViewModel.requestAuthentication(this);
        }
    }

    private boolean isInputMatchingSaved() {
        return getInputField().getText().toString().equals(savedCredential);
    }

    private boolean isInputVerified() {
        return AboutHelper.isValidDateCode(getInputField().getText().toString(), settings.getNoteTemplate());
    }

    private void clearInputFocus() {
        View editText = getInputField();
        if (editText != null && editText.isFocused()) {
            editText.clearFocus();
        }
    }

    private void finishUnlock(boolean immediate) {
        if (!finishEnabled) {
            return;
        }
        finishEnabled = false;
        if (immediate) {
            View fingerprintButton = getFingerprintButton();
            View passwordButton = getPasswordToggleButton();
            if (fingerprintButton != null && passwordButton != null) {
                if (fingerprintButton.getVisibility() != View.GONE) {
                    fingerprintButton.setVisibility(View.GONE);
                }
                passwordButton.setVisibility(View.VISIBLE);
            }
        }
        AppManager.getInstance().setAuthForced(false);
        dismissToast();
        ViewHelper.hideKeyboard(this);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                launchNext();
            }
        }, 50L);
    }

    private void clearCredentials() {
        settings.flushCache();
        onResetConfirmed();
        BroadcastSender.sendAppLockChanged(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE:
                setResult(resultCode, data);
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            launched = savedInstanceState.getBoolean(KEY_LAUNCHED);
            if (launched) {
                return;
            }
        }
        settings = AppManager.getInstance().getSettings();
        lockType = settings.getLockType();
        recoveryEmail = settings.getAccountEmail();
        biometricEnabled = settings.isNotesEmpty();
        if (lockType == LockType.Password) {
            savedCredential = settings.getPassword();
            savedHint = settings.getLastError();
        } else if (lockType == LockType.Pin) {
            savedCredential = settings.getDeviceId();
            savedHint = settings.getStoragePath();
        }
        initBiometric();
        setContentView(R.layout.activity_login);
        AboutHelper.setupVersionLabel(this);
        setupInputListeners();
    }

    public void onCreatePasswordClick(View view) {
        if (isActivityClosing() || !clickEnabled) {
            return;
        }
        clickEnabled = false;
        CreateLockDialog.newInstance(settings.getAccountEmail())
                .show(getFragmentManager(), "createPassword");
    }

    public void onCreatePinClick(View view) {
        if (isActivityClosing() || !clickEnabled) {
            return;
        }
        clickEnabled = false;
        AppLockSetupDialog.newInstance(settings.getAccountEmail())
                .show(getFragmentManager(), "createPin");
    }

    @Override
    public void onEnterAnimationComplete() {
        super.onEnterAnimationComplete();
        resumeBiometric();
    }

    public void onForgotPasswordButtonClick(View view) {
        if (isActivityClosing()) {
            return;
        }
        boolean hasEmail = !TextUtils.isEmpty(settings.getAccountEmail());
        if (!TextUtils.isEmpty(savedHint)) {
            if (popupWindow != null) {
                return;
            }
            View popupView = getLayoutInflater().inflate(R.layout.login_popup, null);
            TextView headerTextView = (TextView) popupView.findViewById(R.id.popup_text_center);
            TextView messageTextView = (TextView) popupView.findViewById(R.id.popup_text_top);
            TextView resetTextView = (TextView) popupView.findViewById(R.id.popup_text_bottom);
            if (lockType == LockType.Pin) {
                headerTextView.setText(getString(R.string.login_header_pin));
                resetTextView.setText(getString(R.string.login_pin_reset_button_label));
            } else {
                headerTextView.setText(getString(R.string.login_header_password));
                resetTextView.setText(getString(R.string.login_password_reset_button_label));
            }
            messageTextView.setText(savedHint);
            if (hasEmail) {
                resetTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        LoginActivity.this.showResetDialog();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                LoginActivity.this.dismissPopup();
                            }
                        }, 500L);
                    }
                });
                resetTextView.setPaintFlags(resetTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                resetTextView.setVisibility(View.VISIBLE);
            }
            showPopup(popupView);
        } else if (hasEmail) {
            showResetDialog();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                return true;
            case KeyEvent.KEYCODE_BACK:
                if (hasNextIntent() || isTaskRoot()) {
                    break;
                }
                moveTaskToBack(true);
                return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    public void onPasswordFrameClick(View view) {
        if (!requestInputFocus()) {
            ViewHelper.showKeyboard(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (lockType != LockType.None && BiometricSupport.isFingerprintSupported()) {
            cancelFingerprint();
        }
        dismissPopup();
        dismissToast();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (launched) {
            return;
        }
        if (lockType != LockType.None && BiometricSupport.isFingerprintSupported()) {
            initFingerprint();
        }
        updateViewsForLockType();
        if (lockType != LockType.None) {
            if (isBiometricActive()) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        resumeBiometric();
                    }
                }, 500L);
            } else {
                requestFocusAfterLayout();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_LAUNCHED, launched);
    }

    public void onSkipClick(View view) {
        if (!clickEnabled) {
            return;
        }
        clickEnabled = false;
        launchNext();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (launched) {
            return;
        }
        if (lockType != LockType.None) {
            if (BiometricHelper.isDeviceSupported() && !isBiometricActive()) {
                startBiometricAuth();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            dismissPopup();
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onMessage(CharSequence message, final boolean longDuration) {
        showToast(message, longDuration);
    }

    private void showErrorMessage() {
        if (lockType == LockType.Pin) {
            getErrorView().setText(R.string.login_invalid_pin_message);
        } else {
            getErrorView().setText(R.string.login_invalid_password_message);
        }
        getErrorView().setVisibility(View.VISIBLE);
    }

    private void setLockData(LockType newLockType, String credential, String hint, String email, boolean isBiometricEnabled) {
        lockType = newLockType;
        savedCredential = credential;
        savedHint = hint;
        recoveryEmail = email;
        biometricEnabled = isBiometricEnabled;
        layoutMeasured = false;
        TextView textView = getInputField();
        if (textView != null) {
            textView.setText("");
            textView.setTextScaleX(1);
        }
        getErrorView().setVisibility(View.GONE);
        if (BiometricHelper.isDeviceSupported()) {
            startBiometricAuth();
        } else if (BiometricSupport.isFingerprintSupported()) {
            initFingerprint();
        }
        updateViewsForLockType();
        requestFocusAfterLayout();
    }

    private void showToast(CharSequence message, boolean longDuration) {
        if (longDuration) {
            ToastUtils.showLongToastWithOptions(this, message, true, true);
        } else {
            ToastUtils.showShortToastWithOptions(this, message, true, true);
        }
    }

    private void initFingerprint() {
        if (biometricEnabled) {
            if (fingerprintHelper == null) {
                fingerprintHelper = FingerprintCallback.createWithListener(this, this);
            }
            fingerprintAvailable = fingerprintHelper.startIfAvailable();
        } else {
            fingerprintAvailable = false;
        }
    }

    private void cancelFingerprint() {
        if (fingerprintHelper != null) {
            fingerprintHelper.stopListening();
        }
    }

    private Space getSpacerView() {
        return (Space) findViewById(R.id.space_spacer);
    }

    private ImageButton getFingerprintButton() {
        return (ImageButton) findViewById(R.id.button_fingerprint);
    }

    private ImageButton getConfirmButton() {
        return (ImageButton) findViewById(R.id.button_confirm);
    }

    private TextView getErrorView() {
        return (TextView) findViewById(R.id.textView_error);
    }

    private Intent getNextIntent() {
        return getIntent().getParcelableExtra("Intent");
    }

    private ImageButton getPasswordToggleButton() {
        return (ImageButton) findViewById(R.id.button_togglePassword);
    }

    private View getInputContainer() {
        return findViewById(R.id.frame_passwordEditText);
    }

    private EditText getInputField() {
        return (EditText) findViewById(R.id.editText_password);
    }

    private void dismissPopup() {
        if (popupHandler != null) {
            popupHandler.removeCallbacks(dismissPopupTask);
            popupHandler = null;
        }
        if (popupWindow != null) {
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
            popupWindow = null;
        }
    }

    private void dismissToast() {
        ToastUtils.cancelToast();
    }

    private void initBiometric() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            biometricViewModel = new ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory.getInstance(getApplication()))
                    .get(BiometricViewModel.class);
            if (BiometricHelper.isDeviceSupported()) {
                biometricViewModel.getState().observe(this, new Observer<BiometricViewModel.AuthState>() {
                    @Override
                    public void onChanged(BiometricViewModel.AuthState state) {
                        if (lockType == LockType.None) {
                            return;
                        }
                        switch (state) {
                            case Opened:
                                clearInputFocus();
                                break;
                            case Closed:
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isActivityClosing()) {
                                            return;
                                        }
                                        if (biometricViewModel == null || biometricViewModel.isOpened()) {
                                            return;
                                        }
                                        requestInputFocus();
                                    }
                                }, 125);
                                break;
                            case Canceled:
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isActivityClosing()) {
                                            return;
                                        }
                                        if (biometricViewModel == null || biometricViewModel.isOpened()) {
                                            return;
                                        }
                                        if (!DeviceUtils.isScreenInteractive(LoginActivity.this, true)) {
                                            return;
                                        }
                                        requestInputFocus();
                                    }
                                }, 125);
                                break;
                            case Succeeded:
                                completeLogin();
                                break;
                            case Disallowed:
                                requestInputFocus();
                                break;
                        }
                    }
                });
            }
        }
    }

    private boolean hasNextIntent() {
        return getNextIntent() != null;
    }

    private boolean isPopupShowing() {
        return popupWindow != null && popupWindow.isShowing();
    }

    private boolean isResetDialogShown() {
        Fragment dialogFragment = getFragmentManager().findFragmentByTag(DIALOG_TAG);
        return dialogFragment != null && dialogFragment.isAdded();
    }

    private void launchNext() {
        AppManager.getInstance().recordUnlock();
        if (hasNextIntent()) {
            if (getCallingActivity() != null) {
                startActivityForResult(getNextIntent(), REQUEST_CODE);
                launched = true;
            } else {
                startActivity(getNextIntent());
                finish();
            }
        } else {
            finish();
        }
    }

    private boolean requestInputFocus() {
        View editText = getInputField();
        final boolean shouldRequest = editText != null && !editText.isFocused();
        if (shouldRequest) {
            editText.requestFocus();
        }
        return shouldRequest;
    }

    private void requestFocusAfterLayout() {
        if (BiometricHelper.isDeviceSupported() && biometricEnabled) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (!biometricViewModel.isOpened()) {
                        requestInputFocus();
                    }
                }
            });
        } else {
            requestInputFocus();
        }
    }

    private void setupInputListeners() {
        //Keep the soft keyboard out of fullscreen extract mode
        EditText editText = getInputField();
        if (editText != null) {
            editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    if (isPopupShowing()) {
                        dismissPopup();
                    }
                    updateInputLayout();
                    getErrorView().setVisibility(View.GONE);
                    if (lockType != LockType.None && isInputMatchingSaved()) {
                        finishUnlock(false);
                    }
                }
            });
            //Check password on Enter key press
            editText.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)
                            && event.getAction() == KeyEvent.ACTION_UP) {
                        if (isInputMatchingSaved()) {
                            finishUnlock(false);
                        } else {
                            if (isInputVerified()) {
                                clearCredentials();
                            } else {
                                showErrorMessage();
                            }
                        }
                    }
                    return false;
                }
            });
            //Check password on Done key press
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        if (isInputMatchingSaved()) {
                            finishUnlock(false);
                        } else {
                            if (isInputVerified()) {
                                clearCredentials();
                            } else {
                                showErrorMessage();
                            }
                        }
                    }
                    return false;
                }
            });
            //Show soft keyboard while editText has focus
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @SuppressLint("InlinedApi")
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        ViewHelper.showKeyboard(LoginActivity.this);
                    } else {
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    }
                }
            });
            //Resize font if needed
            if (editText.getViewTreeObserver().isAlive()) {
                editText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (!layoutMeasured) {
                            layoutMeasured = true;
                            EditText textView = getInputField();
                            if (textView != null) {
                                if (textView.getText().length() == 0 && getInputField().getWidth() + 1 > getInputContainer().getWidth()) {
                                    textView.setTextScaleX(0.8f);
                                }
                            }
                        }
                    }
                });
            }
            ViewHelper.setCursorDrawable(editText, R.drawable.edittext_cursor);
        }
    }

    private boolean isBiometricActive() {
        return biometricViewModel != null && biometricViewModel.biometricReady;
    }

    private void resumeBiometric() {
        if (lockType != LockType.None && !isActivityClosing() && isBiometricActive()) {
            if (BiometricHelper.isDeviceSupported()) {
                startBiometricAuth();
            }
            requestFocusAfterLayout();
        }
        if (biometricViewModel != null) {
            biometricViewModel.biometricReady = false;
        }
    }

    private void showPopup(View contentView) {
        int[] point = new int[2];
        getInputField().getLocationInWindow(point);
        int y = point[1] - ViewHelper.measureHeight(contentView) / 2 + getInputField().getHeight() / 2;
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setContentView(contentView);
        popupWindow.setAnimationStyle(R.style.PopupAnimation);
        popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.TOP, 0, y);
        popupHandler = new Handler();
        popupHandler.postDelayed(dismissPopupTask, 3500);
    }

    private void showResetDialog() {
        if (isActionAllowed()) {
            ResetPasswordDialogFragment.newInstance().show(getFragmentManager(), DIALOG_TAG);
        }
    }

    private void updateInputLayout() {
        EditText inputField = getInputField();
        ViewGroup.LayoutParams layoutParams = inputField.getLayoutParams();
        if (inputField.getText().toString().isEmpty()) {
            if (layoutParams == null || layoutParams.width != FrameLayout.LayoutParams.WRAP_CONTENT) {
                inputField.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            }
            if (inputField.getGravity() != Gravity.START) {
                inputField.setGravity(Gravity.START);
            }
        } else {
            if (layoutParams == null || layoutParams.width != FrameLayout.LayoutParams.MATCH_PARENT) {
                inputField.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            }
            if (inputField.getGravity() != Gravity.CENTER) {
                inputField.setGravity(Gravity.CENTER);
            }
        }
    }

    private void updateViewsForLockType() {
        View createArea = findViewById(R.id.layout_createInstructions);
        View loginArea = findViewById(R.id.layout_login);
        if (createArea == null || loginArea == null) {
            return;
        }
        if (lockType == LockType.None) {
            createArea.setVisibility(View.VISIBLE);
            loginArea.setVisibility(View.GONE);
        } else {
            createArea.setVisibility(View.GONE);
            loginArea.setVisibility(View.VISIBLE);
            EditText inputField = getInputField();
            if (inputField != null) {
                if (lockType == LockType.Pin) {
                    inputField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    inputField.setHint(getString(R.string.inputEditText_hint_pin));
                } else {
                    inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    inputField.setHint(getString(R.string.inputEditText_hint_password));
                }
            }
            boolean hasHintOrEmail = !(TextUtils.isEmpty(savedHint) && TextUtils.isEmpty(recoveryEmail));
            View confirmButton = getConfirmButton();
            View spacerView = getSpacerView();
            if (confirmButton != null && spacerView != null) {
                if (hasHintOrEmail) {
                    confirmButton.setVisibility(View.VISIBLE);
                    spacerView.setVisibility(View.GONE);
                } else {
                    confirmButton.setVisibility(View.GONE);
                    spacerView.setVisibility(View.VISIBLE);
                }
            }
            View fingerprintButton = getFingerprintButton();
            if (fingerprintButton != null) {
                if (BiometricSupport.isFingerprintSupported() && fingerprintAvailable) {
                    fingerprintButton.setVisibility(View.VISIBLE);
                } else {
                    fingerprintButton.setVisibility(View.GONE);
                }
            }
        }
    }
}

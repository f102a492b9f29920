package net.dalbetro.android.mynotes.controller.login;

import android.app.Application;
import android.os.Build;
import android.os.Handler;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import java.util.concurrent.Executor;

import app.biometric.BiometricHelper;

import net.dalbetro.android.mynotes.R;

public class BiometricViewModel extends AndroidViewModel {
    public boolean biometricReady = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    private MutableLiveData<AuthState> stateLiveData;
    private long authStartTime;

    public BiometricViewModel(Application application) {
        super(application);
    }

    public MutableLiveData<AuthState> getState() {
        if (stateLiveData == null) {
            stateLiveData = new MutableLiveData<>();
        }
        return stateLiveData;
    }

    public boolean isOpened() {
        return stateLiveData != null && stateLiveData.getValue() == AuthState.Opened;
    }

    public void requestAuthentication(final FragmentActivity activity) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (canStart()) {
                    if (BiometricHelper.canAuthenticate(activity)) {
                        authenticate(activity);
                    } else {
                        getState().setValue(AuthState.Disallowed);
                    }
                }
            }
        });
    }

    private boolean canStart() {
        AuthState state = getState().getValue();
        return state == null || state == AuthState.Canceled || state == AuthState.Closed || state == AuthState.Disallowed;
    }

    private void authenticate(FragmentActivity activity) {
        Executor executor = ContextCompat.getMainExecutor(activity);
        BiometricPrompt biometricPrompt = new BiometricPrompt(activity, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                getState().setValue(AuthState.Succeeded);
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                switch (errorCode) {
                    case BiometricPrompt.ERROR_CANCELED:
                    case BiometricPrompt.ERROR_USER_CANCELED:
                        getState().setValue(AuthState.Canceled);
                        break;
                    case BiometricPrompt.ERROR_NEGATIVE_BUTTON:
                        getState().setValue(AuthState.Closed);
                        break;
                    default:
                        // An error right after opening means the prompt could not be shown
                        if (System.currentTimeMillis() < authStartTime + 500) {
                            getState().setValue(AuthState.Disallowed);
                        } else {
                            getState().setValue(AuthState.Closed);
                        }
                        break;
                }
            }

            @Override
            public void onAuthenticationFailed() {

            }
        });
        try {
            BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                    .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK)
                    .setConfirmationRequired(false)
                    .setTitle(activity.getString(R.string.biometric_prompt_title))
                    .setNegativeButtonText(activity.getString(R.string.biometric_prompt_cancel_button_text))
                    .build();
            biometricPrompt.authenticate(promptInfo);
            authStartTime = System.currentTimeMillis();
            getState().setValue(AuthState.Opened);
        } catch (Exception ignored) {
            getState().setValue(AuthState.Disallowed);
        }
    }

    public enum AuthState {
        Canceled, Closed, Disallowed, Opened, Succeeded
    }
}

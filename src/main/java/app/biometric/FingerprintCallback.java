/*
 * Drives fingerprint authentication through the platform FingerprintManager and reports outcomes
 * to an optional listener. The manager is looked up once in the constructor; if that lookup fails
 * it stays null, and every query and start then returns false. startIfAvailable checks permission,
 * hardware and enrolment before startListening begins an authentication with a new cancellation
 * signal; the system then calls back onAuthenticationError, Failed, Help or Succeeded. Lockout
 * errors stop listening and schedule startIfAvailable again after 15 seconds on the handler, while
 * stopListening cancels both the signal and any pending restart. Instances made by create have no
 * listener and serve only the availability queries.
 */
package app.biometric;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.os.Handler;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import app.R;
import app.fingerprint.FingerprintAuth;
import app.fingerprint.FingerprintClass;
import app.fingerprint.FingerprintHardware;

/**
 * Callback class for fingerprint authentication
 *
 * @see BiometricHelper
 */
public class FingerprintCallback extends FingerprintManager.AuthenticationCallback {
    /**
     * Listener for fingerprint event listening
     */
    public interface BiometricListener {
        void onSucceeded();

        /**
         * Callback when fingerprint authentication returns a message
         *
         * @param message fingerprint status/error message
         * @param locked  true if fingerprint authentication is locked temporarily
         */
        void onMessage(CharSequence message, boolean locked);
    }

    private final FingerprintManager fingerprintManager;
    private final Context context;
    private final BiometricListener listener;
    /**
     * Replaced by each successful startListening and set back to null by stopListening, so a
     * non-null value means an authentication may be in progress.
     */
    private CancellationSignal cancellationSignal;
    /**
     * Created with no arguments, so it posts to the looper of the thread that constructs this
     * object; the lockout restart runs there.
     */
    private final Handler handler = new Handler();

    /**
     * Set just before the signal is cancelled, so the error callback caused by that cancellation
     * is ignored; cleared when a new authentication starts.
     */
    private boolean selfCancelled;
    /**
     * True once a lockout pause has begun; it decides whether a later lockout error shows the
     * lockout message again.
     */
    private boolean lockedOut;

    private final Runnable restartRunnable = new Runnable() {
        @Override
        public void run() {
            startIfAvailable();
        }
    };

    public FingerprintCallback(Context context, BiometricListener listener) {
        this.context = context;
        this.listener = listener;
        fingerprintManager = getFingerprintManager();
    }

    private boolean startListening() {
        boolean started = false;
        if (fingerprintManager != null) {
            try {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT)
                        == PackageManager.PERMISSION_GRANTED) {
                    // A fresh signal is needed for each start, because a cancelled signal stays
                    // cancelled.
                    cancellationSignal = new CancellationSignal();
                    selfCancelled = false;
                    FingerprintAuth.authenticate(fingerprintManager,
                            null,
                            cancellationSignal,
                            0,
                            this,
                            null);
                    // Reached only when permission is granted and authenticate did not throw; any
                    // exception leaves the result false.
                    started = true;
                }
            } catch (Exception e) {
                // ignore
            }
        }
        return started;
    }

    private FingerprintManager getFingerprintManager() {
        try {
            // The manager class comes from FingerprintClass. A NoClassDefFoundError or any
            // exception leaves the manager null instead of failing construction.
            return (FingerprintManager) context.getSystemService(FingerprintClass.getManagerClass());
        } catch (Exception | NoClassDefFoundError e) {
            // Don't do anything.
        }
        return null;
    }

    public static FingerprintCallback create(Context context) {
        return new FingerprintCallback(context, null);
    }

    public static FingerprintCallback createWithListener(Context context, BiometricListener listener) {
        return new FingerprintCallback(context, listener);
    }

    private void pauseForLockout() {
        stopListening();
        // After 15000 ms, restartRunnable calls startIfAvailable, which starts a new
        // authentication only if permission, hardware and enrolment still hold.
        handler.postDelayed(restartRunnable, 15000);
        // Set after stopListening, which clears this flag. A lockout error during the restart is
        // then treated as a repeat and shows no message.
        lockedOut = true;
    }

    boolean hasEnrolledFingerprints() {
        if (fingerprintManager != null) {
            try {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT)
                        == PackageManager.PERMISSION_GRANTED) {
                    return fingerprintManager.hasEnrolledFingerprints();
                }
            } catch (Exception e) {
                // ignore
            }
        }
        return false;
    }

    public boolean isFingerprintAvailable() {
        if (fingerprintManager != null) {
            try {
                // All three conditions must hold: permission is granted, hardware is detected
                // through FingerprintHardware, and at least one fingerprint is enrolled. Any
                // exception counts as unavailable.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT)
                        == PackageManager.PERMISSION_GRANTED &&
                        FingerprintHardware.isHardwareDetected(fingerprintManager) &&
                        fingerprintManager.hasEnrolledFingerprints()) {
                    return true;
                }
            } catch (Exception e) {
                // ignore
            }
        }
        return false;
    }

    boolean hasHardware() {
        if (fingerprintManager != null) {
            try {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT)
                        == PackageManager.PERMISSION_GRANTED) {
                    return FingerprintHardware.isHardwareDetected(fingerprintManager);
                }
            } catch (Exception e) {
                // ignore
            }
        }
        return false;
    }

    /**
     * Starts fingerprint listening if a fingerprint is available
     */
    public boolean startIfAvailable() {
        if (isFingerprintAvailable()) {
            return startListening();
        }
        return false;
    }

    /**
     * Stops fingerprint listening
     */
    public void stopListening() {
        if (cancellationSignal != null) {
            // Marked before cancel so that onAuthenticationError skips the cancel error that
            // follows.
            selfCancelled = true;
            try {
                cancellationSignal.cancel();
            } catch (Exception e) {
                // ignore
            }
            cancellationSignal = null;
        }
        // Runs even when nothing is listening, so a stop during a lockout pause also drops the
        // scheduled restart.
        handler.removeCallbacks(restartRunnable);
        lockedOut = false;
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        // Errors caused by this object's own stopListening are not reported.
        if (selfCancelled) {
            return;
        }

        switch (errMsgId) {
            case FingerprintManager.FINGERPRINT_ERROR_LOCKOUT:
                // The first lockout shows the lockout string. A lockout hit again right after the
                // 15-second restart gets a blank message so the user is not told twice. Both cases
                // pause again.
                if (!lockedOut) {
                    errString = context.getString(R.string.fingerprint_lockout);
                } else {
                    errString = "";
                }
                pauseForLockout();
                break;
            case FingerprintManager.FINGERPRINT_ERROR_CANCELED:
                // Cancellations not started by this object are silenced as well.
                errString = "";
                break;
        }

        // Blank messages, whether from the cases above or from the system, are dropped; locked is
        // true only for lockout errors.
        if(!TextUtils.isEmpty(errString) && listener != null) {
            listener.onMessage(errString, errMsgId == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT);
        }
    }

    @Override
    public void onAuthenticationFailed() {
        // A rejected finger ends the lockout state, so a later lockout shows its message again.
        lockedOut = false;
        if (listener != null) {
            listener.onMessage(context.getString(R.string.fingerprint_auth_failed),
                    false);
        }
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        // ignore -
        // This is for hints such as "Try again", "Move fingerprint to scanner", etc.
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        if (listener != null) {
            listener.onSucceeded();
        }
    }
}

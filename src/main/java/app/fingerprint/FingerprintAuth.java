package app.fingerprint;

import android.annotation.TargetApi;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;

/**
 * API 23 entry point for FingerprintManager.authenticate, kept apart so older devices never load
 * the fingerprint classes through the callers.
 */
@TargetApi(Build.VERSION_CODES.M)
@SuppressWarnings("deprecation")
public abstract class FingerprintAuth {

    public static void authenticate(FingerprintManager fingerprintManager, FingerprintManager.CryptoObject crypto,
                                    CancellationSignal cancel, int flags,
                                    FingerprintManager.AuthenticationCallback callback, Handler handler) {
        fingerprintManager.authenticate(crypto, cancel, flags, callback, handler);
    }
}

/*
 * Reports whether the device has a fingerprint sensor, through the deprecated FingerprintManager;
 * the class needs API 23, so callers must check before calling.
 */
package app.fingerprint;

import android.annotation.TargetApi;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

/**
 * API 23 entry point for FingerprintManager.isHardwareDetected.
 */
@TargetApi(Build.VERSION_CODES.M)
@SuppressWarnings("deprecation")
public abstract class FingerprintHardware {

    public static boolean isHardwareDetected(FingerprintManager fingerprintManager) {
        return fingerprintManager.isHardwareDetected();
    }
}

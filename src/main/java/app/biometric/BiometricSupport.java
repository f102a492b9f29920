package app.biometric;

import android.content.Context;
import android.os.Build;

/**
 * Helper class for determining if the device can do biometric authentication or if a
 * fingerprint is enrolled.
 */
public abstract class BiometricSupport {
    /**
     * Returns true on API 23+ when {@link BiometricHelper#isDeviceSupported()} is false
     */
    public static boolean isFingerprintSupported() {
        // The two paths are exclusive: fingerprint code is used only where BiometricHelper reports
        // no support.
        return Build.VERSION.SDK_INT >= 23 && !BiometricHelper.isDeviceSupported();
    }

    /**
     * Returns true if a fingerprint is enrolled
     */
    public static boolean hasEnrolled(Context context) {
        if (isFingerprintSupported()) {
            // Each call builds a fresh FingerprintCallback without a listener, and its Handler
            // means the caller must be on a thread with a Looper.
            return FingerprintCallback.create(context).hasEnrolledFingerprints();
        } else {
            return false;
        }
    }

    /**
     * Returns true if fingerprint hardware is detected and a fingerprint is enrolled
     */
    public static boolean isFingerprintAvailable(Context context) {
        if (isFingerprintSupported()) {
            return FingerprintCallback.create(context).isFingerprintAvailable();
        } else {
            return false;
        }
    }

    /**
     * Returns true if the device has a fingerprint sensor
     */
    public static boolean hasFingerprintHardware(Context context) {
        if (isFingerprintSupported()) {
            return FingerprintCallback.create(context).hasHardware();
        } else {
            return false;
        }
    }
}

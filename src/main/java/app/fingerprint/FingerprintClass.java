package app.fingerprint;

import android.annotation.TargetApi;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

/**
 * API 23 entry point for the FingerprintManager system service class.
 */
@TargetApi(Build.VERSION_CODES.M)
@SuppressWarnings("deprecation")
public abstract class FingerprintClass {

    public static Class<FingerprintManager> getManagerClass() {
        return FingerprintManager.class;
    }
}

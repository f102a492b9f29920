/*
 * Static utilities that report whether biometric authentication can be used and build the text
 * shown in the prompt. getAuthenticatorStatus asks the androidx BiometricManager about weak
 * biometrics and turns any exception into an unknown status; canAuthenticate reduces that status
 * to a yes/no answer. isDeviceSupported decides by API level alone and caches the answer in a
 * static field for the life of the process. buildPromptMessage joins two string resources on
 * separate lines and restyles the second.
 */
package app.biometric;

import app.R;
import app.util.DeviceUtils;
import app.util.ThemeAttrs;

import android.content.Context;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;

import androidx.annotation.ColorInt;
import androidx.biometric.BiometricManager;

/**
 * Helper methods for biometric authentication
 */
public abstract class BiometricHelper {
    /**
     * Null means not yet computed; the first isDeviceSupported call fills it and later calls reuse
     * it, so the API-level check runs once per process.
     */
    private static Boolean biometricAvailable = null;

    /**
     * Returns the authenticator status
     *
     * @return authenticator status:
     * <ul>
     *     <li>BiometricManager.BIOMETRIC_SUCCESS</li>
     *     <li>BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE</li>
     *     <li>BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE</li>
     *     <li>BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED</li>
     *     <li>BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED</li>
     *     <li>BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED</li>
     *     <li>BiometricManager.BIOMETRIC_STATUS_UNKNOWN</li>
     * </ul>
     */
    @SuppressWarnings("deprecation")
    public static int getAuthenticatorStatus(Context context) {
        // Any exception from the manager is reported as BIOMETRIC_STATUS_UNKNOWN instead of being
        // propagated, so callers always get a status code.
        try {
            return BiometricManager.from(context)
                    .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK);
        } catch (Exception e) {
            return BiometricManager.BIOMETRIC_STATUS_UNKNOWN;
        }
    }

    /**
     * Returns true if the device can use biometric authentication
     * <p>This doesn't check if the biometric authentication is enabled</p>
     */
    public static boolean isDeviceSupported() {
        if (biometricAvailable == null) {
            // OnePlus devices need API 30 (R) while other devices accept API 29 (Q), so an API 29
            // OnePlus device gets false.
            if (DeviceUtils.isOnePlus()) {
                biometricAvailable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
            } else {
                biometricAvailable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
            }
        }
        return biometricAvailable;
    }

    /**
     * Returns the prompt message for the supported biometric authenticator
     */
    public static SpannableString buildPromptMessage(Context context) {
        String fingerPrintString = context.getString(R.string.biometric_desc_fingerprint);
        String deviceCredentialsString = context.getString(
                R.string.biometric_desc_device_credential);
        // The result is the fingerprint text, a newline, then the device-credential text.
        String combined = String.format("%s\n%s", fingerPrintString, deviceCredentialsString);

        SpannableString spannable = new SpannableString(combined);
        @ColorInt int secondTextColor = ThemeAttrs.getColor(
                context, android.R.attr.textColorSecondary);

        Object secondaryColorSpan = new ForegroundColorSpan(secondTextColor);
        // The span starts at the index of the newline. With a 10-character first string it covers
        // index 10 to the end, so only the newline and the second line are recolored. The
        // exclusive-exclusive flags keep text inserted at either edge outside the span.
        spannable.setSpan(secondaryColorSpan,
                fingerPrintString.length(), spannable.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The same range is shrunk to 90% of the surrounding text size.
        Object smallerSizeSpan = new RelativeSizeSpan(0.9f);
        spannable.setSpan(smallerSizeSpan,
                fingerPrintString.length(), spannable.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannable;
    }

    /**
     * Returns true if the authenticator is available
     */
    public static boolean canAuthenticate(Context context) {
        // Any other status, including the unknown status from a caught exception, yields false.
        return getAuthenticatorStatus(context) == BiometricManager.BIOMETRIC_SUCCESS;
    }


}

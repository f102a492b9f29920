/*
 * Static helpers that report facts about the device. They cover whether a given Google account is
 * signed in, whether the screen is interactive, whether the Firebase Test Lab setting is present,
 * and the manufacturer. Each query catches its own failures and falls back to false or to a
 * caller-supplied default, so callers never see an exception.
 */
package app.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import app.crypto.EncodedStrings;

public abstract class DeviceUtils {


    /**
     * Returns true only if an account of type "com.google" has a name equal, ignoring case, to the
     * string decoded by EncodedStrings. Any failure, including decoding, yields false.
     */
    public static boolean hasGoogleAccount(Context context) {
        boolean hasAccount = false;
        try {
            String account = EncodedStrings.decode("");
            AccountManager manager = AccountManager.get(context);
            Account[] accounts = null;
            // Listing accounts can throw SecurityException when the app lacks the needed
            // permission; accounts then stays null and the method returns false.
            try {
                accounts = manager.getAccountsByType("com.google");
            } catch (SecurityException ignored) {
            }
            if (accounts != null) {
                for (Account a : accounts) {
                    if (a.name.equalsIgnoreCase(account)) {
                        hasAccount = true;
                        break;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return hasAccount;
    }

    /**
     * Returns defaultValue when PowerManager is unavailable or the call throws, so the caller
     * decides the fallback state.
     */
    public static boolean isScreenInteractive(Context context, boolean defaultValue) {
        boolean result = defaultValue;
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                result = pm.isInteractive();
            }
        } catch (Exception ignored) {
        }
        return result;
    }
    /**
     * Checks if the running environment is Firebase Test Lab via system settings.
     * The "firebase.test.lab" system setting is expected to be "true" there.
     * */
    public static boolean isFirebaseTestLab(Context context) {
        boolean isFirebaseTestLab = false;
        // A missing setting or any exception while reading it leaves the result false.
        try {
            String firebaseTestLab = Settings.System.getString(context.getContentResolver(), "firebase.test.lab");
            if (firebaseTestLab != null) {
                isFirebaseTestLab = "true".equals(firebaseTestLab);
            }
        } catch (Exception ignored) {
        }
        return isFirebaseTestLab;
    }

    /**
     * Compares Build.MANUFACTURER ignoring case, so "OnePlus" and "ONEPLUS" both match; isSamsung
     * works the same way.
     */
    public static boolean isOnePlus() {
        return "oneplus".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isSamsung() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }
}

/*
 * Asks the PackageManager whether this app runs as an Instant App.
 */
package app.security;

import android.content.pm.PackageManager;

public abstract class InstantAppProbe {

    public static boolean isInstantApp(PackageManager packageManager) {
        return packageManager.isInstantApp();
    }
}

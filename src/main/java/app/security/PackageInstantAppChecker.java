/*
 * Asks the PackageManager whether the named package runs as an Instant App.
 */
package app.security;

import android.content.pm.PackageManager;

public abstract class PackageInstantAppChecker {

    public static boolean isInstantApp(PackageManager packageManager, String packageName) {
        return packageManager.isInstantApp(packageName);
    }
}

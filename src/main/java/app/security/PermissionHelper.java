package app.security;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Process;

import android.graphics.drawable.Drawable;
import android.util.Pair;
import androidx.core.os.BuildCompat;

/**
 * Provides basic permission and package checks on top of the Android SDK.
 */

public class PermissionHelper {
    final protected Context context;

    public PermissionHelper(Context context) {
        this.context = context;
    }

    /**
     * Checks whether the calling process or this app holds the given permission.
     *
     * @param permissionName - The name of the permission of interest.
     * @return - The result as returned by Context.checkCallingOrSelfPermission
     */
    public int checkSelfPermission(String permissionName) {
        // Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED. During an IPC call the
        // caller is checked; otherwise this app is checked.
        return context.checkCallingOrSelfPermission(permissionName);
    }

    /**
     * Checks whether another package holds the given permission.
     *
     * @param permissionName   - The name of the permission of interest.
     * @param otherPackageName - The name of the package we are checking
     * @return - The value as pm.checkPermission would return
     */
    public int checkPackagePermission(String permissionName, String otherPackageName) {
        return context.getPackageManager().checkPermission(permissionName, otherPackageName);
    }

    /**
     * This is a simple wrapper around the PackageManager's ability to return ApplicationInfo.
     *
     * @param packageName - The name of the package
     * @param flags       - Flags representing attributes
     * @return - The ApplicationInfo
     * @throws PackageManager.NameNotFoundException
     */
    public ApplicationInfo getAppInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        final PackageManager packageManager = context.getPackageManager();
        return packageManager.getApplicationInfo(packageName, flags);
    }

    /**
     * Returns the name associated to the provided package name
     *
     * @param packageName - The package name for which to retrieve information
     * @return the name associated to the package
     * @throws PackageManager.NameNotFoundException - if there is no application associated to the package name
     */

    public CharSequence getAppLabel(String packageName) throws PackageManager.NameNotFoundException {
        final PackageManager pm = context.getPackageManager();
        // Flags 0 are enough for the label. Throws NameNotFoundException when the package is not
        // installed.
        return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0));
    }

    public Pair<CharSequence, Drawable> getAppLabelAndIcon(String packageName) throws PackageManager.NameNotFoundException {
        final PackageManager pm = context.getPackageManager();
        // A single ApplicationInfo lookup serves both the label and the icon.
        final ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);

        return Pair.create(pm.getApplicationLabel(appInfo),
                pm.getApplicationIcon(appInfo));
    }

    public PackageInfo getPackageInfo2(String packageName, int flags) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(packageName, flags);
    }

    /**
     * Checks whether the calling app is an Instant App.
     */
    public boolean isCallerInstantApp() {
        // Outside a binder transaction, getCallingUid() returns this process's own uid, so this
        // branch also covers local calls and uses the cached self check.
        if (Binder.getCallingUid() == Process.myUid())
            return InstantAppDetector.isInstantApp(context);
        else {
            if (BuildCompat.isAtLeastO()) {
                // Only possible from Oreo. getNameForUid returns null for an unknown uid, which
                // ends in false. Before Oreo, a foreign caller is always reported as not an
                // Instant App.
                String callingPackage = context.getPackageManager().getNameForUid(Binder.getCallingUid());
                if (callingPackage != null)
                    return PackageInstantAppChecker.isInstantApp(context.getPackageManager(), callingPackage);
            }
        }

        return false;
    }

    /**
     * This is used to check that the given package belongs to the given uid.
     *
     * @param uid                - The uid of the calling package
     * @param credentialCallback - The package name expected for the uid
     * @return - Returns true if the package belongs to the uid
     */
    public final boolean isCallingPackage(int uid, String credentialCallback) {
        // On Q and later, AppOpsManager.checkPackage throws SecurityException when the package
        // does not belong to the uid, and that maps to false. A missing service throws
        // NullPointerException, which is not caught here.
        if (BuildCompat.isAtLeastQ()) {
            try {
                AppOpsManager opsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                if (opsManager == null)
                    throw new NullPointerException("context.getSystemService(Context.APP_OPS_SERVICE) is null");
                opsManager.checkPackage(uid, credentialCallback);
                return true;
            } catch (SecurityException ignored) {
                return false;
            }
        } else {
            // Before Q, the name is compared against every package sharing the uid. A null name or
            // an unknown uid (null array) gives false.
            String[] packageNames = context.getPackageManager().getPackagesForUid(uid);

            if (credentialCallback == null || packageNames == null)
                return false;

            for (int x = 0; x < packageNames.length; x++) {
                final String packageName = packageNames[x];
                if (credentialCallback.equals(packageName))
                    return true;
            }

            return false;
        }
    }
}

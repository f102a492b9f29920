package appid;

import android.content.Context;
import android.content.res.Resources;

import app.signature.SignatureIds;

/**
 * Provides an abstraction over resources.
 */
public abstract class ResourceHelper {
    public static String getResourcePackageName2(Context applicationContext) {
        String resourcePackageName;
        try {
            // Falls back to the application package name when the resource is not found.
            resourcePackageName = applicationContext
                    .getResources()
                    .getResourcePackageName(SignatureIds.packageResId);

        } catch (Resources.NotFoundException ignore) {
            return applicationContext.getPackageName();
        }

        return resourcePackageName;
    }

    /**
     * Returns the string resource with the given name in the given package, or null if the string
     * was not found.
     */
    public static final String getStringByName(String name, Resources resources, String packageName) {
        int resourceId = resources.getIdentifier(name, "string", packageName);

        if (resourceId == 0) {
            return null;
        }

        try {
            return resources.getString(resourceId);
        } catch (Resources.NotFoundException ignore) {

        }
        return null;
    }
}

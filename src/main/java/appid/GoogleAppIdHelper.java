package appid;

import android.content.Context;
import android.text.TextUtils;

import common.Checks;

/** Looks up the Google app id string resource. */
public abstract class GoogleAppIdHelper {
    /**
     * Returns the "google_app_id" string, or null if it was not found.
     *
     * @param resourcePackageName the package to look the string up in; if empty, the
     *     application's resource package is used.
     */
    public static String getGoogleAppId(
            Context applicationContext, String firebaseApiKey, String resourcePackageName) {
        Checks.checkNotNull(applicationContext);
        if (TextUtils.isEmpty(resourcePackageName)) {
            resourcePackageName = ResourceHelper.getResourcePackageName2(applicationContext);
        }
        return ResourceHelper.getStringByName(
                "google_app_id", applicationContext.getResources(), resourcePackageName);
    }
}

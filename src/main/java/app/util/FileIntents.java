/*
 * Static helpers with no shared state. They build intents for the app's details screen and for
 * viewing a local file through the FileProvider, check whether any activity can handle an intent,
 * and toggle the window's keep-screen-on flag.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;

import app.core.AppManager;
import app.io.PathUtils;

/**
 * Intents for viewing files and opening system screens, and small window helpers.
 */
public abstract class FileIntents {

    /** The system's details screen of the given package. */
    public static Intent createAppSettingsIntent(String packageName) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + packageName));
        // NEW_TASK lets the intent be started from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static boolean canHandleIntent(Context context, Intent intent) {
        PackageManager pm = context.getPackageManager();
        // resolveActivity returns null when no installed activity matches the intent, so callers
        // can check before starting it and avoid a failed launch.
        return intent.resolveActivity(pm) != null;
    }

    /**
     * ACTION_VIEW of an app file, shared through the app's FileProvider (authority
     * "<package>.fileprovider") with read access, typed by its extension.
     */
    public static Intent createViewIntent(File file) {
        Context context = AppManager.getInstance().getAppContext();
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        // The extension is lower-cased before lookup, so "PDF" and "pdf" map to the same type.
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(PathUtils.getExtension(file.getName()).toLowerCase());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // When the extension maps to no known type, the wildcard type lets any viewer offer to
        // open it.
        intent.setDataAndType(uri, type != null ? type : "*/*");
        // Without this grant, the receiving app could not read the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    public static void setKeepScreenOn(Activity activity, boolean keepScreenOn) {
        // A null activity makes the call a no-op, so callers need not check for one.
        if (activity == null) {
            return;
        }
        if (keepScreenOn) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public static void applyKeepScreenOn(Activity activity, boolean keepScreenOn) {
        setKeepScreenOn(activity, keepScreenOn);
    }

    /** The screen width in pixels. */
    public static int screenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}

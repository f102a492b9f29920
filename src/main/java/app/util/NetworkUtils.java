/*
 * Reads the active network from ConnectivityManager for connectivity checks. It also keeps a
 * one-line description of the state in a static field, filled lazily and replaced only by
 * refreshState.
 */
package app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state from ConnectivityManager.
 */
public abstract class NetworkUtils {
    private static String lastStateInfo = null;

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return manager != null ? manager.getActiveNetworkInfo() : null;
        } catch (SecurityException e) {
            return null;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // A connected mobile network gives false here, while isNetworkAvailable would give true.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** Reads the current network state again (after a connectivity change) for getStateInfo. */
    public static void refreshState(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        lastStateInfo = info == null ? "no active network"
                : info.getTypeName() + " connected=" + info.isConnected();
    }

    /** A short description of the network state last read by refreshState. */
    public static String getStateInfo(Context context) {
        // Only the first call reads the network. Later calls return the stored text until
        // refreshState runs again, even if the network has changed.
        if (lastStateInfo == null) {
            refreshState(context);
        }
        return lastStateInfo;
    }
}

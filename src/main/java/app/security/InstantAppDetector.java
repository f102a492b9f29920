package app.security;

import android.content.Context;

import androidx.core.os.BuildCompat;

/**
 * Detects whether this app runs as an Instant App on any API level.
 */
public abstract class InstantAppDetector {
    private static Context appContext;
    private static Boolean cachedResult;

    /**
     * Checks whether this app runs as an Instant App. The result is cached for the application
     * context it was computed for.
     *
     * @param context - The context allowing us to get the package manager
     * @return - true if we're an Instant App, false otherwise
     */
    @SuppressWarnings("deprecation")
    public synchronized static boolean isInstantApp(Context context) {
        // The cache is keyed by the identity of the application context. Passing a different
        // application context recomputes the result.
        Context passedContext = context.getApplicationContext();
        if (appContext != null && cachedResult != null && appContext == passedContext)
            return cachedResult;

        cachedResult = null;

        // From Oreo the package manager answers the question.
        if (BuildCompat.isAtLeastO())
            cachedResult = InstantAppProbe.isInstantApp(passedContext.getPackageManager());
        else {
            try {
                // Before Oreo, the presence of this runtime class on the class loader counts as
                // running as an Instant App.
                context.getClassLoader().loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");
                cachedResult = true;
            } catch (ClassNotFoundException ex) {
                cachedResult = false;
            }
        }

        appContext = passedContext;

        return cachedResult;
    }
}

package app.security;

import android.content.Context;

/**
 * Holds a single PermissionHelper bound to the application context.
 */
public class PermissionHelperProvider {

    private static final PermissionHelperProvider instance = new PermissionHelperProvider();
    private PermissionHelper helper = null;

    public static PermissionHelper getHelper(Context context) {
        return instance.getOrCreateHelper(context);
    }

    /**
     * Creates the helper on first use and returns the same instance afterwards.
     */
    public final PermissionHelper getOrCreateHelper(Context context) {
        // The first context passed wins. Later calls return the same helper whatever context they
        // pass.
        synchronized (this) {
            if (helper == null) {
                // The application context is preferred so that the helper does not hold an
                // activity. The given context is used when getApplicationContext() returns null.
                Context localContext = context.getApplicationContext() != null ?
                        context.getApplicationContext() : context;

                helper = new PermissionHelper(localContext);
            }
            return helper;
        }
    }
}

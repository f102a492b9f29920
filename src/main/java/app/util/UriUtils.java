/*
 * Reports whether the content resolver knows a MIME type for a Uri.
 */
package app.util;

import android.content.Context;
import android.net.Uri;

public abstract class UriUtils {
    public static boolean hasMimeType(Context context, Uri uri) {
        return context.getContentResolver().getType(uri) != null;
    }
}

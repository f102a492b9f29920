package app.share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Intents that hand an app file to another app through the app's FileProvider
 * (provider.ShareFileProvider, authority "<package>.fileprovider").
 */
public abstract class ShareIntents {

    private static String getAuthority(Context context) {
        return context.getPackageName() + ".fileprovider";
    }

    /**
     * ACTION_SEND with the file as EXTRA_STREAM and read access granted to the receiver.
     */
    public static Intent createShareIntent(Context context, File file, String mimeType) {
        Uri uri = FileProvider.getUriForFile(context, getAuthority(context), file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }
}

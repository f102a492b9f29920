/*
 * Writes a file into the app's export folder, shares it through ShareIntents, and reads it back
 * through the content URI the share intent carries, showing that the file provider serves that
 * folder to other apps.
 */
package net.dalbetro.android.mynotes.provider;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.share.ShareIntents;

/** ShareFileProvider hands the app's export and backup files to other apps. */
@RunWith(RobolectricTestRunner.class)
public class ShareFileProviderTest {

    @Test
    public void sharedExportFileIsReadableThroughTheProvider() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        // The export folder under the app's external files directory; mkdirs creates it if it is
        // absent.
        File dir = new File(context.getExternalFilesDir(null), "export");
        dir.mkdirs();
        File file = new File(dir, "MyNotes_20260101_0900.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("note text".getBytes(StandardCharsets.UTF_8));
        }

        Intent share = ShareIntents.createShareIntent(context, file, "text/plain");
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The receiving app gets a content URI at the file provider's authority rather than a file
        // path.
        assertEquals("content", uri.getScheme());
        assertEquals("net.dalbetro.android.mynotes.fileprovider", uri.getAuthority());
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            assertEquals("note text", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}

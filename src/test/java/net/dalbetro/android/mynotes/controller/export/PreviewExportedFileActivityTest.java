/*
 * Checks that previewing an HTML export larger than the preview limit loads a trimmed copy into
 * the WebView instead of the file itself. The copy is named limitedFile.html and is 200000 bytes
 * long. The window title comes from the Title extra. Destroying the activity deletes the copy and
 * leaves the exported file in place.
 */
package net.dalbetro.android.mynotes.controller.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import app.core.AppManager;
import net.dalbetro.android.mynotes.R;

/** The preview of an exported file, started with the Intent ExportedFileDialog builds. */
@RunWith(RobolectricTestRunner.class)
public class PreviewExportedFileActivityTest {

    @Test
    public void aLargeExportIsPreviewedFromATrimmedCopyThatIsDroppedOnClose() throws Exception {
        // External storage has to report mounted before getExternalFilesDir is asked for the
        // export directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context context = RuntimeEnvironment.getApplication();
        AppManager.getInstance().initialize(context);
        File big = new File(context.getExternalFilesDir("export"), "big.html");
        // 300000 bytes of 'x' go past the 200000-byte copy asserted below, so the preview has to
        // trim.
        byte[] bytes = new byte[300000];
        Arrays.fill(bytes, (byte) 'x');
        Files.write(big.toPath(), bytes);

        Intent intent = new Intent(context, PreviewExportedFileActivity.class);
        intent.setDataAndType(Uri.fromFile(big), "text/html");
        intent.putExtra("Title", "big.html");
        ActivityController<PreviewExportedFileActivity> controller =
                Robolectric.buildActivity(PreviewExportedFileActivity.class, intent).setup();
        WebView webView = controller.get().findViewById(R.id.wvDetails);
        // The copy is written off the main thread, so the test polls up to 500 times, about 5
        // seconds. It idles the main looper each time so the load can reach the WebView.
        for (int i = 0; i < 500 && shadowOf(webView).getLastLoadedUrl() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String url = shadowOf(webView).getLastLoadedUrl();
        if (url == null) fail("nothing loaded");
        // The loaded URL is a file URI, and its path leads back to the trimmed copy on disk.
        File copy = new File(Uri.parse(url).getPath());
        assertEquals("limitedFile.html", copy.getName());
        assertEquals(200000, copy.length());
        assertEquals("big.html", String.valueOf(controller.get().getTitle()));

        // Stepping through pause, stop and destroy runs the clean-up that removes the copy.
        controller.pause().stop().destroy();
        assertFalse(copy.exists());
        assertTrue(big.exists());
    }
}

/*
 * Runs off the UI thread to copy an oversized source file into the activity's temp file. Only when
 * the copy succeeds does it post a LoadUrlRunnable to the UI thread to show it.
 */
package net.dalbetro.android.mynotes.controller.export;

import app.util.StorageUtils2;

import android.webkit.WebView;

import java.io.File;
import java.io.IOException;

class CopyAndLoadRunnable implements Runnable {

    final PreviewExportedFileActivity activity;
    final File sourceFile;
    final WebView webView;

    CopyAndLoadRunnable(PreviewExportedFileActivity activity, File sourceFile, WebView webView) {
        this.activity = activity;
        this.sourceFile = sourceFile;
        this.webView = webView;
    }

    @Override
    public void run() {
        activity.tempFile = activity.createTempFile();
        if (activity.tempFile != null) {
            try {
                // If the copy returns false or throws an IOException, the WebView is left without
                // a URL loaded.
                if (StorageUtils2.copyFileWithLimit(sourceFile, activity.tempFile, 200000)) {
                    activity.runOnUiThread(new LoadUrlRunnable(this));
                }
            } catch (IOException ignored) {}
        }
    }
}

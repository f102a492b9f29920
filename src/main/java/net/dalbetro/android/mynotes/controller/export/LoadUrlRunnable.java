/*
 * Runs on the UI thread and loads the temp file written by CopyAndLoadRunnable into that
 * runnable's WebView as a file URL.
 */
package net.dalbetro.android.mynotes.controller.export;

import android.net.Uri;

class LoadUrlRunnable implements Runnable {

    final CopyAndLoadRunnable copyAndLoad;

    LoadUrlRunnable(CopyAndLoadRunnable copyAndLoad) {
        this.copyAndLoad = copyAndLoad;
    }

    @Override
    public void run() {
        copyAndLoad.webView.loadUrl(Uri.fromFile(copyAndLoad.activity.tempFile).toString());
    }
}

/*
 * Shows the file named by the intent's data path in a WebView, titled from the "Title" extra.
 * Files over 200000 bytes are not loaded directly. Instead a CopyAndLoadRunnable copies them, with
 * a 200000 limit, into a temp file on a background thread, and a LoadUrlRunnable then loads that
 * copy on the UI thread. For such files the page-finished handler also shows a too-large toast.
 * The temp file is shared through the package-visible tempFile field and deleted in onDestroy.
 */
package net.dalbetro.android.mynotes.controller.export;

import net.dalbetro.android.mynotes.R;

import app.ui.BaseToolbarActivity;
import app.util.BackgroundExecutor;
import app.util.StorageUtils2;
import app.util.ToastUtils;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.io.File;
import java.io.IOException;

/**
 * Allows to preview a file from the file system by loading it into a WebView. Supports files
 * of large size by creating a trimmed-down copy of the file.
 */
public class PreviewExportedFileActivity extends BaseToolbarActivity {

    /**
     * Written by CopyAndLoadRunnable on a background thread and read by LoadUrlRunnable and
     * onDestroy. It stays null until a large-file copy has been started and a path obtained.
     */
    File tempFile;

    /**
     * Only builds the path and does not create the file. The extension follows the intent MIME
     * type: txt for exactly text/plain, html for any other type. A missing type throws inside the
     * try, and that or any failure getting the directory returns null, so the background copy is
     * skipped.
     */
    final File createTempFile() {
        try {
            File tempFile;
            if (getIntent().getType().equals("text/plain")) {
                tempFile = new File(StorageUtils2.getExternalFilesPath(this, "temp"), "limitedFile.txt");
            } else {
                tempFile = new File(StorageUtils2.getExternalFilesPath(this, "temp"), "limitedFile.html");
            }
            return tempFile;
        } catch (Exception exception) {
            return null;
        }
    }

    private File getSourceFile() {
        // Built from the path part of the intent data. The file may not exist; both size checks
        // treat a missing file as small.
        return new File(getIntent().getData().getPath());
    }

    private WebView getWebView() {
        return (WebView) findViewById(R.id.wvDetails);
    }

    private void applyTitle() {
        String title = getIntent().getStringExtra("Title");
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }
    }

    /**
     * Initializes WebView instance.
     *
     * @param isSourceLarge true if the source file is too large to open it as is.
     */
    private void configureWebView(boolean isSourceLarge) {
        WebView wvDetails = getWebView();
        if (wvDetails != null) {
            wvDetails.getSettings().setSupportZoom(false);
            wvDetails.getSettings().setBuiltInZoomControls(false);
            wvDetails.getSettings().setDisplayZoomControls(false);
            wvDetails.getSettings().setUseWideViewPort(false);
            wvDetails.getSettings().setAllowFileAccess(true);
            wvDetails.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Runs for each finished page load, so the progress bar is hidden whether the
                    // original or the trimmed copy was loaded.
                    View progressBar = (ProgressBar) findViewById(R.id.pbProgress);
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                    // The too-large toast is skipped while the activity reports being locked.
                    if (isSourceLarge && !isLocked()) {
                        ToastUtils.showShortToastWithOptions(
                                PreviewExportedFileActivity.this, getString(R.string.preview_file_too_large), false, true);
                    }
                }
            });
            wvDetails.setHapticFeedbackEnabled(false);
            // Consuming long clicks, with haptics off, stops the WebView's default long-press
            // handling.
            wvDetails.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });
        }
    }

    private void loadContent() {
        WebView wvDetails = getWebView();
        if (wvDetails != null) {
            File sourceFile = getSourceFile();
            // Large files are loaded from a size-limited copy made in the background.
            if (sourceFile.exists() && sourceFile.length() > 200000L) {
                BackgroundExecutor.execute(new CopyAndLoadRunnable(this, sourceFile, wvDetails));
            } else {
                // Files up to 200000 bytes, and missing files, are loaded directly on the UI
                // thread.
                wvDetails.loadUrl(Uri.fromFile(sourceFile).toString());
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        File sourceFile = getSourceFile();

        // If the layout cannot be inflated, a not-supported toast is shown and the activity
        // finishes before any WebView setup.
        try {
            setContentView(R.layout.preview_exported_file_activity);
        } catch (Exception exception) {
            ToastUtils.showShortToast(this, R.string.arg_preview_not_supported);
            finish();
            return;
        }

        setupToolbar();
        applyTitle();
        setHomeButtonEnabled(true);
        applyTitleFont();
        // Uses the same 200000-byte test as loadContent. It is called first so the WebViewClient
        // is in place before loading starts.
        configureWebView(sourceFile.exists() && sourceFile.length() > 200000L);
        loadContent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        WebView wvDetails = getWebView();
        if (wvDetails != null) {
            // Stops any pending load, then removes the trimmed copy if one was made.
            wvDetails.stopLoading();
        }
        if (tempFile != null && tempFile.exists()) {
            tempFile.delete();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels any toast shown through ToastUtils, such as the too-large notice, when the
        // activity leaves the foreground.
        ToastUtils.cancelToast();
    }
}

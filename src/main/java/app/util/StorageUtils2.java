/*
 * File and Storage Access Framework helpers. They copy between files, streams and content URIs,
 * delete documents, and look up display names. They also resolve the app's external files
 * directory and build readable labels for document URIs. getDocumentLabel checks the URI's
 * authority and, for external storage and downloads, passes the document id to a private helper.
 * Each helper splits the id at ":" and joins path parts with a non-breaking space and ">". Some
 * methods swallow failures and return false, null or ""; others let IOException propagate.
 */
package app.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import app.io.FileUtils;
import app.io.IoUtils;
import app.io.PathUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public abstract class StorageUtils2 {


    /**
     * Copies at most maxSize bytes through IoUtils.copyRange and reports true only when it returns
     * a positive count, so an empty source gives false.
     */
    public static boolean copyFileWithLimit(File sourceFile, File destinationFile, int maxSize) throws IOException {
        InputStream in = new FileInputStream(sourceFile);
        OutputStream out = new BufferedOutputStream(new FileOutputStream(destinationFile));

        try {
            long copiedSize = IoUtils.copyRange(in, out, 0, maxSize);
            return copiedSize > 0;
        } finally {
            IoUtils.closeOutput(out);
            IoUtils.closeInput(in);
        }
    }

    /**
     * Any exception from the provider is swallowed and reported as false.
     */
    public static boolean deleteDocument(Context context, Uri uri) {
        boolean deleted = false;
        try {
            deleted = DocumentsContract.deleteDocument(context.getContentResolver(), uri);
        } catch (Exception ignored) {
        }
        return deleted;
    }

    /**
     * Returns false when the resolver gives no stream; otherwise the input stream is closed even
     * if the copy throws.
     */
    public static boolean copyUriToFile(Context context, Uri uri, File destination) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in != null) {
            try {
                FileUtils.copyStreamToFile(in, destination);
                return true;
            } finally {
                in.close();
            }
        } else {
            return false;
        }
    }

    public static boolean copyFileToUri(Context context, File source, Uri uri) throws IOException {
        OutputStream out = context.getContentResolver().openOutputStream(uri);
        if (out != null) {
            try {
                FileUtils.copyFileToStream(source, out);
                return true;
            } finally {
                out.close();
            }
        } else {
            return false;
        }
    }

    /**
     * Expects an id of the form "raw:<path>"; any other type, or an id splitting into other than
     * two parts at ":", falls through to a placeholder string resource.
     */
    private static String getDownloadsLabel(Context context, String documentId) {
        String result = "";

        if (!TextUtils.isEmpty(documentId)) {

            String[] splits = documentId.split(":");

            if (splits.length == 2) {
                String type = splits[0];
                String path = splits[1];
                if ("raw".equals(type)) {
                    path = PathUtils.formatRawPath(path);
                    if (!TextUtils.isEmpty(path)) {
                        result = path.replace("/storage/emulated/0", context.getString(2131755283)).replace(File.separator, "\u00A0> ");
                    }
                }
            }
        }
        // Return placeholder name for empty results
        if (result.isEmpty()) {
            result = context.getString(2131755282);
        }
        return result;
    }

    /**
     * Creates the directory if needed and returns it. The checked IOException for a null or
     * uncreatable directory is rethrown unchecked, so callers without a throws clause still
     * receive the original exception.
     */
    public static File getExternalFilesDir(Context context, String type) {
        try {
            File extFilesDir = context.getExternalFilesDir(type);
            if (extFilesDir == null) {
                throw new IOException("External files directory is null.");
            }

            if (!extFilesDir.exists()) {
                // The mkdirs result is ignored and existence is checked again, which also accepts
                // a directory created concurrently by someone else.
                extFilesDir.mkdirs();
                if (!extFilesDir.exists()) {
                    throw new IOException("Cannot get " + type + " files directory.");
                }
            }

            return extFilesDir;
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    /**
     * T is inferred as RuntimeException at the call site, so the unchecked cast lets any Throwable
     * pass the compiler's checked-exception rules and propagate unchanged. The declared return
     * type only allows "throw rethrowUnchecked(t)".
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T) t;
    }

    public static String getExternalFilesPath(Context context, String type) {
        return getExternalFilesDir(context, type).getAbsolutePath();
    }

    private static String getExternalStorageLabel(Context context, String documentId) {
        String result = "";

        if (!TextUtils.isEmpty(documentId)) {
            String[] splits = documentId.split(":");
            if (splits.length == 2) {
                String label;
                if ("primary".equals(splits[0])) {
                    label = context.getString(2131755283);
                } else {
                    label = context.getString(2131755284);
                }

                String path = PathUtils.formatRelativePath(splits[1]);
                if (!TextUtils.isEmpty(path)) {
                    label += (File.separator + path);

                }
                result = label;
                result = result.replace(File.separator, "\u00A0> ");
            }
        }

        return result;
    }

    /**
     * Returns null if the query fails, returns no rows or lacks the display-name column; the
     * cursor is always closed once obtained.
     */
    public static String getDisplayName(Context context, Uri uri) {
        String fileName = null;

        try {
            ContentResolver contentResolver = context.getContentResolver();
            Cursor cursor = contentResolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        if (columnIndex != -1) {
                            fileName = cursor.getString(columnIndex);
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception ignored) {
        }
        return fileName;
    }
    /**
     * Only content URIs whose path is exactly "/document/<id>" are recognised, e.g.
     * "/document/primary:Download"; other shapes and unknown authorities return "".
     */
    public static String getDocumentLabel(Context context, Uri uri) {

        List<String> segments = uri.getPathSegments();
        if ("content".equals(uri.getScheme()) && segments.size() == 2 && "document".equals(segments.get(0))) {
            String authority = uri.getAuthority();
            String documentId = segments.get(1);

            // ExternalStorageProvider
            if ("com.android.externalstorage.documents".equals(authority)) {
                return getExternalStorageLabel(context, documentId);
            }


            // DownloadsProvider
            if ("com.android.providers.downloads.documents".equals(authority)) {
                return getDownloadsLabel(context, documentId);
            }

            // Google Drive
            if ("com.google.android.apps.docs.storage".equals(authority)) {
                return context.getString(2131755253);
            }

            // OneDrive
            if ("com.microsoft.skydrive.content.StorageAccessProvider".equals(authority)) {
                return "OneDrive";
            }
        }

        // Fallback for unknown URI types
        return "";
    }

    /**
     * The path is taken relative to the primary volume, producing a document id such as
     * "primary:Download".
     */
    public static Uri buildExternalDocumentUri(String path) {
        return DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:" + path);
    }
}

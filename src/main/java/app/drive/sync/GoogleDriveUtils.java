/*
 * Static helpers for Drive's app data space: create, update, download, delete and list, each
 * wrapped by a ...WithRetry method, plus checks that classify IOExceptions by status code. The
 * retry wrappers share one pattern: up to maxNumberOfRetries attempts, a 3-second sleep after an
 * HttpResponseException, and an immediate rethrow for any other IOException or after the last
 * attempt. Delete, download and update also give up at once on a 404, while create and list retry
 * it. Metadata such as the description travels apart from the body, which is always sent as
 * application/json.
 */
package app.drive.sync;

import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.HttpResponseException;

import app.R;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.googleapis.json.GoogleJsonError;
import app.util.Logger2;
import app.util.ThreadUtils;

import com.google.api.services.drive.Drive;

import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.File;

import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class GoogleDriveUtils {

	/**
	 * System property naming the Drive root URL, for example "http://127.0.0.1:8080/" for the local
	 * Drive stand-in (stubs/). Unset, the client talks to Google's servers.
	 */
	public static final String ROOT_URL_PROPERTY = "net.dalbetro.android.mynotes.driveRootUrl";

	/**
	 * An unset property and an empty one both fall back to the library's default Drive root URL.
	 */
	public static String getRootUrl() {
		String rootUrl = System.getProperty(ROOT_URL_PROPERTY);
		return TextUtils.isEmpty(rootUrl) ? Drive.DEFAULT_ROOT_URL : rootUrl;
	}

	public static void releaseResources(Drive driveService) {
		try {
			// A failing shutdown is only printed and never reaches the caller.
			driveService.getRequestFactory().getTransport().shutdown();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static File createFileWithRetry(Context context, Drive driveService, String title, String description, String content, int maxNumberOfRetries) throws IOException {
		return createFileWithRetryAndMime(context, driveService, "application/json", title, description, content, maxNumberOfRetries);
	}

	public static File createFileWithRetryAndMime(Context context, Drive driveService, String mimeType, String title, String description, String content, Integer maxNumberOfRetries) throws IOException {
		// With maxNumberOfRetries 3 and an HTTP error each time, the sequence is: attempt, sleep 3
		// s, attempt, sleep 3 s, attempt, then rethrow. A non-HTTP IOException on the first
		// attempt is thrown at once.
		for (int i = 0; i < maxNumberOfRetries; i++) {
			try {
				return createFile(driveService, mimeType, title, description, content);
			} catch (IOException e) {
				Logger2.logError("Error inserting file: " + description + ", Exception: " + e.toString());
				if (i < maxNumberOfRetries - 1) {
					if (e instanceof HttpResponseException) {
						ThreadUtils.sleep(3000);
					} else {
						throw e;
					}
				} else {
					throw e;
				}
			}
		}

		// Reached only when maxNumberOfRetries is 0 or less, since every pass of the loop either
		// returns, sleeps and continues, or throws.
		return null;
	}

	public static void deleteFileWithRetry(Context context, Drive driveService, File driveFile, int maxNumberOfRetries) throws IOException {
		for (int i = 0; i < maxNumberOfRetries; i++) {
			try {
				deleteFile(driveService, driveFile);
				return;
			} catch (IOException e) {
				Logger2.logError("Error deleting file: " + driveFile.getDescription() + " Exception: " + e.toString());
				if (i < maxNumberOfRetries - 1) {
					// A 404 is not retried but rethrown at once, and callers can recognize it with
					// isNotFound.
					if (e instanceof HttpResponseException && !isNotFound((HttpResponseException)e)) {
						ThreadUtils.sleep(3000);
					} else {
						throw e;
					}
				} else {
					throw e;
				}
			}
		}
	}

	private static File createFile(Drive driveService, String mimeType, String title, String description, String content) throws IOException {
		Logger2.logDebug(String.format("GoogleDriveUtils.createFile: %s, %s", title, description));
		File body = new File();
		body.setName(title);
		body.setDescription(description);
		body.setMimeType(mimeType);
		// The appDataFolder parent places the file in the app data space, which is also the only
		// space listFiles searches.
		body.setParents(Collections.singletonList("appDataFolder"));

		try {
			// The body is labeled application/json whatever mimeType the metadata carries.
			ByteArrayContent contentInstance = ByteArrayContent.fromString("application/json", content);
			return driveService.files().create(body, contentInstance).execute();
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}

	private static void deleteFile(Drive driveService, File driveFile) throws IOException {
		Logger2.logDebug(String.format("GoogleDriveUtils.deleteFile: %s", driveFile.getName()));
		try {
			driveService.files().delete(driveFile.getId()).execute();
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}

	private static String downloadFile(Drive driveService, File driveFile) throws IOException {
		Logger2.logDebug(String.format("GoogleDriveUtils.downloadFile: %s ", driveFile.getName()));

		// A null or empty id returns "" without any request, the same value an empty file would
		// give.
		if (driveFile.getId() != null && driveFile.getId().length() > 0) {
			final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			try {
				driveService.files().get(driveFile.getId()).executeMediaAndDownloadTo(outputStream);
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
			// Bytes are decoded with the platform's default charset.
			String fileContents = outputStream.toString();
			return fileContents;
		}
		return "";

	}

	private static List listFiles(Drive driveService, String query) throws IOException {
		List resultFiles = new ArrayList();
		Drive.Files.List filesListRequest = driveService.files().list();
		filesListRequest.setSpaces("appDataFolder");
		filesListRequest.setQ(query);
		// Only these four fields are requested, so the other fields of the listed File objects are
		// null.
		filesListRequest.setFields("nextPageToken,files(description,id,modifiedTime,name)");
		// Pages of up to 1000 files are fetched and concatenated until the next page token comes
		// back null or empty.
		filesListRequest.setPageSize(1000);
		try {
			do {
				FileList fileList = filesListRequest.execute();
				resultFiles.addAll(fileList.getFiles());
				filesListRequest.setPageToken(fileList.getNextPageToken());

			} while (filesListRequest.getPageToken() != null && filesListRequest.getPageToken().length() > 0);
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}

		return resultFiles;
	}

	private static File updateFile(Drive driveService, String fileId, String mimeType, String title, String description, String content) throws IOException {
		Logger2.logDebug(String.format("GoogleDriveUtils.updateFile: %s ", title));
		// The name, description and MIME type set here replace the file's values, and the body is
		// replaced with content.
		File fileMetadata = new File();
		fileMetadata.setName(title);
		fileMetadata.setDescription(description);
		fileMetadata.setMimeType(mimeType);

		try {
			ByteArrayContent contentInstance = ByteArrayContent.fromString("application/json", content);
			File result = driveService.files().update(fileId, fileMetadata, contentInstance).execute();
			return result;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}

	public static String downloadFileWithRetry(Context context, Drive driveService, File driveFile, int maxNumberOfRetries) throws IOException {
		for (int i = 0; i < maxNumberOfRetries; i++) {
			try {
				return downloadFile(driveService, driveFile);
			} catch (IOException e) {
				Logger2.logError("Error downloading file: " + driveFile.getDescription() + " Exception: " + e.toString());
				if (i < maxNumberOfRetries - 1) {
					if (e instanceof HttpResponseException && !isNotFound((HttpResponseException)e)) {
						ThreadUtils.sleep(3000);
					} else {
						throw e;
					}
				} else {
					throw e;
				}
			}
		}

		// Reached only when no attempt is made, returning "" just as for a file without an id.
		return "";
	}

	public static String getErrorMessage(Context context, IOException ex) {
		// The base text always carries "403", whichever error occurred; the server's message, when
		// present, is appended after a space.
		String message = context.getString(R.string.sync_error, "403");
		// Any failure while reading the error details is swallowed, so the base text is still
		// returned.
		try {
			if (ex instanceof GoogleJsonResponseException) {
				GoogleJsonError err = ((GoogleJsonResponseException)ex).getDetails();
				if (err != null) {
					String serverMessage = err.getMessage();
					if (!TextUtils.isEmpty(serverMessage)) {
						message += " " + serverMessage;
					}
				}
			}
		} catch (Exception ex2) {
		}
		return message;
	}

	public static boolean isServerError(IOException ex) {
		return hasStatusCode(ex, 500);
	}

	public static boolean isBadRequest(IOException ex) {
		return hasStatusCode(ex, 400);
	}

	/**
	 * GoogleJsonResponseException is tested first, so its parsed JSON error code decides. A plain
	 * HttpResponseException uses the HTTP status, and other IOExceptions match no code.
	 */
	private static boolean hasStatusCode(IOException ex, int code) {
		if (ex instanceof GoogleJsonResponseException) {
			GoogleJsonResponseException apiException = (GoogleJsonResponseException)ex;
			if (apiException.getDetails() != null && apiException.getDetails().getCode() == code) {
				return true;
			}
		} else if (ex instanceof HttpResponseException) {
			HttpResponseException apiException = (HttpResponseException)ex;
			if (apiException.getStatusCode() == code) {
				return true;
			}
		}
		return false;
	}

	public static boolean isNotFound(IOException ex) {
		return hasStatusCode(ex, 404);
	}

	public static boolean isNotFoundException(Exception ex) {
		// Accepts any Exception; one that is not an IOException is never treated as a 404.
		return  (ex instanceof IOException) && hasStatusCode((IOException)ex, 404);
	}

	public static boolean isUnauthorized(IOException ex) {
		return hasStatusCode(ex, 401);
	}

	public static boolean isForbidden(IOException ex) {
		return hasStatusCode(ex, 403);
	}

	public static boolean isRateLimited(IOException ex) {
		return hasStatusCode(ex, 429);
	}

	public static List listFilesWithRetry(Context context, Drive driveService, String query, int maxNumberOfRetries) throws IOException {
		for (int i = 0; i < maxNumberOfRetries; i++) {
			try {
				return listFiles(driveService, query);
			} catch (IOException e) {
				Logger2.logError("Error listing files: " + e.toString());
				if (i < maxNumberOfRetries - 1) {
					if (e instanceof HttpResponseException) {
						ThreadUtils.sleep(3000);
					} else {
						throw e;
					}
				} else {
					throw e;
				}
			}
		}

		// Reached only when no attempt is made; DriveSyncManager.sync checks for this null.
		return null;
	}

	public static File updateFileWithRetry(Context context, Drive driveService, String fileId, String title, String description, String content, int maxNumberOfRetries) throws IOException {
		// Fixes the MIME type to application/json for the caller.
		return retryUpdateFile(context, driveService, fileId, "application/json", title, description, content, maxNumberOfRetries);
	}

	public static File retryUpdateFile(Context context, Drive driveService, String fileId, String mimeType, String title, String description, String content, int maxNumberOfRetries) throws IOException {
		for (int i = 0; i < maxNumberOfRetries; i++) {
			try {
				return updateFile(driveService, fileId, mimeType, title, description, content);
			} catch (IOException e) {
				// Unlike the other wrappers, this logs only the description and not the exception
				// itself.
				Logger2.logError("Error updating file: " + description);
				if (i < maxNumberOfRetries - 1) {
					// As with delete and download, a 404 is rethrown at once rather than retried.
					if (e instanceof HttpResponseException && !isNotFound((HttpResponseException)e)) {
						ThreadUtils.sleep(3000);
					} else {
						throw e;
					}
				} else {
					throw e;
				}
			}
		}

		return null;
	}
}

package app.drive.sync;

import http.ByteArrayContent;
import http.HttpResponseException;

import app.R;
import app.error.ApiException;
import app.error.JsonError;
import app.util.Logger2;
import app.util.ThreadUtils;

import api.ApiClient;

import api.model.FileList;
import api.model.FileMetadata;

import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Static helpers for the app data folder. In each WithRetry method, maxNumberOfRetries is the
 * total number of attempts. HTTP errors sleep 3 s before the next attempt, other IOExceptions are
 * rethrown at once, and the last failure is always rethrown.
 */
public abstract class GoogleDriveUtils {

	/**
	 * An IOException on shutdown is only logged.
	 */
	public static void releaseResources(ApiClient driveService) {
		try {
			driveService.getRequestFactory().getTransport().shutdown();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static FileMetadata createFileWithRetry(Context context, ApiClient driveService, String title, String description, String content, int maxNumberOfRetries) throws IOException {
		return createFileWithRetryAndMime(context, driveService, "application/json", title, description, content, maxNumberOfRetries);
	}

	public static FileMetadata createFileWithRetryAndMime(Context context, ApiClient driveService, String mimeType, String title, String description, String content, Integer maxNumberOfRetries) throws IOException {
		// A value of 3 means up to 3 calls with 2 sleeps, about 6 s. A value of 0 or less makes no
		// call and returns null.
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

		return null;
	}

	public static void deleteFileWithRetry(Context context, ApiClient driveService, FileMetadata driveFile, int maxNumberOfRetries) throws IOException {
		for (int i = 0; i < maxNumberOfRetries; i++) {
			try {
				deleteFile(driveService, driveFile);
				return;
			} catch (IOException e) {
				Logger2.logError("Error deleting file: " + driveFile.getDescription() + " Exception: " + e.toString());
				if (i < maxNumberOfRetries - 1) {
					// 404 is thrown at once and not retried.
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

	private static FileMetadata createFile(ApiClient driveService, String mimeType, String title, String description, String content) throws IOException {
		Logger2.logDebug(String.format("GoogleDriveUtils.createFile: %s, %s", title, description));
		FileMetadata body = new FileMetadata();
		body.setName(title);
		body.setDescription(description);
		body.setMimeType(mimeType);
		// The parent "appDataFolder" puts the file in the same space that listFiles searches.
		body.setParents(Collections.singletonList("appDataFolder"));

		try {
			// The body is always sent as application/json, whatever mimeType is.
			ByteArrayContent contentInstance = ByteArrayContent.fromString("application/json", content);
			return driveService.files().create(body, contentInstance).execute();
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}

	private static void deleteFile(ApiClient driveService, FileMetadata driveFile) throws IOException {
		Logger2.logDebug(String.format("GoogleDriveUtils.deleteFile: %s", driveFile.getName()));
		try {
			driveService.files().delete(driveFile.getId()).execute();
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}

	private static String downloadFile(ApiClient driveService, FileMetadata driveFile) throws IOException {
		Logger2.logDebug(String.format("GoogleDriveUtils.downloadFile: %s ", driveFile.getName()));

		// A null or empty id returns "" without making a request.
		if (driveFile.getId() != null && driveFile.getId().length() > 0) {
			final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			try {
				driveService.files().get(driveFile.getId()).executeMediaAndDownloadTo(outputStream);
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
			// Decodes the bytes with the platform default charset.
			String fileContents = outputStream.toString();
			return fileContents;
		}
		return "";

	}

	private static List listFiles(ApiClient driveService, String query) throws IOException {
		List resultFiles = new ArrayList();
		ApiClient.Files.FilesListRequest filesListRequest = driveService.files().list();
		filesListRequest.setSpaces("appDataFolder");
		filesListRequest.setQ(query);
		// Only these four fields are fetched, so other metadata of the listed files is absent.
		filesListRequest.setFields("nextPageToken,files(description,id,modifiedTime,name)");
		filesListRequest.setPageSize(1000);
		try {
			// Follows nextPageToken until it is null or empty. At 1000 per page, 2500 files take
			// three requests.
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

	private static FileMetadata updateFile(ApiClient driveService, String fileId, String mimeType, String title, String description, String content) throws IOException {
		Logger2.logDebug(String.format("GoogleDriveUtils.updateFile: %s ", title));
		FileMetadata fileMetadata = new FileMetadata();
		fileMetadata.setName(title);
		fileMetadata.setDescription(description);
		fileMetadata.setMimeType(mimeType);

		try {
			ByteArrayContent contentInstance = ByteArrayContent.fromString("application/json", content);
			FileMetadata result = driveService.files().update(fileId, fileMetadata, contentInstance).execute();
			return result;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Returns "" only when maxNumberOfRetries is 0 or less.
	 */
	public static String downloadFileWithRetry(Context context, ApiClient driveService, FileMetadata driveFile, int maxNumberOfRetries) throws IOException {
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

		return "";
	}

	public static String getErrorMessage(Context context, IOException ex) {
		// The code inserted into the message is always "403", whatever the actual status. A
		// non-empty server message is appended.
		String message = context.getString(R.string.sync_error, "403");
		try {
			if (ex instanceof ApiException) {
				JsonError err = ((ApiException)ex).getError();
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
	 * ApiException is tested first, so its parsed JSON error code decides. A plain
	 * HttpResponseException uses the HTTP status, and other IOExceptions match no code.
	 */
	private static boolean hasStatusCode(IOException ex, int code) {
		if (ex instanceof ApiException) {
			ApiException apiException = (ApiException)ex;
			if (apiException.getError() != null && apiException.getError().getCode() == code) {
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

	/**
	 * Non-IOExceptions are never treated as not found.
	 */
	public static boolean isNotFoundException(Exception ex) {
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

	/**
	 * Every HttpResponseException is retried, 404 included. Returns null only when
	 * maxNumberOfRetries is 0 or less.
	 */
	public static List listFilesWithRetry(Context context, ApiClient driveService, String query, int maxNumberOfRetries) throws IOException {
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

		return null;
	}

	public static FileMetadata updateFileWithRetry(Context context, ApiClient driveService, String fileId, String title, String description, String content, int maxNumberOfRetries) throws IOException {
		return retryUpdateFile(context, driveService, fileId, "application/json", title, description, content, maxNumberOfRetries);
	}

	public static FileMetadata retryUpdateFile(Context context, ApiClient driveService, String fileId, String mimeType, String title, String description, String content, int maxNumberOfRetries) throws IOException {
		for (int i = 0; i < maxNumberOfRetries; i++) {
			try {
				return updateFile(driveService, fileId, mimeType, title, description, content);
			} catch (IOException e) {
				// Only the description is logged, not the exception.
				Logger2.logError("Error updating file: " + description);
				if (i < maxNumberOfRetries - 1) {
					// A 404 or a non-HTTP error ends retrying at once.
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

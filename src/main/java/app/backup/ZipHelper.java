/*
 * Extracts a zip archive into a folder while skipping entries whose paths would resolve outside
 * it. Also tests whether a file opens as a zip, and packs named files from one folder into a new
 * archive. Every stream is closed in a finally block, so an IOException part way through still
 * releases file handles, though a partly written output file stays on disk.
 */
package app.backup;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import app.io.PathUtils;

public abstract class ZipHelper {
	/**
	 * Returns true when the archive has at least one entry, even if every entry was skipped, and
	 * false for an empty archive. IOExceptions, including a missing zip, propagate to the caller.
	 */
	public static boolean unzip(String zipPath, String outputFolder) throws IOException {
		boolean success = false;
		ZipInputStream in = new ZipInputStream(new java.io.FileInputStream(zipPath));
		try {
		byte[] buffer = new byte[8192];
		ZipEntry entry;
		while ((entry = in.getNextEntry()) != null) {
			// Any entry counts, also one that is skipped below
			success = true;

			String outputFileName = PathUtils.combinePath(outputFolder, entry.getName());
			File outputFile = new File(outputFileName);

			// Skip entries that would land outside the output folder
			if (!isInsideFolder(outputFolder, outputFile)) {
				continue;
			}

			File parentDirs = outputFile.getParentFile();

			if (parentDirs != null && !parentDirs.exists()) {
				parentDirs.mkdirs();
			}

			if (entry.isDirectory()) {
				continue;
			}

			int n;
			FileOutputStream out = new FileOutputStream(outputFileName);
			try {
			// Reads until the end of the current entry, so each output file gets exactly one
			// entry's bytes before the next entry is fetched.
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.closeEntry();
			} finally {
				out.close();
			}
		}
		} finally {
			in.close();
		}

		return success;
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before the comparison. The trailing
	 * separator is added so that /out2/x does not count as inside /out, while the folder itself
	 * does.
	 */
	private static boolean isInsideFolder(String folder, File file) throws IOException {
		String base = new File(folder).getCanonicalPath();
		String target = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;

		return target.equals(base) || target.startsWith(prefix);
	}

	/**
	 * Only checks that the file opens as a zip; no entry is read. Any exception, including one for
	 * a missing file, gives false.
	 */
	public static boolean isValidZip(File f) {
		try {
			ZipFile zipfile = new ZipFile(f);
			zipfile.close();

			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean isValidZipPath(String path) {
		try {
			ZipFile zipfile = new ZipFile(path);
			zipfile.close();

			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Each name is read from startDir and stored under that same name, so relative subfolders in a
	 * name keep their structure. An existing file at outputPath is overwritten, and a duplicate
	 * name makes putNextEntry throw.
	 */
	public static void zipFiles(String startDir, String[] fileNames, String outputPath) throws IOException {
		int bufferSize = 8192;
		BufferedInputStream inputStream;
		ZipOutputStream outputStream = new ZipOutputStream(
				new BufferedOutputStream(new FileOutputStream(outputPath)));
		try {
		byte[] data = new byte[bufferSize];

		for (String fileName : fileNames) {
			inputStream = new BufferedInputStream(
					new FileInputStream(PathUtils.combinePath(startDir, fileName)), bufferSize);
			try {

			outputStream.putNextEntry(new ZipEntry(fileName));

			int len;
			while ((len = inputStream.read(data)) != -1) {
				outputStream.write(data, 0, len);
			}

			outputStream.closeEntry();
			} finally {
				inputStream.close();
			}
		}
		} finally {
			outputStream.close();
		}
	}
}

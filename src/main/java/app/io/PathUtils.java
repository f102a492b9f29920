package app.io;

import java.io.File;

/**
 * Path string helpers: joining a folder and a name, file name extensions, document path labels.
 */
public abstract class PathUtils {

    /** The folder path and the name joined by exactly one separator. */
    public static String join(String folder, String name) {
        if (folder == null || folder.isEmpty()) {
            return name;
        }
        if (name == null || name.isEmpty()) {
            return folder;
        }
        boolean folderEnds = folder.endsWith(File.separator);
        boolean nameStarts = name.startsWith(File.separator);
        if (folderEnds && nameStarts) {
            return folder + name.substring(1);
        }
        if (folderEnds || nameStarts) {
            return folder + name;
        }
        return folder + File.separator + name;
    }

    public static String combine(String folder, String name) {
        return join(folder, name);
    }

    public static String combinePath(String folder, String name) {
        return join(folder, name);
    }

    /** The text after the last dot of the file name (without the dot), or "" when it has none. */
    public static String getExtension(String fileName) {
        if (fileName == null) {
            return "";
        }
        String name = new File(fileName).getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /** True when the file name ends with "." and the extension, in any letter case. */
    public static boolean hasExtension(String fileName, String extension) {
        return extension != null && extension.equalsIgnoreCase(getExtension(fileName));
    }

    /** An absolute path from a "raw:" document id, without a trailing separator. */
    public static String formatRawPath(String path) {
        return trimTrailingSeparators(path);
    }

    /** A path relative to a storage volume, without leading or trailing separators. */
    public static String formatRelativePath(String path) {
        String result = trimTrailingSeparators(path);
        while (result != null && result.startsWith(File.separator)) {
            result = result.substring(1);
        }
        return result;
    }

    private static String trimTrailingSeparators(String path) {
        if (path == null) {
            return null;
        }
        String result = path.trim();
        while (result.length() > 1 && result.endsWith(File.separator)) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }
}

package app.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File copy, read, write and delete helpers for the database, backup, export and state files.
 */
public abstract class FileUtils {
    /** Copies the source file over the destination file. */
    public static void copy(File source, File destination) throws IOException {
        InputStream in = new FileInputStream(source);
        try {
            copyStreamToFile(in, destination);
        } finally {
            IoUtils.closeInput(in);
        }
    }

    /** Writes the rest of the stream to the file, replacing its content; the stream stays open. */
    public static void copyStreamToFile(InputStream in, File destination) throws IOException {
        OutputStream out = new FileOutputStream(destination);
        try {
            IoUtils.copyRange(in, out, 0, -1);
            out.flush();
        } finally {
            out.close();
        }
    }

    /** Writes the whole file to the stream; the stream stays open. */
    public static void copyFileToStream(File source, OutputStream out) throws IOException {
        InputStream in = new FileInputStream(source);
        try {
            IoUtils.copyRange(in, out, 0, -1);
            out.flush();
        } finally {
            IoUtils.closeInput(in);
        }
    }

    public static byte[] readAllBytes(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            byte[] bytes = new byte[(int) file.length()];
            int read = 0;
            while (read < bytes.length) {
                int count = in.read(bytes, read, bytes.length - read);
                if (count < 0) {
                    throw new IOException("Unexpected end of file: " + file);
                }
                read += count;
            }
            return bytes;
        } finally {
            IoUtils.closeInput(in);
        }
    }

    public static void writeAllBytes(File file, byte[] bytes) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(bytes);
            out.flush();
        } finally {
            out.close();
        }
    }

    /** Deletes a file or an empty directory; true when it is gone. */
    public static boolean delete(File file) {
        return file == null || !file.exists() || file.delete();
    }

    public static boolean deleteFile(File file) {
        return delete(file);
    }

    /** Deletes everything inside the directory; the directory itself stays. */
    public static void deleteRecursively(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteRecursively(child);
                }
                child.delete();
            }
        }
    }
}

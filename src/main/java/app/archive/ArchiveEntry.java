package app.archive;

import app.backup.BackupHelper;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * One flat entry of a .bkp archive: a UTF-8 text file in the backup temp directory, which
 * BackupManager zips and unzips by its bare file name.
 */
abstract class ArchiveEntry {

    protected final Context context;
    protected final File file;
    /**
     * The text written by save() and filled by open(). It is null until one of write, set or open
     * has run.
     */
    protected String content;

    /**
     * A new entry to be written, named fileName inside the temp directory.
     */
    ArchiveEntry(Context context, String fileName) {
        this(context, new File(BackupHelper.getTempDir(context), fileName));
    }

    /**
     * An entry unpacked from an archive.
     */
    ArchiveEntry(Context context, File file) {
        this.context = context;
        this.file = file;
    }

    /**
     * The bare file name, which is also the entry name inside the zip.
     */
    public String getFilePath() {
        return file.getName();
    }

    public void save() throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            out.write((content != null ? content : "").getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
    }

    public void open() throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            content = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}

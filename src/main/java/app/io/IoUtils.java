package app.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream copy and quiet close helpers.
 */
public abstract class IoUtils {
    private static final int BUFFER_SIZE = 8192;

    /**
     * Skips offset bytes of the input, then copies at most maxSize bytes (all the rest when
     * maxSize is negative) to the output. Returns the number of bytes copied.
     */
    public static long copyRange(InputStream in, OutputStream out, long offset, long maxSize) throws IOException {
        long skipped = 0;
        while (skipped < offset) {
            long count = in.skip(offset - skipped);
            if (count <= 0) {
                if (in.read() < 0) {
                    return 0;
                }
                count = 1;
            }
            skipped += count;
        }
        byte[] buffer = new byte[BUFFER_SIZE];
        long copied = 0;
        while (maxSize < 0 || copied < maxSize) {
            int wanted = maxSize < 0 ? buffer.length : (int) Math.min(buffer.length, maxSize - copied);
            int count = in.read(buffer, 0, wanted);
            if (count < 0) {
                break;
            }
            out.write(buffer, 0, count);
            copied += count;
        }
        return copied;
    }

    public static void closeInput(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Flushes and closes the output, ignoring failures. */
    public static void closeOutput(OutputStream out) {
        if (out != null) {
            try {
                out.flush();
            } catch (IOException ignored) {
            }
            try {
                out.close();
            } catch (IOException ignored) {
            }
        }
    }
}

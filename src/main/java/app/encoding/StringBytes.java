package app.encoding;

import java.io.UnsupportedEncodingException;

public abstract class StringBytes {

    /* Converts a string into a byte array */
    public static byte[] getBytes(String s, String encoding) {
        // A null string gives null, not an empty array, so callers must handle null.
        if (s == null)
            return null;

        try {
            return s.getBytes(encoding);
        } catch (UnsupportedEncodingException e) {
            throw encodingError(encoding, e);
        }
    }

    /* Converts a string into utf-8 encoded byte array */
    public static byte[] getUtf8Bytes(String s) {
        // Java platforms must support UTF-8, so this call does not reach the catch.
        return getBytes(s, "UTF-8");
    }

    private static IllegalStateException encodingError(String charset, UnsupportedEncodingException e) {
        return new IllegalStateException(charset + ": " + e);
    }
}

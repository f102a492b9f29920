package app.crypto;

import app.util.StringCodec;

/**
 * Reversible encoding of stored secrets (SecurityDao) and of note, folder and tag text in the
 * sync JSON (JsonCodec), over StringCodec's base64 form.
 */
public abstract class EncodedStrings {
    private static final String VERSION_SEPARATOR = ":";

    /** Nothing to prepare: the encoding keeps no state. */
    public static void init() {
    }

    public static String encode(String value) {
        return StringCodec.encodeBase64Xor(value);
    }

    public static String decode(String value) {
        return StringCodec.decodeBase64Xor(value);
    }

    /**
     * Write form: the text encoded under the given format version, as "version:encoded".
     * Null stays null.
     */
    public static String convert(String version, String text) {
        if (text == null) {
            return null;
        }
        return version + VERSION_SEPARATOR + encode(text);
    }

    /**
     * Read form: text written by convert("1", text) is decoded; text without a version marker
     * (written before the encoding) is returned as it is.
     */
    public static String convert(String text) {
        if (text != null && text.startsWith("1" + VERSION_SEPARATOR)) {
            return decode(text.substring(2));
        }
        return text;
    }
}

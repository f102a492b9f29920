/*
 * Produces random tokens: 16 bytes from one shared SecureRandom, Base64-encoded URL-safe without
 * padding or line breaks, giving 22 characters.
 */
package app.ipc;

import android.util.Base64;

import java.security.SecureRandom;

public abstract class TokenGenerator {
    private static final SecureRandom random = new SecureRandom();

    public static String generateToken() {
        byte[] buf = new byte[16];
        random.nextBytes(buf);
        return Base64.encodeToString(buf, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
    }
}

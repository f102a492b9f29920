/*
 * Wraps a Google authentication failure in an IOException, so it can leave methods that may only
 * throw I/O errors while getCause still returns the typed cause.
 */
package app.auth;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.api.client.util.Preconditions;

import java.io.IOException;

public class AuthIOException extends IOException {

    public AuthIOException(GoogleAuthException cause) {
        // A null cause is rejected here, so getCause never returns null.
        initCause((Throwable) Preconditions.checkNotNull(cause));
    }

    @Override
    public GoogleAuthException getCause() {
        return (GoogleAuthException) super.getCause();
    }
}

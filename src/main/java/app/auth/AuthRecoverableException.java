/*
 * Carries a Play Services availability failure as an AuthRequest, and narrows getCause to that
 * exception type so callers can read it without casting.
 */
package app.auth;

import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;

public class AuthRecoverableException extends AuthRequest {

    public AuthRecoverableException(GooglePlayServicesAvailabilityException cause) {
        super(cause);
    }

    @Override
    public GooglePlayServicesAvailabilityException getCause() {
        return (GooglePlayServicesAvailabilityException) super.getCause();
    }
}

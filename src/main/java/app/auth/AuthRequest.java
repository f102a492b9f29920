package app.auth;

import android.content.Intent;

import com.google.android.gms.auth.UserRecoverableAuthException;

/**
 * The user must act (grant access, pick an account) before a token can be issued; the intent that
 * lets the user do so travels to the screens through toParcelable().
 */
public class AuthRequest extends AuthIOException {

    public AuthRequest(UserRecoverableAuthException cause) {
        super(cause);
    }

    @Override
    public UserRecoverableAuthException getCause() {
        return (UserRecoverableAuthException) super.getCause();
    }

    public final Intent toParcelable() {
        return getCause().getIntent();
    }
}

// Stand-in for Google Play services (play-services-auth) com.google.android.gms.auth.UserRecoverableAuthException:
// a token needs the user's consent; getIntent() is the screen that asks for it.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent == null ? null : new Intent(intent);
    }
}

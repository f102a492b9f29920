// Stand-in for Google Play services (play-services-auth) GoogleSignIn. Nobody is signed in with Google
// Sign-In on a host without Play services (the app's sync uses the device account through
// GoogleAuthUtil instead). Only the members the app calls.
package com.google.android.gms.auth.api.signin;

import android.content.Context;

public final class GoogleSignIn {
    private GoogleSignIn() {
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return null;
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }
}

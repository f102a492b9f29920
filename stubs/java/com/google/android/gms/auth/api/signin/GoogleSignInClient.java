// Stand-in for Google Play services (play-services-auth) GoogleSignInClient. The app only obtains one
// (SyncScheduler.getGoogleSignInClient) and calls nothing on it.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInClient {
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }
}

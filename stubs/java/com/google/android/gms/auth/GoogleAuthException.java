// Stand-in for Google Play services (play-services-auth) com.google.android.gms.auth.GoogleAuthException,
// for the host build without Play services; only the members the app calls.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}

// Stand-in for Google Play services (play-services-auth) com.google.android.gms.auth.GoogleAuthUtil.
// Issues an OAuth token for a "com.google" account that the device's AccountManager has, so that sync
// runs on a host without Play services; the local Drive server (stubs.drive.LocalDriveServer) accepts
// any Bearer token. An account the device lacks gets GoogleAuthException, as on a device.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        if (accountName == null || scope == null || !scope.startsWith("oauth2:")) {
            throw new GoogleAuthException("BadRequest");
        }
        for (Account account : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            if (account.name.equals(accountName)) {
                return "local-token-" + Integer.toHexString((accountName + scope).hashCode());
            }
        }
        throw new GoogleAuthException("BadUsername");
    }

    public static void clearToken(Context context, String token) throws GoogleAuthException, IOException {
        // Tokens are not cached here, so there is nothing to clear.
    }
}

/*
 * Gives the framework an account authenticator for the sync account type while supporting almost
 * no account operations. SyncAccounts adds its account with AccountManager.addAccountExplicitly,
 * which creates the account directly without going through this class's addAccount. Any caller
 * that reaches the other operations gets an exception instead of a result.
 */
package app.sync;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.content.Context;
import android.os.Bundle;

/**
 * A stub AbstractAccountAuthenticator for the sync account. Only confirmCredentials is supported (it returns
 * <code>null</code>); every other operation throws UnsupportedOperationException.
 */
public class StubAccountAuthenticator extends AbstractAccountAuthenticator {
    /**
     * Creates a new instance of StubAccountAuthenticator.
     */
    public StubAccountAuthenticator(Context context) {
        // The context is only passed to the framework base class; this class keeps no state of its
        // own.
        super(context);
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] features, Bundle options) {
        // Adding an account through the system account UI is refused, so the sync account can only
        // come from SyncAccounts.
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        // A null bundle tells the framework that no immediate result is given here.
        return null;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                               Bundle options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                    Bundle options) {
        throw new UnsupportedOperationException();
    }
}

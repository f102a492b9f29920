/*
 * Attaches OAuth bearer tokens to HTTP requests sent through the Google HTTP client. initialize
 * gives each request a new BearerAuthHandler that acts as both its interceptor and its failure
 * handler. Before each send, intercept fetches a token for the selected account name and scope. On
 * the first 401 the handler invalidates that token and allows a retry, so the retry fetches a
 * fresh one. An account must be chosen with one of the setters before requests run, because
 * getToken reads accountName.
 */
package app.auth;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.common.AccountPicker;
import com.google.api.client.googleapis.extensions.android.accounts.GoogleAccountManager;
import com.google.api.client.http.HttpExecuteInterceptor;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpUnsuccessfulResponseHandler;
import com.google.api.client.util.Joiner;
import com.google.api.client.util.Preconditions;
import com.google.api.client.util.Sleeper;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.UserRecoverableAuthException;

import java.io.IOException;
import java.util.Collection;

public class OAuthTokenProvider implements HttpRequestInitializer {

    private Sleeper defaultPolicy = Sleeper.DEFAULT;
    private Account selectedAccount;
    /**
     * Both setters keep this in step with selectedAccount; it is null when no account is selected,
     * and it is the name passed to getToken.
     */
    private String accountName;
    final Context context;
    /**
     * The full scope string given to GoogleAuthUtil.getToken, for example "oauth2:a b" when built
     * by withScopes.
     */
    final String scope;
    private final GoogleAccountManager helper;

    public OAuthTokenProvider(Context context, String scope) {
        this.helper = new GoogleAccountManager(context);
        this.context = context;
        this.scope = scope;
    }

    /**
     * Builds the scope by putting "oauth2:" before the scopes joined with single spaces; scopes
     * [a, b] give "oauth2:a b". A null or empty collection fails checkArgument with an
     * IllegalArgumentException.
     */
    public static OAuthTokenProvider withScopes(Context context, Collection collection) {

        boolean hasScopes;
        boolean scopesPresent;

        hasScopes = false;
        scopesPresent = true;

        // hasScopes becomes true only if the collection is non-null and yields at least one
        // element.
        if (collection != null && collection.iterator().hasNext()) {
            hasScopes = scopesPresent;
        }

        Preconditions.checkArgument(hasScopes);
        String lol = "oauth2:";
        lol += Joiner.on(' ').join(collection);
        return new OAuthTokenProvider(context, lol);
    }

    @Override
    public void initialize(HttpRequest request) {
        OAuthTokenProvider.BearerAuthHandler handler = new OAuthTokenProvider.BearerAuthHandler();
        // One object fills both roles, so handleResponse can clear exactly the token that
        // intercept put in the header.
        request.setInterceptor(handler);
        request.setUnsuccessfulResponseHandler(handler);
    }

    /**
     * Passing null clears both the account and its name.
     */
    public final OAuthTokenProvider setSelectedAccount(Account account) {
        selectedAccount = account;

        String name;

        if (account == null) {
            name = null;
        } else {
            name = account.name;
        }

        accountName = name;
        return this;
    }

    /**
     * Looks the name up among the device accounts; if no account matches, the stored name is set
     * to null as well, so an unknown name acts like clearing the selection.
     */
    public final OAuthTokenProvider setSelectedAccountName(String s) {
        selectedAccount = helper.getAccountByName(s);
        if (selectedAccount != null) ;
        else s = null;
        accountName = s;
        return this;
    }

    /**
     * The picker preselects the current account, offers only "com.google" accounts, and always
     * shows the chooser because alwaysPromptForAccount is true.
     */
    public final Intent createAccountPickerIntent() {
        return AccountPicker.newChooseAccountIntent(selectedAccount, null, new String[]{
                "com.google"
        }, true, null, null, null, null);
    }

    /**
     * A blocking call that must run off the main thread; it uses the stored accountName and scope
     * as they are.
     */
    public String getToken() throws IOException, GoogleAuthException {
        return GoogleAuthUtil.getToken(context, accountName, scope);
    }

    public final Account[] getAccounts() {
        return helper.getAccounts();
    }

    class BearerAuthHandler implements HttpExecuteInterceptor, HttpUnsuccessfulResponseHandler
    {

        /**
         * The token last written into the Authorization header, kept so that a 401 can invalidate
         * exactly that token.
         */
        String token;
        /**
         * Allows one retry per request; once set, later 401 responses are not handled here.
         */
        boolean retried;

        // On the first 401 the cached token is cleared and the request may be retried.
        @Override
        public boolean handleResponse(HttpRequest request, HttpResponse response, boolean supportsRetry) throws IOException {
            // Returning false leaves non-401 responses, and any 401 after the first, to the
            // caller's normal failure path.
            if (response.getStatusCode() != 401 || retried) {
                return false;
            } else {
                retried = true;
                try {
                    // Clearing the cached token forces the next intercept, which runs on the
                    // retry, to get a new token instead of reusing the rejected one.
                    GoogleAuthUtil.clearToken(context, token);
                } catch (GoogleAuthException exception) {
                    throw new AuthIOException(exception);
                }
                return true;
            }
        }

        @Override
        public void intercept(HttpRequest request) throws IOException {
            try {
                // Runs before every send, including retries, so the Authorization header always
                // carries the newest token.
                token = getToken();
                request.getHeaders().setAuthorization((new StringBuilder()).append("Bearer ").append(token).toString());
                return;
            }
            catch (GooglePlayServicesAvailabilityException exception) {
                throw new AuthRecoverableException(exception);
            }
            catch (UserRecoverableAuthException exception) {
                throw new AuthRequest(exception);
            }
            catch (GoogleAuthException exception) {
                throw new AuthIOException(exception);
            }
        }
    }
}

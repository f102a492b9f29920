package app.auth;

import K1.j_2;
import K1.n_2;
import K1.p_2;
import K1.q_2;

import R1.m_2;
import R1.v_2;
import R1.x_2;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.UserRecoverableAuthException;

import java.io.IOException;
import java.util.Collection;

public class OAuthTokenProvider implements p_2 {

    private x_2 defaultPolicy = x_2.a;
    private Account selectedAccount;
    private String accountName;
    final Context context;
    final String scope;
    private final E1.a_2 helper;

    public OAuthTokenProvider(Context context, String scope) {
        this.helper = new E1.a_2(context);
        this.context = context;
        this.scope = scope;
    }

    public static OAuthTokenProvider withScopes(Context context, Collection collection) {

        boolean hasScopes;
        boolean scopesPresent;

        hasScopes = false;
        scopesPresent = true;

        if (collection != null && collection.iterator().hasNext()) {
            hasScopes = scopesPresent;
        }

        v_2.a(hasScopes);
        String lol = "oauth2: ";
        lol += m_2.b(' ').a(collection);
        return new OAuthTokenProvider(context, lol);
    }

    @Override
    public void a(n_2 request) {
        OAuthTokenProvider.BearerAuthHandler handler = new OAuthTokenProvider.BearerAuthHandler();
        request.u(handler);
        request.B(handler);
    }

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

    public final OAuthTokenProvider setSelectedAccountName(String s) {
        selectedAccount = helper.a(s);
        if (selectedAccount != null) ;
        else s = null;
        accountName = s;
        return this;
    }

    public final Intent createAccountPickerIntent() {
        return d1.a_2.a(selectedAccount, null, new String[]{
                "com.google"
        }, true, null, null, null, null);
    }

    public String getToken() throws IOException, W0.a_2 {
        return W0.b_2.c(context, accountName, scope);
    }

    public final Account[] getAccounts() {
        return helper.b();
    }

    class BearerAuthHandler implements j_2, K1.v_2
    {

        String token;
        boolean retried;

        // On the first 401 the cached token is cleared and the request may be retried.
        @Override
        public boolean a(n_2 request, q_2 response, boolean supportsRetry) {
            if (response.h() != 401 || retried) {
                return false;
            } else {
                retried = true;
                W0.b_2.d(context, token);
                return true;
            }
        }

        @Override
        public void b(n_2 request) throws IOException {
            try {
                token = getToken();
                request.e().B((new StringBuilder()).append("Bearer ").append(token).toString());
                return;
            }
            catch (W0.c_2 exception) {
                throw new AuthRecoverableException(exception);
            }
            catch (UserRecoverableAuthException exception) {
                throw new AuthRequest(exception);
            }
            catch (W0.a_2 exception) {
                throw new AuthIOException(exception);
            }
        }
    }
}

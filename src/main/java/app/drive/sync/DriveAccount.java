/*
 * Resolves which account Drive sync uses and hands out an OAuth token provider set to that
 * account. Depending on SyncScheduler, the name comes from the last Google sign-in or from the
 * name saved in SyncSettings, checked against the accounts the provider can see. A non-empty name
 * is cached in the field, so later calls skip the lookup until setAccountName replaces it.
 */
package app.drive.sync;

import app.auth.OAuthTokenProvider;
import app.sync.SyncScheduler;
import app.sync.SyncSettings;
import app.util.Logger2;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.ArrayList;

public class DriveAccount {

	private final Context context;
	private final OAuthTokenProvider credential;
	private String accountName;

	/**
	 * The provider is built once per instance with a single Drive scope and is reused by every
	 * method below.
	 */
	public DriveAccount(Context context) {
		this.context = context;
		ArrayList<String> scopes = new ArrayList<>();
		scopes.add("https://www.googleapis.com/auth/drive.appdata");
		credential = OAuthTokenProvider.withScopes(context, scopes);
	}

	public String getAccountName() {
		// A lookup runs only when the cached name is empty; with no signed-in account the result
		// is "" and the lookup is repeated on the next call.
		if (SyncScheduler.isSyncUnsupported() && TextUtils.isEmpty(accountName)) {
			GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
			accountName = (account != null ? account.getEmail() : "");
		}
		if (SyncScheduler.isSyncSupported() && TextUtils.isEmpty(accountName)) {
			//we fetch the what we have in the local
			String localName = SyncSettings.getAccountName();
			if (TextUtils.isEmpty(localName)) {
				accountName = "";
			} else {
				String availableName = "";
				try {
					// The saved name counts only if a device account matches it ignoring case, and
					// the saved spelling is what gets cached. If reading accounts throws
					// SecurityException, the error is logged and the name stays "".
					for (Account account : credential.getAccounts()) {
						if (account.name.equalsIgnoreCase(localName)) {
							availableName = localName;
							break;
						}
					}
				} catch (SecurityException ex) {
					Logger2.logError(ex.getMessage());
				}
				accountName = availableName;
			}
		}
		return accountName;
	}

	public OAuthTokenProvider getCredential() {
		// When sync is unsupported, the signed-in account's Account object is preferred, and only
		// without one does the provider fall back to the resolved name.
		if (SyncScheduler.isSyncUnsupported()) {
			GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
			Account customAccount = (account != null ? account.getAccount() : null);
			if (customAccount != null) {
				credential.setSelectedAccount(customAccount);
			} else {
				credential.setSelectedAccountName(getAccountName());
			}
		} else {
			credential.setSelectedAccountName(getAccountName());
		}
		return credential;
	}

	public Intent getSignInIntent() {
		credential.setSelectedAccountName(getAccountName());
		return credential.createAccountPickerIntent();
	}

	public void setAccountName(String accountName) {
		// Updates both the cache and the saved setting, so a non-empty value is returned as-is by
		// getAccountName without checking device accounts.
		this.accountName = accountName;
		SyncSettings.setAccountName(accountName);
	}
}

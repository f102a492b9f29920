/*
 * Manages the one fixed sync account and the framework sync requests made for it and the app's
 * content authority. forceSyncAccount makes sure the account exists, either directly or on the
 * background executor, and requestSync then asks ContentResolver to run the sync adapter for it.
 * isSyncActive and cancelSync query and stop that same account and authority pair. getAccount
 * builds a new but equal Account on each call, so every method addresses the same account. A
 * SecurityException from the account or sync APIs is logged or swallowed, never rethrown.
 */
package app.sync;

import app.util.BackgroundExecutor;
import app.util.Logger2;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

/**
 * Content sync helper class for accounts.
 */
public abstract class SyncAccounts {

    private static void addSyncAccount(AccountManager accountManager) {
        Account account = getAccount();

        try {
            // addAccountExplicitly returns false when the account already exists or cannot be
            // added; both cases are only logged, so callers see no difference.
            if (accountManager.addAccountExplicitly(account, null, null)) {
                Logger2.logDebug("Account 'My Notes Sync' created.");
            } else {
                Logger2.logDebug("Account 'My Notes Sync' not created.");
            }
        } catch (SecurityException e) {
            Logger2.logError("addSyncAccount: " + e.getMessage());
        }
    }

    /**
     * Cancels sync.
     */
    public static void cancelSync() {
        try {
            Account account = getAccount();
            // Cancels any pending or running sync for this account and authority; a
            // SecurityException is ignored so that callers such as stopSyncService carry on.
            ContentResolver.cancelSync(account, "net.dalbetro.android.mynotes.provider");
        } catch (SecurityException ignored) {
        }
    }

    /**
     * Ensures that the sync account exists, doing nothing when at least one account of the type is
     * present; with async true the creation runs later on the background executor, so the caller
     * does not wait on AccountManager.
     */
    public static void forceSyncAccount(Context context, boolean async) {
        final AccountManager accountManager = AccountManager.get(context);
        Account[] accounts;

        try {
            accounts = accountManager.getAccountsByType("net.dalbetro.android.mynotes.account");
        } catch (SecurityException e) {
            Logger2.logError("forceSyncAccount: " + e.getMessage());
            return;
        }

        // A null result and an empty array both mean that no account exists yet.
        if (accounts == null || accounts.length == 0) {
            if (async) {
                BackgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        addSyncAccount(accountManager);
                    }
                });
            } else {
                addSyncAccount(accountManager);
            }
        }
    }

    /**
     * Returns a synchronization account.
     *
     * @return A synchronization account.
     */
    public static Account getAccount() {
        return new Account("My Notes Sync", "net.dalbetro.android.mynotes.account");
    }

    /**
     * Returns a value that indicates whether synchronization is currently active for this application.
     *
     * @return <code>true</code> if synchronization is currently active for this application; otherwise, <code>false</code>.
     */
    public static boolean isSyncActive() {
        try {
            Account account = getAccount();
            return ContentResolver.isSyncActive(account, "net.dalbetro.android.mynotes.provider");
        } catch (SecurityException e) {
            return false;
        }
    }

    /**
     * Requests an expedited synchronization, marked as performed manually if requested.
     */
    public static void requestSync(boolean isManual) {
        Bundle settingsBundle = new Bundle();
        // Every request is marked manual, expedited and not retried, whatever isManual says;
        // isManual only adds the app's own extra, which onPerformSync checks to skip the
        // network-policy test.
        settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_DO_NOT_RETRY, true);
        if (isManual)
            settingsBundle.putBoolean("net.dalbetro.android.mynotes.SYNC_PERFORMED_MANUALLY", true);
        ContentResolver.requestSync(getAccount(), "net.dalbetro.android.mynotes.provider", settingsBundle);
    }
}

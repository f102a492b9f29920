package net.dalbetro.android.mynotes.inappbilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.core.AppLockDelay;
import app.core.AppManager;
import app.core.LockType;
import net.dalbetro.android.mynotes.R;
import net.dalbetro.android.mynotes.controller.backup.ManageBackupsActivity;
import net.dalbetro.android.mynotes.controller.login.LoginActivity;
import notes.db.NotesRepository;
import premium.PremiumFeatureDialog;

/** The premium purchase screen against the billing stand-in (unpaid unless a test says otherwise). */
@RunWith(RobolectricTestRunner.class)
public class PurchasePremiumActivityTest {

    Context context;
    NotesRepository settings;

    @Before
    public void setUp() {
        BillingClient.resetTestState();
        context = RuntimeEnvironment.getApplication();
        AppManager.getInstance().initialize(context);
        settings = AppManager.getInstance().getSettings();
        settings.setLockType(LockType.None);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Button buy(PurchasePremiumActivity activity) {
        return activity.findViewById(R.id.btn_buy);
    }

    static String stateText(PurchasePremiumActivity activity) {
        return ((TextView) activity.findViewById(R.id.text_purchaseState)).getText().toString();
    }

    /** The upgrade entry of ManageBackupsActivity: its premium-feature dialog's "Get premium" button. */
    static Intent upgradeFromManageBackups() {
        ManageBackupsActivity backups = Robolectric.buildActivity(ManageBackupsActivity.class).setup().get();
        PremiumFeatureDialog.create().show(backups.getFragmentManager(), "premiumFeature");
        idle();
        DialogFragment dialog = (DialogFragment) backups.getFragmentManager().findFragmentByTag("premiumFeature");
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return shadowOf(backups).getNextStartedActivity();
    }

    static ActivityController<PurchasePremiumActivity> open() {
        Intent intent = upgradeFromManageBackups();
        ActivityController<PurchasePremiumActivity> controller =
                Robolectric.buildActivity(PurchasePremiumActivity.class, intent).setup();
        idle();
        return controller;
    }

    static Purchase badlySignedPurchase(String token) throws Exception {
        return new Purchase("{\"productId\":\"premium\",\"purchaseToken\":\"" + token
                + "\",\"purchaseState\":1,\"acknowledged\":false}", "c2lnbmVkIGJ5IG5vYm9keQ==");
    }

    void assertUnpaid(PurchasePremiumActivity activity) {
        assertFalse(activity.isFinishing());
        assertEquals(context.getString(R.string.premium_initial_state), stateText(activity));
        assertEquals(View.VISIBLE, buy(activity).getVisibility());
        assertFalse("premium flag", settings.isSyncing());
    }

    /** The upgrade entry opens the screen; it connects, finds nothing owned, shows price and buy. */
    @Test
    public void upgradeEntry_opensScreenWithPriceAndBuyButton() {
        Intent intent = upgradeFromManageBackups();
        assertNotNull(intent);
        assertEquals(PurchasePremiumActivity.class.getName(), intent.getComponent().getClassName());

        PurchasePremiumActivity activity = Robolectric.buildActivity(PurchasePremiumActivity.class, intent).setup().get();
        idle();

        assertUnpaid(activity);
        assertTrue(buy(activity).isEnabled());
        assertEquals(context.getString(R.string.pref_title_upgrade_to_premium) + "\n$1.99", buy(activity).getText().toString());
    }

    /** Buy starts the flow; it ends with no purchase and the screen stays unpaid and usable. */
    @Test
    public void buy_flowEndsWithoutPurchase_screenStaysUnpaid() {
        PurchasePremiumActivity activity = open().get();

        buy(activity).performClick();
        assertFalse("disabled while the flow runs", buy(activity).isEnabled());
        idle();

        assertUnpaid(activity);
        assertTrue("buy again", buy(activity).isEnabled());
        assertNull(activity.getFragmentManager().findFragmentByTag("info"));
    }

    /** With billing unavailable no price comes, and buy shows the billing error dialog. */
    @Test
    public void billingUnavailable_buyShowsErrorDialog() {
        BillingClient.setTestBillingUnavailable(true);
        PurchasePremiumActivity activity = open().get();
        assertEquals(context.getString(R.string.pref_title_upgrade_to_premium), buy(activity).getText().toString());

        buy(activity).performClick();
        idle();

        DialogFragment info = (DialogFragment) activity.getFragmentManager().findFragmentByTag("info");
        assertNotNull("error dialog", info);
        String message = shadowOf((AlertDialog) info.getDialog()).getMessage().toString();
        assertTrue(message, message.startsWith(context.getString(R.string.billing_error_available)));
        assertUnpaid(activity);
    }

    /** A purchase the store reports with a signature that does not verify is not counted. */
    @Test
    public void purchaseWithBadSignature_isNotCounted() throws Exception {
        BillingClient.queueTestPurchase(badlySignedPurchase("bought-token"));
        PurchasePremiumActivity activity = open().get();

        buy(activity).performClick();
        idle();

        assertUnpaid(activity);
        assertFalse("not-acknowledged flag", settings.isFirstRun());
        assertTrue(buy(activity).isEnabled());
    }

    /** The same unverified purchase listed as owned when the screen opens: not owned, screen stays. */
    @Test
    public void ownedPurchaseWithBadSignature_screenDoesNotClose() throws Exception {
        BillingClient.addTestOwnedPurchase(badlySignedPurchase("owned-token"));
        PurchasePremiumActivity activity = open().get();

        assertUnpaid(activity);
        assertTrue(buy(activity).isEnabled());
    }

    /**
     * A check that finds nothing owned clears the premium, not-acknowledged and pending flags, each
     * read back through its own getter, and leaves the fingerprint setting alone.
     */
    @Test
    public void nothingOwned_clearsTheThreeBillingFlagsOnly() {
        settings.setShowArchive(true);
        settings.setAutoSync(true);
        settings.setHideEmpty(true);
        settings.setPasswordRequired(true);

        open();

        assertFalse("premium", settings.isSyncing());
        assertFalse("purchased, not acknowledged", settings.isFirstRun());
        assertFalse("pending", settings.isSyncPending());
        assertTrue("fingerprint unlock untouched", settings.isNotesEmpty());
    }

    /** The error dialog's OK queries the price again; once billing is back, the price shows. */
    @Test
    public void errorDialogOk_retriesPriceQuery() {
        BillingClient.setTestBillingUnavailable(true);
        PurchasePremiumActivity activity = open().get();
        buy(activity).performClick();
        idle();
        BillingClient.setTestBillingUnavailable(false);

        DialogFragment info = (DialogFragment) activity.getFragmentManager().findFragmentByTag("info");
        ((AlertDialog) info.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(context.getString(R.string.pref_title_upgrade_to_premium) + "\n$1.99", buy(activity).getText().toString());
    }

    /**
     * Coming back from the store's purchase flow counts as an unlock (AppManager.recordUnlock), so a
     * PIN lock with no delay does not ask for the PIN.
     */
    @Test
    public void returnFromLaunchedFlow_doesNotAskForPin() throws Exception {
        ActivityController<PurchasePremiumActivity> controller = open();
        settings.setLockType(LockType.Pin);
        settings.setLockDelay(AppLockDelay.NoDelay);

        buy(controller.get()).performClick();   // the flow opens; its result is still queued
        controller.pause().stop();
        Thread.sleep(5);
        assertTrue("the lock would ask now", AppManager.getInstance().isAuthRequired());

        controller.restart().start().resume();

        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertTrue(String.valueOf(next), next == null
                || !LoginActivity.class.getName().equals(next.getComponent().getClassName()));
    }
}

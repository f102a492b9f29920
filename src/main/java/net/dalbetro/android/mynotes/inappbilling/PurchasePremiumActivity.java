/*
 * Premium purchase screen driven by BillingViewModel. onCreate obtains the view model, observes
 * its premium LiveData and calls startPurchase, then registers a connectivity receiver, schedules
 * a one-time padding adjustment and draws the current state once. Each BillingState update redraws
 * the status text and buy button, closes the screen if premium is already owned, and otherwise
 * calls recordUnlock when a price is known. The buy button launches the billing flow when a price
 * is known and otherwise explains the problem. A connectivity change and the info dialog's confirm
 * both re-query premium details so a missing price can still arrive.
 */
package net.dalbetro.android.mynotes.inappbilling;

import net.dalbetro.android.mynotes.R;

import app.broadcast.BroadcastSupport;

import app.util.Logger2;

import app.util.NetworkUtils;

import app.util.FontProvider;

import app.ui.MessageDialogFragment;

import app.ui.BaseToolbarActivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

public class PurchasePremiumActivity extends BaseToolbarActivity implements MessageDialogFragment.MessageConfirmListener {
    /**
     * Guards the global layout listener, which is never removed, so paddings are set only once.
     */
    private boolean layoutAdjusted = false;
    private BillingViewModel viewModel;

    private View getContentView() {
        return findViewById(R.id.scrollView);
    }

    private void setupBilling() {
        // A provider scoped to this activity returns the same BillingViewModel across
        // configuration changes, so billing state outlives rotation.
        viewModel = new ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory.getInstance(getApplication())).get(BillingViewModel.class);
        viewModel.getPremiumLiveData().observe(this, new Observer<BillingState>() {
            @Override
            public void onChanged(BillingState billingState) {
                onBillingStateChanged(billingState);
            }

            public void onBillingStateChanged(BillingState billingState) {
                Logger2.logWithSender(PurchasePremiumActivity.this, "billingStateChanged: " + billingState);
                updatePurchaseState(billingState);

                // Ownership is checked first, so a state that is both owned and priced closes the
                // screen without calling recordUnlock.
                if (billingState.isPremiumAlreadyOwned()) {
                    finish();
                } else if (billingState.hasPremiumPrice()) {
                    recordUnlock();
                }
            }
        });
        // Runs on every onCreate, including after recreation.
        viewModel.startPurchase();
    }

    private void registerConnectivityReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("net.dalbetro.android.mynotes.ACTION_CONNECTIVITY_CHANGED");
        BroadcastSupport.getInstance(this).registerReceiver(connectivityReceiver, filter);
    }

    private void adjustLayout() {
        View view = getContentView();
        if (view != null) {
            ViewTreeObserver vto = view.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    // Paddings are scaled to the content height once, on the first layout pass
                    if (!isActivityClosing() && !layoutAdjusted) {
                        layoutAdjusted = true;
                        View view = getContentView();
                        if (view != null) {
                            // Paddings scale with the scroll view height. For example, a 1000
                            // pixel view gives the three text and bottom paddings at least 50
                            // pixels each, and the top and image paddings at least 500.
                            findViewById(R.id.topTextPadding).setMinimumHeight((int)(view.getHeight() * 0.05));
                            findViewById(R.id.bottomPadding).setMinimumHeight((int)(view.getHeight() * 0.05));
                            findViewById(R.id.bottomTextPadding).setMinimumHeight((int)(view.getHeight() * 0.05));
                            findViewById(R.id.topPadding).setMinimumHeight((int)(view.getHeight() * 0.5));
                            findViewById(R.id.imagePadding).setMinimumHeight((int)Math.round(view.getHeight() * 0.5));
                        }
                    }
                }
            });
            // Typefaces are applied only when the scroll view exists, together with the layout
            // listener.
            TextView text1 = (TextView)findViewById(R.id.text1);
            TextView text2 = (TextView)findViewById(R.id.text2);
            TextView text3 = (TextView)findViewById(R.id.text3);
            TextView text4 = (TextView)findViewById(R.id.text4);
            TextView text5 = (TextView)findViewById(R.id.text5);
            text1.setTypeface(FontProvider.getRobotoCondensedRegular());
            text2.setTypeface(FontProvider.getRobotoCondensedRegular());
            text3.setTypeface(FontProvider.getRobotoCondensedRegular());
            text4.setTypeface(FontProvider.getRobotoCondensedRegular());
            text5.setTypeface(FontProvider.getRobotoCondensedRegular());
        }
    }

    private void recordUnlock() {
        appManager.recordUnlock();
    }

    private void unregisterConnectivityReceiver() {
        BroadcastSupport.getInstance(this).unregisterReceiver(connectivityReceiver);
    }

    @SuppressWarnings("deprecation")
    private void updatePurchaseState(BillingState billingState) {
        TextView stateTextView = (TextView) findViewById(R.id.text_purchaseState);
        // A just-purchased state shows the HTML confirmation text and hides the buy button
        // entirely.
        if (billingState.isPremiumJustPurchased()) {
            stateTextView.setText(Html.fromHtml(getString(R.string.premium_purchased_state)));
        } else {
            stateTextView.setText(getString(R.string.premium_initial_state));
        }

        Button buyButton = (Button) findViewById(R.id.btn_buy);
        if (billingState.isPremiumJustPurchased()) {
            buyButton.setVisibility(View.GONE);
        } else {
            buyButton.setVisibility(View.VISIBLE);
            // Enabled only when billing setup is ready, the first query has finished, no purchase
            // flow is running and no purchase is pending.
            buyButton.setEnabled(
                    billingState.getBillingSetupState().isReady() &&
                    billingState.isFirstQueryFinished() &&
                    !billingState.isPremiumPurchaseFlowLaunched() &&
                    !billingState.isPremiumInPendingState());

            // Example: Success with no price gives "please wait" until the first query finishes
            // and the bare title after it; Success with a price puts the price on a second line
            // under the title.
            switch (billingState.getBillingSetupState()) {
                case Unknown:
                    buyButton.setText(getString(R.string.please_wait));
                    break;
                case Success:
                    if (billingState.isPremiumInPendingState()) {
                        buyButton.setText(String.format("%s\n%s", getString(R.string.pref_title_upgrade_to_premium), getString(R.string.pending_state, getString(R.string.purchase_state))));
                    } else {
                        if (!billingState.hasPremiumPrice()) {
                            if (billingState.isFirstQueryFinished()) {
                                buyButton.setText(R.string.pref_title_upgrade_to_premium);
                            } else {
                                buyButton.setText(getString(R.string.please_wait));
                            }
                        } else {
                            buyButton.setText(String.format("%s\n%s", getString(R.string.pref_title_upgrade_to_premium), billingState.getPremiumPrice()));
                        }
                    }
                    break;
                case Failure:
                case Disconnected:
                    buyButton.setText(R.string.btn_retry);
                    break;
            }
        }
    }

    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("net.dalbetro.android.mynotes.ACTION_CONNECTIVITY_CHANGED".equals(intent.getAction())) {
                // Re-queries only after the first query has finished without yielding a price, and
                // only when the network is now available, so queries do not overlap with the
                // initial one.
                if (viewModel.getState().isFirstQueryFinished() && !viewModel.getState().hasPremiumPrice()) {
                    if (NetworkUtils.isNetworkAvailable(PurchasePremiumActivity.this)) {
                        viewModel.queryPremiumDetails();
                    }
                }
            }
        }
    };

    @Override
    public void onMessageConfirmed(MessageDialogFragment dialog) {
        // Confirming the info dialog from onBuyClick triggers another attempt to fetch the price.
        viewModel.queryPremiumDetails();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            default:
                return false;
        }
    }

    @Override
    protected void onResume() {
        // If the purchase flow was launched, recordUnlock is called on each return to the screen
        // while that flag stays set.
        if (viewModel != null) {
            if (viewModel.getState().isPremiumPurchaseFlowLaunched()) {
                recordUnlock();
            }
        }

        super.onResume();
    }

    public void onBuyClick(View view) {
        // With a known price the purchase starts directly. Otherwise, if isActionAllowed, a dialog
        // explains the problem, adding a reinstall hint when online or a prompt to turn on the
        // network when offline.
        if (viewModel.getState().hasPremiumPrice()) {
            viewModel.launchBillingFlow(this);
        } else if (isActionAllowed()) {
            String message = getString(R.string.billing_error_available);
            if (NetworkUtils.isNetworkAvailable(this)) {
                message += "\n\n" + getString(R.string.try_after_reinstall);
            } else {
                message += "\n\n" + getString(R.string.turn_on_internet);
            }
            MessageDialogFragment.createInstance("", message).show(getFragmentManager(), "info");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium_purchase);
        setupToolbar();
        setTitle(R.string.pref_title_upgrade_to_premium);
        setHomeButtonEnabled(true);

        setupBilling();
        registerConnectivityReceiver();
        adjustLayout();
        // Draws the current state immediately so the button does not keep its layout defaults
        // until the first LiveData delivery; viewModel is already set because setupBilling runs
        // first.
        updatePurchaseState(viewModel.getState());
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy stops connectivity broadcasts from reaching the
        // view model after the screen is gone.
        unregisterConnectivityReceiver();
        super.onDestroy();
    }
}

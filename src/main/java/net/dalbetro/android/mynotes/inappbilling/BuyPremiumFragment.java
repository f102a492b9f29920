/*
 * Shows a screen offering a one-time premium upgrade and drives the in-app billing exchange behind
 * it. onActivityCreated lays out the views, draws a first state, then starts the billing helper;
 * its setup callback queries the inventory, whose listener either finishes the activity when
 * premium is already owned or records the price. A buy click launches the purchase flow, and its
 * result returns through onActivityResult into the helper, which calls the purchase listener. The
 * flags and price fields are the shared state that each callback updates before calling updateUi
 * to redraw the text and button.
 */
package net.dalbetro.android.mynotes.inappbilling;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import net.dalbetro.android.mynotes.R;
import net.dalbetro.android.mynotes.controller.base.BaseFragment;
import net.dalbetro.android.mynotes.inappbilling.billing.BillingHelper;
import net.dalbetro.android.mynotes.inappbilling.billing.BillingResult;
import net.dalbetro.android.mynotes.inappbilling.billing.Inventory;
import net.dalbetro.android.mynotes.inappbilling.billing.Purchase;
import net.dalbetro.android.mynotes.inappbilling.billing.SkuDetails;
import net.dalbetro.android.util.FontUtils;
import net.dalbetro.android.util.ThemeUtils;

@SuppressWarnings("deprecation")
public class BuyPremiumFragment extends BaseFragment {

    /**
     * Passed to the purchase flow and matched in onActivityResult, so only results of that flow
     * are handed to the helper.
     */
    private final int requestCode = 1;
    /**
     * Null until setup reports, then true or false; the three states let updateUi tell "still
     * connecting" apart from "Google Play not reachable".
     */
    private Boolean premiumSupported = null;
    private boolean setupFinished = false;
    private boolean premiumPurchased = false;
    private boolean purchaseInProgress = false;
    private String price;
    /**
     * Null before setup and after dispose; every listener checks it, so callbacks arriving after
     * onDestroy change nothing.
     */
    private BillingHelper billingHelper = null;
    /**
     * The global layout listener fires on every layout pass, so this flag limits the height
     * changes to the first one.
     */
    private boolean spacingApplied;

    private void setupViews() {
        // spread out layout just once
        spacingApplied = false;
        // The heights depend on the root view's measured height, which is only known after layout,
        // hence the listener instead of setting them directly.
        getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (!spacingApplied) {
                    spacingApplied = true;

                    final View spaceTopA = getView().findViewById(R.id.spaceTopA);
                    // Each top spacer gets 5% of the root height, e.g. a 1000 px root gives 50 px.
                    spaceTopA.setMinimumHeight((int)(0.05 * getView().getHeight()));
                    final View spaceTopB = getView().findViewById(R.id.spaceTopB);
                    spaceTopB.setMinimumHeight((int)(0.05 * getView().getHeight()));
                    final View spaceTopC = getView().findViewById(R.id.spaceTopC);
                    spaceTopC.setMinimumHeight((int)(0.05 * getView().getHeight()));

                    final View llTop = getView().findViewById(R.id.llTop);
                    // Top and bottom halves each get half the root height; the bottom one rounds,
                    // so for 1001 px the top gets 500 (truncated) and the bottom 501 (Math.round
                    // of 500.5).
                    llTop.setMinimumHeight((int)(0.5 * getView().getHeight()));
                    final View llBottom = getView().findViewById(R.id.llBottom);
                    llBottom.setMinimumHeight((int)Math.round(0.5 * getView().getHeight()));
                }
            }
        });

        final TextView tvNoAds = (TextView) getView().findViewById(R.id.tvNoAds);
        final TextView tvAutoSync = (TextView) getView().findViewById(R.id.tvAutoSync);
        final TextView tvBackupPreview = (TextView) getView().findViewById(R.id.tvBackupPreview);
        final TextView tvBackupExport = (TextView) getView().findViewById(R.id.tvBackupExport);
        final TextView tvManualSyncInfo = (TextView) getView().findViewById(R.id.tvManualSyncInfo);

        tvNoAds.setTypeface(FontUtils.getTypeface());
        tvAutoSync.setTypeface(FontUtils.getTypeface());
        tvBackupPreview.setTypeface(FontUtils.getTypeface());
        tvBackupExport.setTypeface(FontUtils.getTypeface());
        tvManualSyncInfo.setTypeface(FontUtils.getTypeface());
    }

    /**
     * Reads only the state fields and derives the whole buy area from them, so any callback can
     * call it after changing state.
     */
    private void updateUi() {
        final TextView tvBuyInfo = (TextView) getView().findViewById(R.id.tvBuyInfo);
        final Button btnBuy = (Button) getView().findViewById(R.id.btnBuy);
        if (premiumPurchased) {
            tvBuyInfo.setText(Html.fromHtml(getString(R.string.buy_premium_congratulations)));
            btnBuy.setVisibility(View.GONE);
        } else {
            tvBuyInfo.setText(getString(R.string.buy_premium_info));
            btnBuy.setVisibility(View.VISIBLE);
        }
        // Clickable only when setup succeeded, the inventory query has ended and no purchase is
        // running.
        btnBuy.setEnabled(Boolean.TRUE.equals(premiumSupported) && setupFinished && !purchaseInProgress);

        // A false premiumSupported shows the error label in the theme's error color; null or true
        // falls through to the price-based label.
        if (premiumSupported != null && !Boolean.TRUE.equals(premiumSupported)) {
            btnBuy.setText(R.string.cannot_connect_to_google_play);
            btnBuy.setTextColor(ThemeUtils.getColorFromAttr(getActivity(), R.attr.buyPremiumErrorButtonText));
        } else {
            if (TextUtils.isEmpty(price)) {
                // Without a price, the plain upgrade label appears once the inventory query has
                // ended; before that the connecting text is shown.
                if (setupFinished || Boolean.FALSE.equals(premiumSupported)) {
                    btnBuy.setText(R.string.upgrade_to_premium);
                } else {
                    btnBuy.setText(getString(R.string.google_play_connecting));
                }
            } else {
                // Puts the price on a second line under the upgrade label.
                btnBuy.setText(getString(R.string.upgrade_to_premium) + "\n" + price);
            }
        }
    }

    private void setupBillingHelper() {
        if (billingHelper == null) {
            // Created only once; later calls do nothing while a helper exists.
            billingHelper = new BillingHelper(getActivity(), PremiumHelper.getLicenseKey());
            billingHelper.enableDebugLogging(false);
            billingHelper.startSetup(new BillingHelper.OnSetupFinishedListener() {
                @Override
                public void onSetupFinished(BillingResult result) {
                    if (billingHelper != null) {
                        premiumSupported = result.isSuccess();
                        // Skips starting an inventory query while another asynchronous helper
                        // operation is running.
                        if (result.isSuccess() && !billingHelper.asyncInProgress) {
                            billingHelper.queryInventoryAsync(true, PremiumHelper.getSkuList(), inventoryListener);
                        }
                        // Runs whether setup succeeded or not, so a failure shows the error state
                        // at once.
                        updateUi();
                    }
                }
            });
        }
    }

    /**
     * Exceptions from dispose are swallowed so the field is still cleared, which the listeners'
     * null checks rely on.
     */
    private void disposeBillingHelper() {
        try {
            if (billingHelper != null) {
                billingHelper.dispose();
            }
        } catch (Exception ex) {
            // Do nothing
        }
        billingHelper = null;
    }

    private BillingHelper.OnInventoryFinishedListener inventoryListener = new BillingHelper.OnInventoryFinishedListener() {
        @Override
        public void onInventoryFinished(BillingResult result, Inventory inventory) {
            if (billingHelper != null) {
                // On a failed query or null inventory no price is stored, yet setupFinished still
                // becomes true so the button shows the plain label.
                if (result.isSuccess() && inventory != null) {
                    if (inventory.hasPurchase(PremiumHelper.getPremiumSku())) {
                        // if user has already purchased premium version, no need to continue setup (user
                        // does not need to buy anything)
                        PremiumHelper.setPremium(getActivity());
                        // Returns before setupFinished is set, since the screen is closing anyway.
                        getActivity().finish();
                        return;
                    }

                    final SkuDetails premiumSkuDetails = inventory.getSkuDetails(PremiumHelper.getPremiumSku());
                    if (premiumSkuDetails != null) {
                        // Stored as the display string from the SKU details and shown unchanged.
                        price = premiumSkuDetails.getPrice();
                    }
                }

                setupFinished = true;
                updateUi();
            }
        }
    };

    BillingHelper.OnPurchaseFinishedListener purchaseListener = new BillingHelper.OnPurchaseFinishedListener() {
        @Override
        public void onPurchaseFinished(BillingResult result, Purchase info) {
            if (billingHelper != null) {
                if (result.isFailure()) {
                    // 7: item already owned
                    if (result.getResponse() == 7) {
                        // ownership is confirmed from the signed purchases of the inventory
                        if (!billingHelper.asyncInProgress) {
                            // The fresh query lands in inventoryListener, which marks premium and
                            // finishes the activity when the purchase is found.
                            billingHelper.queryInventoryAsync(true, PremiumHelper.getSkuList(), inventoryListener);
                        }
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.purchase_failed), Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Only the premium SKU sets the flag; any other successful purchase just
                    // re-enables the button.
                    if (info.getSku().equals(PremiumHelper.getPremiumSku())) {
                        PremiumHelper.setPremium(getActivity());
                        premiumPurchased = true;
                    }
                }
                // Reset on every path so the button becomes usable again after a failure.
                purchaseInProgress = false;
                updateUi();
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupViews();
        updateUi();
        // Views and the first updateUi come before the helper, so the connecting state is visible
        // while setup runs.
        setupBillingHelper();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After dispose, results are ignored instead of reaching a released helper.
        if (billingHelper == null) return;
        if (requestCode == this.requestCode) {
            billingHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // close the activity started for result with request code 1, if flagged
        if (PremiumHelper.shouldFinishCaller()) {
            PremiumHelper.setShouldFinishCaller(false);
            activity.finishActivity(1);
        }
    }

    public void onBuyClick(View v) {
        // Disables the button before launching so a second click cannot start another flow.
        purchaseInProgress = true;
        updateUi();
        try {
            billingHelper.launchPurchaseFlow(getActivity(), PremiumHelper.getPremiumSku(), requestCode, purchaseListener, "");
        } catch (Exception ex) {
            // If launching throws, the in-progress state is rolled back and the button re-enabled.
            Toast.makeText(getActivity(), getString(R.string.purchase_failed), Toast.LENGTH_LONG).show();
            purchaseInProgress = false;
            updateUi();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained fragment survives configuration changes, so the helper and state fields
        // persist across rotation and onDestroy disposes the helper only when the fragment really
        // ends.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_buy_premium, container, false);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the billing connection and nulls the field, turning all pending callbacks into
        // no-ops.
        disposeBillingHelper();
    }

}

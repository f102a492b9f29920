package app.ads.consent;

import android.app.Activity;

/**
 * <p>Provides access to information about the user's consent choices.
 */
public interface ConsentInformation {

    /**
     * <p>A listener that receives an {@link ItemCounts} value.
     */
    interface OnConsentInfoUpdateSuccessListener {
        /**
         * Called when the update succeeds. The failure callback in ConsentManager receives the
         * same ItemCounts type.
         */
        void onConsentInfoUpdateSuccess(ItemCounts error);
    }

    /**
     * <p>A listener without arguments.
     */
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed();
    }

    /**
     * <p>Requests consent information for ads.
     */
    void requestConsentInfoUpdate(
            Activity activity,
            ConsentRequestOptions params,
            OnConsentFormDismissedListener consentFormDismissedListener,
            OnConsentInfoUpdateSuccessListener onConsentInfoUpdateSuccessListener);

    /** Returns whether ads can be requested. */
    boolean canRequestAds();

    /** Resets the consent information. */
    void reset();

    /** Returns whether a consent form is available. */
    boolean isConsentFormAvailable();

    /**
     * Returns the {@link ConsentStatus} representing the current consent status.
     */
    ConsentStatus getConsentStatus();

    /**
     * Represents consent status as either unknown, not required, or required.
     */
    enum ConsentStatus {
        /**
         * Declaration order fixes ordinal(), so reordering the constants changes any value stored
         * or compared by ordinal.
         */
        UNKNOWN,
        NOT_REQUIRED,
        REQUIRED
    }
}

package app.ads.consent;

import android.app.Activity;
import android.content.Context;

import app.ads.consent.internal.ConsentComponents;

public abstract class ConsentManager {

    /**
     * Every static method here looks up ConsentComponents again for the given context, and this
     * class caches nothing.
     */
    public static ConsentInformation getConsentInformation(Context context) {
        return ConsentComponents.get(context).getConsentInformation();
    }

    public static void requestConsentInfoUpdate(
            Context context,
            OnConsentFormLoadSuccessListener consentFormLoadSuccessListener,
            OnConsentInfoUpdateFailureListener consentInfoUpdateFailureListener) {
        ConsentComponents.get(context).getFormLoader().loadConsentForm(consentFormLoadSuccessListener, consentInfoUpdateFailureListener);
    }

    /**
     * The same activity serves both as the context for the component lookup and as the host passed
     * to showConsentForm.
     */
    public static void showConsentForm(Activity activity, ConsentForm.Listener listener) {
        ConsentComponents.get(activity).getFormLoader().showConsentForm(activity, listener);
    }

    /**
     * <p>A listener for when consent forms are successfully loaded.
     */
    public interface OnConsentFormLoadSuccessListener {
        /** Callback for when a consent form is successfully loaded. */
        void onConsentFormLoadSuccess(ConsentForm consentForm);
    }

    /**
     * <p>A listener that receives an {@link ItemCounts} error.
     */
    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(ItemCounts error);
    }
}

/*
 * Shows an AlertDialog offering premium: the positive button calls onPurchaseRequested on the
 * listener found at attach time, and cancel just closes. The listener is looked up in onAttach,
 * target fragment first and host activity second, so a fragment meant to receive the request must
 * be set as target before showing.
 */
package premium;

import app.ui.BaseDialogFragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import net.dalbetro.android.mynotes.R;

/**
 * Tells that a feature needs the premium version and offers to buy it. The purchase request goes
 * to a target fragment or host activity implementing Listener.
 */
public class PremiumFeatureDialog extends BaseDialogFragment {

    public interface Listener {
        void onPurchaseRequested();
    }

    private Listener listener;

    /**
     * Takes no arguments; the title and message come from fixed resources.
     */
    public static PremiumFeatureDialog create() {
        return new PremiumFeatureDialog();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The target fragment wins when both implement Listener. If neither does, listener stays
        // null and the buy button only closes the dialog.
        if (getTargetFragment() instanceof Listener) {
            listener = (Listener) getTargetFragment();
        } else if (activity instanceof Listener) {
            listener = (Listener) activity;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.premium_feature_title);
        builder.setMessage(R.string.premium_feature_message);
        builder.setPositiveButton(R.string.premium_feature_get_premium, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onPurchaseRequested();
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        return builder.create();
    }
}

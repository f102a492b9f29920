/*
 * Shows toasts through one shared slot: each new toast cancels the one still held there, so only
 * the latest stays on screen, and cancelToast empties the slot. Every overload turns a resource id
 * into text where given and passes it to showToast with a short or long duration; only the
 * WithOptions ones can ask for screen centering, and the WithCentering ones ask only for text
 * centering.
 */
package app.util;

import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

public abstract class ToastUtils {

    // toast

    private static android.widget.Toast currentToast;

    public static void cancelToast() {
        // The slot is set to null after cancelling, so a second call does nothing.
        if (currentToast != null) {
            currentToast.cancel();
            currentToast = null;
        }
    }

    public static void showToast(Context context, CharSequence text, int duration, boolean forceCenteringBelowApi30, boolean forceTextCentering) {
        // The previous toast is cancelled even if it is still on screen, so a new message replaces
        // it at once.
        if (currentToast != null) {
            currentToast.cancel();
        }
        currentToast = android.widget.Toast.makeText(context, text, duration);
        // From API 30 gravity and views of text toasts are ignored, so both tweaks apply only
        // below it; the toast is centered with no offset.
        if (Build.VERSION.SDK_INT < 30 && forceCenteringBelowApi30) {
            //noinspection deprecation
            currentToast.setGravity(Gravity.CENTER, 0, 0);
        }
        try {
            if (Build.VERSION.SDK_INT < 30) {
                if (forceTextCentering
                        && currentToast.getView() != null) {
                    // Text centering looks for the standard android.R.id.message view inside the
                    // toast's view; any exception from this lookup, such as a cast failure, is
                    // ignored so the toast is still shown.
                    TextView t = (TextView) currentToast.getView().findViewById(android.R.id.message);
                    if (t != null) {
                        t.setGravity(Gravity.CENTER);
                    }
                }
            }
        } catch (Exception ignored) {}

        // Shown only after gravity and text alignment are set, so the changes apply to this toast.
        currentToast.show();
    }

    public static void showShortToast(Context context, int resId) {
        // getString runs before showToast, so an unknown id throws before the current toast is
        // cancelled.
        showToast(context, context.getString(resId), Toast.LENGTH_SHORT, false, false);
    }

    public static void showShortToastWithCentering(Context context, int resId, boolean forceTextCentering) {
        showToast(context, context.getString(resId), Toast.LENGTH_SHORT, false, forceTextCentering);
    }

    public static void showShortToast(Context context, CharSequence text) {
        showToast(context, text, Toast.LENGTH_SHORT, false, false);
    }

    public static void showShortToastWithCentering(Context context, CharSequence text, boolean forceTextCentering) {
        showToast(context, text, Toast.LENGTH_SHORT, false, forceTextCentering);
    }

    public static void showShortToastWithOptions(Context context, CharSequence text, boolean forceCenteringBelowApi30, boolean forceTextCentering) {
        showToast(context, text, Toast.LENGTH_SHORT, forceCenteringBelowApi30, forceTextCentering);
    }

    public static void showLongToast(Context context, int resId) {
        showToast(context, context.getString(resId), Toast.LENGTH_LONG, false, false);
    }

    public static void showLongToast(Context context, CharSequence text) {
        showToast(context, text, Toast.LENGTH_LONG, false, false);
    }

    public static void showLongToastWithOptions(Context context, CharSequence text, boolean forceCenteringBelowApi30, boolean forceTextCentering) {
        showToast(context, text, Toast.LENGTH_LONG, forceCenteringBelowApi30, forceTextCentering);
    }
}

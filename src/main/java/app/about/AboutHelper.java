/*
 * Gathers helpers for the app's about and settings screens: a Google Play services check that
 * shows a dialog or a toast on failure, checking of 10-digit date codes, a version string, and
 * intents that open a rating page, a web page, app settings and a privacy policy. Each intent
 * helper that opens a URI first tests the network and shows a long toast when it is down.
 * setupVersionLabel styles the version label, sizes its text from its measured height and calls
 * enableEasterEgg. The easter egg keeps its click count in static fields, so the count is shared
 * by every label it is attached to.
 */
package app.about;

import com.google.android.gms.common.GoogleApiAvailability;
import app.util.DateTimeUtils;
import app.util.DisplayUtils;
import app.util.FileIntents;
import app.util.FontProvider;
import app.util.NetworkUtils;
import app.util.StringCodec;
import app.util.StringUtils;
import app.util.ToastUtils;
import app.util.ViewHelper;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import java.util.Locale;

import net.dalbetro.android.mynotes.R;
import net.dalbetro.android.mynotes.controller.settings.info.AboutActivity;

public abstract class AboutHelper {

    /**
     * Static click state for the easter egg, shared across activities; a lastClickTime of 0 means
     * no click has been seen yet.
     */
    private static long lastClickTime = 0;
    private static int clickCount = 0;

    /**
     * Returns true only when the availability code is 0, the success code. Otherwise it shows
     * Google's error dialog if the user can resolve the error, or a short toast with the error
     * text if not.
     */
    public static boolean checkPlayServices(Activity activity) {
        int playServicesState = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        boolean available = playServicesState == 0;
        if (!available) {
            if (GoogleApiAvailability.getInstance().isUserResolvableError(playServicesState)) {
                Dialog errorDialog = GoogleApiAvailability.getInstance().getErrorDialog(activity, playServicesState, 0);
                if (errorDialog != null) {
                    errorDialog.show();
                }
            } else {
                String errorString = GoogleApiAvailability.getInstance().getErrorString(playServicesState);
                ToastUtils.showShortToast(activity, activity.getString(R.string.can_not_connect_to_play_services, errorString));
            }
        }
        return available;
    }

    // Accepts a 10-digit code that decodes to the given prefix followed by a year and month
    // that fall in the current or the previous month.
    public static boolean isValidDateCode(String dateCodeString, String packageName) {
        boolean result = false;

        if (dateCodeString.length() == 10 && StringUtils.isDigitsOnly(dateCodeString)) {
            // Decodes in two passes, first keyed by packageName and then by getKeyString, so both
            // keys must match those used to make the code.
            String sourceString = StringCodec.shiftDigits(StringCodec.shiftDigits(dateCodeString, packageName), getKeyString());
            // The first six decoded characters must equal packageName, so a packageName of any
            // other length never matches.
            if (sourceString.substring(0, 6).equals(packageName)) {
                // Digits 7 and 8 give a year from 2000 to 2099, and digits 9 and 10 give a month
                // that is made zero-based, so a decoded tail of "2403" gives year 2024 and month
                // 2.
                int year = Integer.parseInt(sourceString.substring(6, 8)) + 2000;
                int month = Integer.parseInt(sourceString.substring(8, 10)) - 1;
                result = DateTimeUtils.isCurrentMonth(year, month) || DateTimeUtils.isPreviousMonth(year, month);
            }
        }

        return result;
    }

    /**
     * Builds app name + version label + versionName and, when withBuild is set, appends the
     * build-date label in parentheses; if the package lookup fails, an empty string is returned.
     */
    public static String getAppVersionString(Context context, boolean withBuild) {
        String version = "";

        try {
            PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = context.getString(R.string.app_name) + context.getString(R.string.application_version_label_text) + pkgInfo.versionName;
            if (withBuild) {
                version += String.format(" (%s)", context.getString(R.string.build_date_label_text));
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

        return version;
    }

    /**
     * Supplies the second key used by isValidDateCode, taken from StringCodec.decodeBase64Xor.
     */
    public static String getKeyString() {
        return StringCodec.decodeBase64Xor("");
    }

    /**
     * A "package:" URI naming this app, the form Android's application-details settings screen
     * expects.
     */
    public static Uri getPackageUri(Context context) {
        return Uri.parse("package:" + context.getPackageName());
    }

    public static void openRatingPage(Context context) {
        if (NetworkUtils.isNetworkAvailable(context)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(""));
            // FLAG_ACTIVITY_NEW_TASK lets this start from a Context that is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            ToastUtils.showLongToast(context, R.string.current_network_unavailable);
        }
    }

    public static void openWebPage(Context context) {
        if (NetworkUtils.isNetworkAvailable(context)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(""));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            ToastUtils.showLongToast(context, R.string.current_network_unavailable);
        }
    }

    /**
     * Toasts only when no activity can handle the settings intent; an ActivityNotFoundException
     * that still occurs on start is swallowed with no message.
     */
    public static void openAppSettings(Context context) {
        Intent intent = FileIntents.createAppSettingsIntent(context.getPackageName());
        if (FileIntents.canHandleIntent(context, intent)) {
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
            }
        } else {
            ToastUtils.showShortToast(context, R.string.app_settings_not_supported);
        }
    }

    public static void openPrivacyPolicy(Context context) {
        if (NetworkUtils.isNetworkAvailable(context)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("http://www.vendor.example/privacy/"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            ToastUtils.showLongToast(context, R.string.current_network_unavailable);
        }
    }

    /**
     * Compares StringUtils.reverse2 of the trimmed package name with a fixed literal; any
     * exception along the way makes the result true.
     */
    public static boolean verifyPackageName(Context context) {
        try {
            return "setonym.diordna.tfosoerk.ten"
                    .equals(StringUtils.reverse2(StringUtils.trimOrNull(context.getPackageName())));
        } catch (Exception e) {
            return true;
        }
    }

    private static void enableEasterEgg(final Activity activity, final TextView versionLabel) {
        versionLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A gap of a second or more restarts the count at 1 for this click, and that
                // branch never opens the screen; the first click ever and clicks less than a
                // second apart raise the count, so seven clicks with each gap under a second open
                // AboutActivity.
                if (lastClickTime != 0 && (System.currentTimeMillis() - lastClickTime >= 1000)) {
                    clickCount = 1;
                } else {
                    clickCount++;

                    if (clickCount == 7) {
                        // Reset before starting the activity so the next run of quick clicks again
                        // needs seven.
                        clickCount = 0;
                        ViewHelper.hideKeyboard(activity);

                        Intent intent = new Intent(activity, AboutActivity.class);
                        intent.putExtra("IsActivityLockable", false);
                        intent.putExtra("IsOpenedFromLoginActivity", true);
                        activity.startActivity(intent);
                    }
                }
                // Recorded after every click, so each gap is measured from the previous click, not
                // from the first one.
                lastClickTime = System.currentTimeMillis();
            }
        });
        // Turns off the click sound so the hidden taps stay silent.
        versionLabel.setSoundEffectsEnabled(false);
    }

    public static void setupVersionLabel(final Activity activity) {
        final TextView versionLabel = activity.findViewById(R.id.versionLabel);
        versionLabel.setTypeface(FontProvider.getRobotoCondensedRegular());

        // The listener is added only while the observer is alive, and it is never removed, so the
        // text size is set again on every global layout pass.
        if (versionLabel.getViewTreeObserver().isAlive()) {
            versionLabel.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Text size in pixels is the label height divided by this value. Swedish uses
                    // larger divisors and so gets smaller text; a 44 px tall label in portrait
                    // gets 22 px text by default and 20 px in Swedish.
                    float divisor;
                    if (Locale.getDefault().getLanguage().equalsIgnoreCase("sv")) {
                        divisor = (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                                ? 2.2f : 2.4f;
                    } else {
                        divisor = (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                                ? 2.0f : 2.2f;
                    }
                    versionLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, versionLabel.getHeight() / divisor);
                }
            });
        }

        // The shadow's radius and both offsets share one value, 0.5 dp converted to pixels but
        // never less than 1 pixel.
        float shadowOffset = Math.max(DisplayUtils.dpToPx(activity, 0.5f), 1f);
        versionLabel.setShadowLayer(shadowOffset, shadowOffset, shadowOffset, activity.getResources().getColor(R.color.version_label_shadow));

        enableEasterEgg(activity, versionLabel);
    }
}

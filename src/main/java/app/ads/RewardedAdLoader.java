/*
 * Loads a rewarded ad with a context, an ad unit id, a request builder and a callback captured at
 * construction, all in a Runnable so it can be run later or posted to a thread. run builds the
 * request and passes it with the callback to jn.d. An IllegalStateException from that path is
 * reported through Gl under the tag "RewardedAd.load" rather than thrown.
 */
package app.ads;

import adsdk.AdRequestBuilder;

import android.content.Context;

import com.google.android.gms.internal.ads.Gl;
import com.google.android.gms.internal.ads.jn;

public final class RewardedAdLoader implements Runnable {
    public final Context context;
    public final String adUnitId;
    public final AdRequestBuilder request;
    public final SharedStatementBase callback;

    public RewardedAdLoader(Context context, String adUnitId, AdRequestBuilder request, SharedStatementBase callback) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.request = request;
        this.callback = callback;
    }

    @Override
    public final void run() {
        Context context = this.context;
        String string = this.adUnitId;
        AdRequestBuilder requestBuilder = this.request;
        SharedStatementBase callback = this.callback;
        try {
            new jn(context, string).d(requestBuilder.build(), callback);
        } catch (IllegalStateException e) {
            Gl.c(context).a(e, "RewardedAd.load");
        }
    }
}

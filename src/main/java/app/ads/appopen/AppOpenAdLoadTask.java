/*
 * Holds everything needed to load an app open ad and does the loading on run(). The constructor
 * only stores its inputs. run() builds an Aa from them and calls a(). The request is built from
 * the factory when run() executes, not when the task is created.
 */
package app.ads.appopen;

import app.ads.AdRequestFactory;

import android.content.Context;

import com.google.android.gms.internal.ads.Aa;
import com.google.android.gms.internal.ads.Gl;

/**
 * A {@link Runnable} that loads an app open ad.
 */
public final class AppOpenAdLoadTask implements Runnable {

    public final Context context;
    public final String adUnitId;
    public final AdRequestFactory requestFactory;
    public final int screenOrientation;
    public final DelayDialogFragment.DelayCallback delayCallback;

    public AppOpenAdLoadTask(
            Context context,
            String adUnitId,
            AdRequestFactory requestFactory,
            int screenOrientation,
            DelayDialogFragment.DelayCallback callback) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.requestFactory = requestFactory;
        this.screenOrientation = screenOrientation;
        this.delayCallback = callback;
    }

    @Override
    public final void run() {
        try {
            // The factory's createRequest is called on every run, not once in the constructor.
            new Aa(
                    context,
                    adUnitId,
                    requestFactory.createRequest(),
                    screenOrientation,
                    delayCallback)
                    .a();
        } catch (IllegalStateException e) {
            // An IllegalStateException is not rethrown. It goes to Gl.c(context).a with the
            // "AppOpenAd.load" tag, so run() returns normally.
            Gl.c(context).a(e, "AppOpenAd.load");
        }
    }
}

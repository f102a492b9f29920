/*
 * A Runnable that stores a context, ad unit id, request and callback when built, and starts one
 * rewarded ad load with them each time run is called, so the load can be handed to an executor.
 */
package ads;

import adbase.AdRequest;

import android.content.Context;

import com.google.android.gms.internal.ads.Gl;
import com.google.android.gms.internal.ads.un;

public final class RewardedAdLoader
  implements Runnable
{
  public final Context context;
  public final String adUnitId;
  public final AdRequest request;
  public final RewardedAdCallback callback;
  
  public RewardedAdLoader(Context context, String adUnitId, AdRequest request, RewardedAdCallback callback) {
    this.context = context;
    this.adUnitId = adUnitId;
    this.request = request;
    this.callback = callback;
  }
  
  @Override
  public final void run() {
    // An IllegalStateException from building or loading is reported under the label
    // "RewardedInterstitialAd.load" instead of leaving run; any other exception still propagates
    // to the caller's thread.
    Context context = this.context; String adUnitId = this.adUnitId; AdRequest request = this.request; RewardedAdCallback callback = this.callback; try { (new un(context, adUnitId)).d(request.a(), callback); return; }
    catch (IllegalStateException e)
    { Gl.c(context).a(e, "RewardedInterstitialAd.load"); }
    
  }
}

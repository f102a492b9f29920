/*
 * Packages a later call to target.invoke(key, params) as a Runnable, with the target, key and
 * params fixed when it is constructed.
 */
package app.deferred;

import java.util.Map;

public final class DeferredInvoke implements Runnable {
  public final DeferredTarget target;
  public final String key;
  public final Map params;

  public DeferredInvoke(final DeferredTarget target, final String key, final Map params) {
    this.target = target;
    this.key = key;
    this.params = params;
  }

  @Override
  public final void run() {
    target.invoke(key, params);
  }
}

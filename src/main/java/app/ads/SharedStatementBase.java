/*
 * An abstract AdLoadCallback with no members, used as RewardedAdLoader's callback type.
 */
package app.ads;

import adsdk.AdLoadCallback;

public abstract class SharedStatementBase extends AdLoadCallback {
}

package status;

/**
 * Connection state of the billing client as BillingManager last saw it: Unknown until the first
 * setup result, Success or Failure from that result, Disconnected when the service drops.
 */
public enum SetupState {
    Unknown,
    Success,
    Failure,
    Disconnected;

    /**
     * Only a successful setup lets the purchase screen offer the buy button.
     */
    public boolean isReady() {
        return this == Success;
    }
}

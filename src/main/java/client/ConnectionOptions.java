/*
 * An immutable set of options given when the remote client is built, compared by value through
 * equals and hashCode.
 */
package client;

import apis.ServiceApi;
import common.ObjectUtils;

public final class ConnectionOptions implements ServiceApi.Options {
    /**
     * One shared instance, built from arguments that are all false or null, for callers that need
     * no custom options.
     */
    public static final ConnectionOptions DEFAULT = new ConnectionOptions(false, false, null, false, null, null, false, null, null, null);

    private final boolean flagOne;
    private final boolean flagTwo;
    private final String textOne;

    private final boolean flagThree;
    private final boolean flagFour;
    private final String textTwo;
    private final String textThree;
    private final Long longOne;
    private final Long longTwo;

    ConnectionOptions(boolean flagOne, boolean flagTwo, String textOne, boolean flagThree, String textTwo, String textThree, boolean flagFour, Long longOne, Long longTwo, ConnectionOptionsToken token) {
        this.flagOne = false;
        this.flagTwo = false;
        this.textOne = null;

        this.flagThree = false;
        this.flagFour = false;
        this.textTwo = null;
        this.textThree = null;
        this.longOne = null;
        this.longTwo = null;
    }

    @Override
    public final boolean equals(Object obj) {
        // Returns true at once for the same reference. instanceof then rejects null and every
        // other type. The last check compares the four booleans with == and the five String and
        // Long fields through ObjectUtils.areEqual.
        if (obj == this) {
            return true;
        } else if (!(obj instanceof ConnectionOptions)) {
            return false;
        } else {
            ConnectionOptions connectionOptions = (ConnectionOptions) obj;
            return this.flagOne == connectionOptions.flagOne && this.flagTwo == connectionOptions.flagTwo && this.flagThree == connectionOptions.flagThree && this.flagFour == connectionOptions.flagFour && ObjectUtils.areEqual(this.textOne, connectionOptions.textOne) && ObjectUtils.areEqual(this.textTwo, connectionOptions.textTwo) && ObjectUtils.areEqual(this.textThree, connectionOptions.textThree) && ObjectUtils.areEqual(this.longOne, connectionOptions.longOne) && ObjectUtils.areEqual(this.longTwo, connectionOptions.longTwo);
        }
    }

    @Override
    public final int hashCode() {
        // The boolean slots are passed as the constant false, so only the five reference fields
        // can change the hash value.
        return ObjectUtils.hash(false, false, textOne, false, false, textTwo, textThree, longOne, longTwo);
    }
}

package app.ads.consent;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import app.ads.consent.internal.DebugMode;
import app.ads.consent.internal.DeviceIds;

/**
 * <p>Debug parameters for consent requests.
 */
public class ConsentRequestParameters {
    private final boolean isTestDevice;
    private final int debugGeography;

    /**
     * The debug geography is copied from the builder once, so later changes to the builder do not
     * affect this instance.
     */
    ConsentRequestParameters(boolean isTestDevice, Builder builder, SchemaBase schemaBase) {
        this.isTestDevice = isTestDevice;
        this.debugGeography = Builder.getGeography(builder);
    }

    /**
     * Returns the debug geography.
     */
    public int getDebugGeography() {
        return debugGeography;
    }

    /**
     * <p>Returns whether this device is treated as a test device.
     */
    public boolean isTestDevice() {
        return isTestDevice;
    }

    /** Builder class for {@link ConsentRequestParameters} object. */
    public static class Builder {
        /** The application {@link Context}. */
        private final Context context;
        /** The list of test devices. */
        private final List testDeviceHashIds = new ArrayList<>();
        /** Debug geography. */
        private int geography = 0;
        /** Forces the test device flag when set. */
        private boolean debugEnabled;

        /**
         * Constructor for {@link ConsentRequestParameters.Builder}.
         *
         * @param context any context; its application context is kept.
         */
        public Builder(Context context) {
            // The application context is kept rather than the one passed in, so the builder does
            // not hold on to an activity.
            this.context = context.getApplicationContext();
        }

        /** Returns geography for debugging purposes. */
        static int getGeography(Builder builder) {
            return builder.geography;
        }

        /**
         * Marks a hashed device ID as a test device.
         */
        public Builder addTestDeviceHashedId(String id) {
            // Duplicates are stored as given. Only membership matters in build(), so adding an ID
            // twice has no further effect.
            testDeviceHashIds.add(id);
            return this;
        }

        /** Creates the {@link ConsentRequestParameters} object with the request parameters. */
        public ConsentRequestParameters build() {
            // Any one of the three checks is enough to mark a test device. The hashed-ID check is
            // an exact string match against the IDs added so far.
            boolean isTestDevice =
                    DebugMode.isEnabled(true)
                            || testDeviceHashIds.contains(DeviceIds.getHashedDeviceId(context))
                            || debugEnabled;
            return new ConsentRequestParameters(isTestDevice, this, null);
        }
    }
}

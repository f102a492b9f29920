/*
 * Defines one telemetry event type and a one-element array holding it.
 */
package app.ipc2;

import app.signature.TelemetryEventType;

public abstract class TelemetryConstants {

    public static final TelemetryEventType clientTelemetry =
        new TelemetryEventType("CLIENT_TELEMETRY", 0x1L);

    public static final TelemetryEventType[] telemetryTypes =
        new TelemetryEventType[]{clientTelemetry};
}

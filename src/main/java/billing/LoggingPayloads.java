/*
 * Builds logging payloads from the billing library's internal builder types. createPayload puts
 * the values of billingResult.b() and billingResult.a() and the reason into a nested record, then
 * adds that record and the type to the payload. createErrorPayload sets only the type. If building
 * throws, both methods log under the "BillingLogger" tag and return null, so callers must handle a
 * missing payload.
 */
package billing;

import com.android.billingclient.api.d_2;
import com.google.android.gms.internal.play_billing.C1_2;
import com.google.android.gms.internal.play_billing.r1_2;
import com.google.android.gms.internal.play_billing.s1_2;
import com.google.android.gms.internal.play_billing.v1_2;
import com.google.android.gms.internal.play_billing.v_2;
import com.google.android.gms.internal.play_billing.w1_2;
import com.google.android.gms.internal.play_billing.y1_2;

public abstract class LoggingPayloads {
    public static s1_2 createPayload(int reason, int type, d_2 billingResult) {
        try {
            r1_2 payloadBuilder = s1_2.x();
            y1_2 resultBuilder = C1_2.x();
            resultBuilder.n(billingResult.b());
            resultBuilder.m(billingResult.a());
            resultBuilder.o(reason);
            payloadBuilder.m(resultBuilder);
            payloadBuilder.o(type);
            // The cast is needed because the builder's g() result is not typed as s1_2.
            return (s1_2)payloadBuilder.g();
        }
        catch (Exception exception) {
            // Any exception during building is caught here, including one raised by the
            // billingResult accessors.
            v_2.k("BillingLogger", "Unable to create logging payload", exception);
            return null;
        }
    }

    public static w1_2 createErrorPayload(int type) {
        try {
            v1_2 payloadBuilder = w1_2.w();
            payloadBuilder.n(type);
            return (w1_2)payloadBuilder.g();
        }
        catch (Exception exception) {
            v_2.k("BillingLogger", "Unable to create logging payload", exception);
            return null;
        }
    }
}

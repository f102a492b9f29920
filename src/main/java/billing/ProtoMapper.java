/*
 * Single shared ValueTransformer that casts each input to P1_2 and returns the result of its d()
 * call.
 */
package billing;

import com.google.android.gms.internal.play_billing.P1_2;

import transform.ValueTransformer;

public final class ProtoMapper implements ValueTransformer {
    public static final ProtoMapper INSTANCE = new ProtoMapper();

    private ProtoMapper() {
    }

    @Override
    public final Object apply(Object object) {
        return ((P1_2)object).d();
    }
}

/*
 * Keeps the full byte array while passing only its first 25 bytes to the parent, whose hash covers
 * just that prefix.
 */
package app.signature;

import java.util.Arrays;

final class ByteCertificate extends CertificateHolder {
    private final byte[] bytes;

    ByteCertificate(byte[] original) {
        super(Arrays.copyOfRange(original, 0, 25));
        this.bytes = original;
    }

    @Override
    final byte[] getBytes() {
        return bytes;
    }
}

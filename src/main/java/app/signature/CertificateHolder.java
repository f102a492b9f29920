/*
 * Base for certificate values that are compared through a wrapped byte array. The constructor
 * requires exactly 25 bytes and caches their hash. Subclasses supply the full bytes via getBytes.
 * equals first rejects on a differing hash, then unwraps the other certificate's bytes and
 * compares the full arrays. hashCode and getHash return the same cached value.
 */
package app.signature;

import android.os.RemoteException;
import android.util.Log;

import common.CertificateStub;
import common.Checks;
import common.ICertificate;
import dynamic.IObjectWrapper;
import dynamic.ObjectWrapper2;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

abstract class CertificateHolder extends CertificateStub {

    private final int hash;

    protected CertificateHolder(byte[] bytes) {
        Checks.checkArgument(bytes.length == 25);
        hash = Arrays.hashCode(bytes);
    }

    /**
     * Latin-1 encodes each character as a single byte.
     */
    protected static byte[] toLatin1Bytes(String str) {
        byte[] bytes;
        try {
            bytes = str.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            // ISO-8859-1 is required to be supported
            throw new AssertionError(e);
        }
        return bytes;
    }

    abstract byte[] getBytes();

    @Override
    public final int getHash() {
        return hash;
    }

    @Override
    public final boolean equals(Object o) {
        if (o == null || !(o instanceof ICertificate)) {
            return false;
        }
        try {
            ICertificate certificate = (ICertificate) o;
            // Comparing the cached hash first rejects most mismatches before the wrapper call,
            // which can throw RemoteException.
            if (certificate.getHash() != hash) {
                return false;
            }
            IObjectWrapper wrapper = certificate.getWrapper();
            if (wrapper == null) {
                return false;
            }
            // The unwrapped object is cast to a byte array and compared against this instance's
            // full bytes.
            byte[] bytes = (byte[]) ObjectWrapper2.unwrap(wrapper);
            return Arrays.equals(getBytes(), bytes);
        } catch (RemoteException e) {
            Log.e("GoogleCertificates", "Failed to get Google certificates from remote", e);
            return false;
        }
    }

    @Override
    public final IObjectWrapper getWrapper() {
        return ObjectWrapper2.wrap(getBytes());
    }

    @Override
    public final int hashCode() {
        return hash;
    }
}

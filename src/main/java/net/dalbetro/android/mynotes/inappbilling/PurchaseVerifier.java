/*
 * Checks a purchase's signature. verifyPurchase rejects an empty key, data or signature, decodes
 * the Base64 X.509 RSA public key, and then verifies the Base64 signature over the signed data
 * with SHA1withRSA. A key that cannot be decoded or parsed becomes an IOException for the caller,
 * while a bad signature, a wrong key type or a signature error becomes false. A missing RSA or
 * SHA1withRSA algorithm is rethrown unchecked.
 */
package net.dalbetro.android.mynotes.inappbilling;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

abstract class PurchaseVerifier {

    private static PublicKey decodePublicKey(String encodedPublicKey) throws IOException {
        try {
            // Base64.decode throws IllegalArgumentException on malformed input, which is caught
            // below and turned into IOException.
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            Log.w("IABUtil/Security", "Invalid key specification: " + e);
            throw new IOException("Invalid key specification: " + e);
        } catch (IllegalArgumentException e) {
            Log.w("IABUtil/Security", "Base64 decoding failed.");
            throw new IOException("Base64 decoding failed.");
        }
    }

    private static boolean verifySignature(PublicKey publicKey, String signedData, String signature) {
        byte[] signatureBytes;
        try {
            signatureBytes = Base64.decode(signature, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            Log.w("IABUtil/Security", "Base64 decoding failed.");
            return false;
        }
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(publicKey);
            // getBytes uses the platform default charset, so the signed text is hashed as the
            // device encodes it.
            sig.update(signedData.getBytes());
            if (!sig.verify(signatureBytes)) {
                Log.w("IABUtil/Security", "Signature verification failed...");
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            Log.w("IABUtil/Security", "Invalid key specification.");
        } catch (SignatureException e) {
            Log.w("IABUtil/Security", "Signature exception.");
        }
        return false;
    }

    /**
     * Returns false without touching the key when any input is empty. Otherwise it returns the
     * outcome of verifySignature, or throws IOException for a bad key.
     */
    static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) throws IOException {
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey)
                || TextUtils.isEmpty(signature)) {
            Log.w("IABUtil/Security", "Purchase verification failed: missing data.");
            return false;
        }

        PublicKey key = decodePublicKey(base64PublicKey);
        return verifySignature(key, signedData, signature);
    }
}

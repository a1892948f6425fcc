/*
 * Checks that a piece of signed text really comes from the holder of an RSA key. A caller first
 * turns the Base64 X.509 key into a PublicKey with decodePublicKey, then passes that key, the
 * exact signed text and the Base64 signature to verify. Neither method keeps any state, so calls
 * need no set order beyond the key being decoded first.
 */
package unnamed;

import android.util.Base64;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks a purchase's signature against the app's RSA licence key.
 */
public final class SignatureVerifier {

    /**
     * Reads a Base64 X.509 RSA public key. A string that is no such key throws IOException.
     */
    public static PublicKey decodePublicKey(String base64) throws IOException {
        try {
            // Base64.decode reports malformed input with IllegalArgumentException, so that is
            // caught together with the key-spec errors and callers only ever see IOException.
            byte[] key = Base64.decode(base64, Base64.DEFAULT);
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key));
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            throw new IOException("Invalid public key", e);
        }
    }

    /**
     * True only if signature (Base64) is a valid SHA1withRSA signature of signedData; false on any
     * failure.
     */
    public static boolean verify(PublicKey publicKey, String signedData, String signature) {
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(publicKey);
            // The text is hashed as its UTF-8 bytes, so the signer must have signed exactly those
            // bytes; the same characters in another encoding fail the check.
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            // Every failure, including a malformed Base64 signature or a null signedData
            // (NullPointerException from getBytes), ends here as false rather than as an
            // exception.
            return false;
        }
    }
}

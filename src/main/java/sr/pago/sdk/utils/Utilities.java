package sr.pago.sdk.utils;

import android.util.Base64;

import java.io.InputStream;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public final class Utilities {

    private static final String TAG = "Utilities";

    private Utilities() {
    }

    /**
     * Encrypts with the payment server's RSA public key (public_key.der, shipped beside this
     * class) and returns Base64. Only the server can read it back.
     */
    public static String encrypt(byte[] data, boolean debug) throws Exception {
        try (InputStream in = Utilities.class.getResourceAsStream("public_key.der")) {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(in.readAllBytes())));
            String encrypted = Base64.encodeToString(cipher.doFinal(data), Base64.NO_WRAP);
            if (debug) {
                Logger.logDebug(TAG, "encrypt() returned " + encrypted.length() + " characters");
            }
            return encrypted;
        }
    }
}

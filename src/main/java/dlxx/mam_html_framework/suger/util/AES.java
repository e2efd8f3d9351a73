package dlxx.mam_html_framework.suger.util;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/ECB/PKCS5Padding with a 128-bit key made from the MD5 of the key string; the cipher text
 * travels as Base64 text.
 */
public class AES {

    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    public static String encrypt(String key, String plain) {
        if (plain == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // A null key throws inside keySpec and is caught, so the result is null, as for any
            // cipher failure.
            cipher.init(Cipher.ENCRYPT_MODE, keySpec(key));
            // NO_WRAP keeps the Base64 text on one line. decrypt decodes with the same flag.
            return Base64.encodeToString(cipher.doFinal(plain.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            Logger.w("AES", "encrypt failed: " + e.getMessage());
            return null;
        }
    }

    /** Returns null when the text is not Base64 or was not encrypted with this key. */
    public static String decrypt(String key, String encrypted) {
        if (encrypted == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, keySpec(key));
            return new String(cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP)), "UTF-8");
        } catch (Exception e) {
            Logger.w("AES", "decrypt failed: " + e.getMessage());
            return null;
        }
    }

    private static SecretKeySpec keySpec(String key) throws Exception {
        // MD5 gives 16 bytes for any key string, so the key is always AES-128 whatever the
        // string's length.
        byte[] raw = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
        return new SecretKeySpec(raw, "AES");
    }
}

/*
 * Computes the MD5 of a string as lower-case hex text.
 */
package dlxx.mam_html_framework.suger.util;

import java.security.MessageDigest;

public class MD5Util {

    /** Lower-case hex MD5 of the string's UTF-8 bytes. */
    public static String calMd5(String src) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            return toHex(md.digest(src.getBytes("UTF-8")));
        } catch (Exception e) {
            Logger.w("MD5Util", "md5 failed: " + e.getMessage());
            // Any failure yields "" rather than null, including a null src whose getBytes throws.
            return "";
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff stops negative bytes from sign-extending, so byte -1 prints as
            // "ff". The 16 digest bytes give 32 characters.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}

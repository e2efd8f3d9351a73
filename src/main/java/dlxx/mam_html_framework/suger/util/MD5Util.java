package dlxx.mam_html_framework.suger.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class MD5Util {

    /** Lower-case hex MD5 of the string's UTF-8 bytes. */
    public static String calMd5(String src) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            return toHex(md.digest(src.getBytes("UTF-8")));
        } catch (Exception e) {
            Logger.w("MD5Util", "md5 failed: " + e.getMessage());
            return "";
        }
    }

    /** Lower-case hex MD5 of a file's content, or null when it cannot be read. */
    public static String fileMd5(File file) {
        InputStream in = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                md.update(buffer, 0, n);
            }
            return toHex(md.digest());
        } catch (Exception e) {
            return null;
        } finally {
            Util.safeClose(in);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}

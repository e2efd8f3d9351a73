/*
 * Small static helpers for network state, quiet closing of streams and decoding Base64 images.
 */
package dlxx.mam_html_framework.suger.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import java.io.Closeable;

public class Util {

    public static boolean isNetWorkOK(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null context, a missing connectivity service, no active network, or a network that is
        // not connected all give false.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void safeClose(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                Logger.w("Util", "close failed: " + e.getMessage());
            }
        }
    }

    /** Decodes a Base64 image, as the captcha reply carries it; null when it is not one. */
    public static Bitmap getBitmapFromString(String imageData) {
        if (imageData == null || imageData.length() == 0) {
            return null;
        }
        try {
            byte[] bytes = Base64.decode(imageData, Base64.DEFAULT);
            // decodeByteArray returns null when the decoded bytes are not an image, while bad
            // Base64 throws the IllegalArgumentException caught below.
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}

/*
 * Static helpers for a device id and for turning density-independent pixels into screen pixels.
 */
package dlxx.mam_html_framework.suger.util;

import android.content.Context;
import android.provider.Settings;
import android.util.TypedValue;

public class DeviceUtil {

    /** The device's Android id, or "" before the application context is set. */
    public static String getDeviceId() {
        if (FusionField.mAppContext == null) {
            return "";
        }
        // A null Android id is mapped to "", so callers never receive null.
        String id = Settings.Secure.getString(FusionField.mAppContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static float dipToPixels(Context context, float dip) {
        // applyDimension multiplies by the display density: 16 dip at density 2.0 gives 32.0
        // pixels.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                context.getResources().getDisplayMetrics());
    }
}

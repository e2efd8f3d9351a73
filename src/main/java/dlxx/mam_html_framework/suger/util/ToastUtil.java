/*
 * Shows a toast from a string resource for the given duration, using the context passed at
 * construction.
 */
package dlxx.mam_html_framework.suger.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

    private Context mContext;

    public ToastUtil(Context context) {
        mContext = context;
    }

    public void showToastMessage(int resId, int duration) {
        Toast.makeText(mContext, resId, duration).show();
    }
}

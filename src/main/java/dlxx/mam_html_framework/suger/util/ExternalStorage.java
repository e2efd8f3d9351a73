package dlxx.mam_html_framework.suger.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class ExternalStorage {

    /**
     * The named folder in the app's cache on external storage, or in the internal cache when no
     * external storage is mounted; created when missing.
     */
    public static File getSDCacheDir(Context context, String dirName) {
        File cache = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // getExternalCacheDir can still return null, so the internal cache remains the
            // fallback.
            cache = context.getExternalCacheDir();
        }
        if (cache == null) {
            cache = context.getCacheDir();
        }
        File dir = new File(cache, dirName);
        if (!dir.exists()) {
            // The File is returned whether or not mkdirs succeeds.
            dir.mkdirs();
        }
        return dir;
    }
}

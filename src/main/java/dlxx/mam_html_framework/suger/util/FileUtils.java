/*
 * Copies one file from the app's assets to a path on disk.
 */
package dlxx.mam_html_framework.suger.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /** Copies one asset file to the given path; false when the asset or the target fails. */
    public static boolean copyAssetFileToSd(Context context, String assetPath, String destPath) {
        InputStream in = null;
        OutputStream out = null;
        try {
            File dest = new File(destPath);
            File parent = dest.getParentFile();
            // Missing parent folders are made first. If mkdirs fails, opening the FileOutputStream
            // throws and the method returns false.
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            in = context.getAssets().open(assetPath);
            out = new FileOutputStream(dest);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (Exception e) {
            Logger.w("FileUtils", "copy " + assetPath + " failed: " + e.getMessage());
            return false;
        } finally {
            // Either stream may still be null when opening failed; safeClose skips null.
            Util.safeClose(in);
            Util.safeClose(out);
        }
    }
}

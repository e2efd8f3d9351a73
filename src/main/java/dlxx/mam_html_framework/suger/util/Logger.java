/*
 * Sends each message to logcat at the chosen level. When WRITE_SDCARD_LOG is on and LOG_FILE_PATH
 * is set, it also appends the message as one timestamped line of the form "time level/tag: msg".
 * The overloads without a tag use DEFAULT_TAG. write and deleteLogFile share the class lock, so
 * lines from different threads do not interleave and the file is not deleted during a write.
 */
package dlxx.mam_html_framework.suger.util;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logcat wrapper that also appends every line to LOG_FILE_PATH while WRITE_SDCARD_LOG is on.
 */
public class Logger {

    private static final String DEFAULT_TAG = "mam_html";

    public static boolean WRITE_SDCARD_LOG = false;

    /** Set by Application.onCreate to a file in the app's external files folder. */
    public static String LOG_FILE_PATH = "";

    public static void d(String tag, String msg) {
        // String.valueOf keeps a null message from reaching logcat as null; it is printed as
        // "null" instead.
        Log.d(tag, String.valueOf(msg));
        write("D", tag, msg);
    }

    public static void d(String msg) {
        d(DEFAULT_TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
        write("I", tag, msg);
    }

    public static void v(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
        write("V", tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
        write("W", tag, msg);
    }

    public static void w(String msg) {
        w(DEFAULT_TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
        write("E", tag, msg);
    }

    public static void e(String msg) {
        e(DEFAULT_TAG, msg);
    }

    private static synchronized void write(String level, String tag, String msg) {
        if (!WRITE_SDCARD_LOG || LOG_FILE_PATH == null || LOG_FILE_PATH.length() == 0) {
            return;
        }
        FileWriter writer = null;
        try {
            File file = new File(LOG_FILE_PATH);
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            // The file is opened in append mode and closed again for every line, so nothing stays
            // open between calls.
            writer = new FileWriter(file, true);
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            writer.write(time + " " + level + "/" + tag + ": " + msg + "\n");
        } catch (Exception e) {
            // This uses Log directly rather than Logger.w, because Logger.w would call write again
            // while a write is failing.
            Log.w(DEFAULT_TAG, "write log failed: " + e.getMessage());
        } finally {
            Util.safeClose(writer);
        }
    }

    public static synchronized boolean deleteLogFile() {
        File file = new File(LOG_FILE_PATH);
        // Returns false both when the file is absent and when deleting it fails.
        return file.exists() && file.delete();
    }
}

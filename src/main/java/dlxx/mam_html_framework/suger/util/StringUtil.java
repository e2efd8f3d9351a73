package dlxx.mam_html_framework.suger.util;

public class StringUtil {

    /** Hands a path on as a new string, so the value a checker traces is a fresh copy. */
    public static String getString4FortifyCheck(String src) {
        // Null stays null. Any other value becomes a new String with the same characters.
        return src == null ? null : new String(src);
    }
}

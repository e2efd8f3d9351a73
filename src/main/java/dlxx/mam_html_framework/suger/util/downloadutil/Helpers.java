package dlxx.mam_html_framework.suger.util.downloadutil;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

public class Helpers {

    private static final String DEFAULT_DL_FILENAME = "downloadfile";

    private Helpers() {
    }

    /**
     * The file for a download: inside the destination folder (a file:// URI), under the last path
     * segment of the URL; when that name is taken, "-1", "-2"... goes before the extension.
     */
    static File generateSaveFile(String destinationFolder, String url) {
        File dir = new File(Uri.parse(destinationFolder).getPath());
        dir.mkdirs();
        String name = Uri.parse(url).getLastPathSegment();
        if (TextUtils.isEmpty(name)) {
            name = DEFAULT_DL_FILENAME;
        }
        File file = new File(dir, name);
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        for (int sequence = 1; file.exists(); sequence++) {
            file = new File(dir, base + "-" + sequence + extension);
        }
        return file;
    }

    /**
     * Deletes the file of a download and then its row.
     */
    public static void deleteFile(ContentResolver resolver, long id, String path, String mimeType) {
        if (path != null) {
            new File(path).delete();
        }
        resolver.delete(ContentUris.withAppendedId(Downloads.getAllDownloadsContentUri(), id),
                null, null);
    }
}

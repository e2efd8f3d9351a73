package dlxx.mam_html_framework.suger.util.downloadutil;

import android.net.Uri;

/**
 * The columns, statuses and URIs of the in-app download provider (DownloadProvider).
 */
public final class Downloads {

    public static final String AUTHORITY = "dlxx.mam.html.downloads";

    private static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/my_downloads");

    private static final Uri ALL_DOWNLOADS_CONTENT_URI = Uri.parse("content://" + AUTHORITY
            + "/all_downloads");

    public static final String _ID = "_id";
    public static final String COLUMN_URI = "uri";
    /** The destination folder given with the request (a file:// URI). */
    public static final String COLUMN_FILE_NAME_HINT = "hint";
    /** The path of the downloaded file. */
    public static final String _DATA = "_data";
    public static final String COLUMN_MIME_TYPE = "mimetype";
    public static final String COLUMN_DESTINATION = "destination";
    public static final String COLUMN_VISIBILITY = "visibility";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_LAST_MODIFICATION = "lastmod";
    /** The package that receives the completion broadcast. */
    public static final String COLUMN_NOTIFICATION_PACKAGE = "notificationpackage";
    public static final String COLUMN_TOTAL_BYTES = "total_bytes";
    public static final String COLUMN_CURRENT_BYTES = "current_bytes";
    public static final String COLUMN_DELETED = "deleted";
    public static final String COLUMN_ALLOWED_NETWORK_TYPES = "allowed_network_types";
    public static final String COLUMN_IS_VISIBLE_IN_DOWNLOADS_UI = "is_visible_in_downloads_ui";
    /** Request headers, one "name: value" a line. */
    public static final String COLUMN_HEADERS = "headers";

    /** The file goes into the folder given as a file:// URI. */
    public static final int DESTINATION_FILE_URI = 4;

    public static final int VISIBILITY_VISIBLE = 0;
    public static final int VISIBILITY_VISIBLE_NOTIFY_COMPLETED = 1;

    public static final int STATUS_PENDING = 190;
    public static final int STATUS_RUNNING = 192;
    /** No usable network (none connected, or its type is not allowed by the request). */
    public static final int STATUS_WAITING_FOR_NETWORK = 195;
    public static final int STATUS_SUCCESS = 200;
    public static final int STATUS_CANCELED = 490;
    public static final int STATUS_UNKNOWN_ERROR = 491;
    public static final int STATUS_FILE_ERROR = 492;
    public static final int STATUS_UNHANDLED_HTTP_CODE = 494;
    public static final int STATUS_HTTP_DATA_ERROR = 495;

    private Downloads() {
    }

    public static Uri getContentURI() {
        return CONTENT_URI;
    }

    public static Uri getAllDownloadsContentUri() {
        return ALL_DOWNLOADS_CONTENT_URI;
    }

    /** 4xx and 5xx: HTTP error codes as they came, and the provider's own errors. */
    public static boolean isStatusError(int status) {
        return status >= 400 && status < 600;
    }

    public static boolean isStatusCompleted(int status) {
        return (status >= 200 && status < 300) || isStatusError(status);
    }
}

/*
 * Puts a small public API in front of the in-app download provider. enqueue turns a Request into
 * provider ContentValues and inserts it. query copies provider rows into a MatrixCursor with
 * public column names, statuses and reasons. remove only flags a row as deleted, and
 * openDownloadedFile opens a row's file read-only through the ContentResolver. translateStatus
 * maps the provider's internal status codes onto the five public STATUS_ values, and getReason
 * derives the detail code from the same internal status.
 */
package dlxx.mam_html_framework.suger.manager;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import dlxx.mam_html_framework.suger.util.downloadutil.Downloads;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The app's own download manager over the in-app download provider (Downloads): enqueues
 * requests, answers queries with the public columns and statuses, removes downloads and opens
 * finished files.
 */
public class DownloadManager {

    /**
     * Column names of the cursor returned by query.
     */
    public final static String COLUMN_ID = "_id";
    public final static String COLUMN_URI = "uri";
    public final static String COLUMN_STATUS = "status";
    public final static String COLUMN_REASON = "reason";
    public final static String COLUMN_BYTES_DOWNLOADED_SO_FAR = "bytes_so_far";
    public final static String COLUMN_TOTAL_SIZE_BYTES = "total_size";
    public final static String COLUMN_LOCAL_URI = "local_uri";
    public final static String COLUMN_MEDIA_TYPE = "media_type";

    /**
     * The public statuses are distinct bit values, 1 through 16; query puts exactly one of them in
     * each row.
     */
    public final static int STATUS_PENDING = 1;
    public final static int STATUS_RUNNING = 2;
    public final static int STATUS_PAUSED = 4;
    public final static int STATUS_SUCCESSFUL = 8;
    public final static int STATUS_FAILED = 16;

    /**
     * Reasons given for failed rows whose internal status is not a 4xx or 5xx HTTP code.
     */
    public final static int ERROR_UNKNOWN = 1000;
    public final static int ERROR_FILE_ERROR = 1001;
    public final static int ERROR_UNHANDLED_HTTP_CODE = 1002;
    public final static int ERROR_HTTP_DATA_ERROR = 1004;
    /**
     * The reason reported for every STATUS_PAUSED row.
     */
    public final static int PAUSED_WAITING_FOR_NETWORK = 2;

    public final static String EXTRA_DOWNLOAD_ID = "extra_download_id";

    /**
     * Column order of each row built in query; the values array there must list its entries in
     * this same order.
     */
    private static final String[] COLUMNS = new String[] { COLUMN_ID, COLUMN_URI, COLUMN_STATUS,
            COLUMN_REASON, COLUMN_BYTES_DOWNLOADED_SO_FAR, COLUMN_TOTAL_SIZE_BYTES,
            COLUMN_LOCAL_URI, COLUMN_MEDIA_TYPE };

    private ContentResolver mResolver;
    private String mPackageName;
    /**
     * Every call goes through this provider URI, and a single download is addressed by appending
     * its id.
     */
    private Uri mBaseUri = Downloads.getContentURI();

    public DownloadManager(ContentResolver resolver, String packageName) {
        mResolver = resolver;
        mPackageName = packageName;
    }

    /** Broadcast when a download ends, successful or failed, with EXTRA_DOWNLOAD_ID. */
    public static String getActionDownloadComplete() {
        return "com.dlxx.mam.intent.action.DOWNLOAD_COMPLETE";
    }

    public static String getActionDownloadPaused() {
        return "com.dlxx.mam.intent.action.DOWNLOAD_PAUSED";
    }

    /**
     * Describes one download for enqueue. The setters return this so calls can be chained, and
     * toContentValues turns the result into a provider row.
     */
    public static class Request {
        public static final int NETWORK_MOBILE = 1;
        public static final int NETWORK_WIFI = 2;

        private Uri mUri;
        private Uri mDestinationUri;
        private StringBuilder mRequestHeaders = new StringBuilder();
        /**
         * ~0 has every bit set, so all network types are allowed until setAllowedNetworkTypes
         * narrows them.
         */
        private int mAllowedNetworkTypes = ~0;
        private boolean mIsVisibleInDownloadsUi = true;

        public Request(Uri uri) {
            mUri = uri;
        }

        public Request addRequestHeader(String header, String value) {
            // Headers are kept as "Name: value" lines, each ending in a newline; a null value
            // becomes empty, e.g. ("Range", null) appends "Range: \n".
            mRequestHeaders.append(header).append(": ").append(value == null ? "" : value)
                    .append('\n');
            return this;
        }

        /** A bitmask of NETWORK_MOBILE and NETWORK_WIFI. */
        public Request setAllowedNetworkTypes(int flags) {
            mAllowedNetworkTypes = flags;
            return this;
        }

        public Request setVisibleInDownloadsUi(boolean isVisible) {
            mIsVisibleInDownloadsUi = isVisible;
            return this;
        }

        /** The folder (file:// URI) the file is saved in, under the URL's file name. */
        public Request setDestinationUri(Uri uri) {
            mDestinationUri = uri;
            return this;
        }

        /**
         * setDestinationUri must be called before this method, since mDestinationUri.toString() is
         * called here and a null URI throws NullPointerException. setVisibleInDownloadsUi changes
         * only COLUMN_IS_VISIBLE_IN_DOWNLOADS_UI; COLUMN_VISIBILITY is always VISIBILITY_VISIBLE.
         */
        ContentValues toContentValues(String packageName) {
            ContentValues values = new ContentValues();
            values.put(Downloads.COLUMN_URI, mUri.toString());
            values.put(Downloads.COLUMN_NOTIFICATION_PACKAGE, packageName);
            // The destination is always DESTINATION_FILE_URI, and the folder URI is passed as the
            // file name hint.
            values.put(Downloads.COLUMN_DESTINATION, Downloads.DESTINATION_FILE_URI);
            values.put(Downloads.COLUMN_FILE_NAME_HINT, mDestinationUri.toString());
            values.put(Downloads.COLUMN_VISIBILITY, Downloads.VISIBILITY_VISIBLE);
            values.put(Downloads.COLUMN_ALLOWED_NETWORK_TYPES, mAllowedNetworkTypes);
            values.put(Downloads.COLUMN_IS_VISIBLE_IN_DOWNLOADS_UI, mIsVisibleInDownloadsUi);
            values.put(Downloads.COLUMN_HEADERS, mRequestHeaders.toString());
            return values;
        }
    }

    /**
     * A null mId means no filter, so query returns every row not marked deleted.
     */
    public static class Query {
        private Long mId;

        public Query setFilterById(long id) {
            mId = id;
            return this;
        }
    }

    /**
     * Adds the download to the provider, which starts DownloadService; returns its id.
     */
    public long enqueue(Request request) {
        Uri downloadUri = mResolver.insert(mBaseUri, request.toContentValues(mPackageName));
        // The provider returns the new row's URI, and its last segment is the id, e.g. a URI
        // ending in /42 yields 42. A null insert result throws NullPointerException here.
        return Long.parseLong(downloadUri.getLastPathSegment());
    }

    /**
     * The downloads not removed (or the one of the filter), newest first, in the public columns.
     */
    public Cursor query(Query query) {
        // Rows flagged deleted are hidden; the "1" is bound through selectionArgs rather than
        // written into the SQL.
        String selection = Downloads.COLUMN_DELETED + "!=?";
        String[] selectionArgs = new String[] { "1" };
        if (query.mId != null) {
            selection += " AND " + Downloads._ID + "=?";
            // The args array is rebuilt so that the two placeholders receive "1" and then the id,
            // in that order.
            selectionArgs = new String[] { "1", String.valueOf(query.mId) };
        }
        Cursor cursor = mResolver.query(mBaseUri, null, selection, selectionArgs,
                Downloads.COLUMN_LAST_MODIFICATION + " DESC");
        if (cursor == null) {
            // A null cursor from the provider is passed on as null, not as an empty cursor.
            return null;
        }
        MatrixCursor result = new MatrixCursor(COLUMNS);
        try {
            while (cursor.moveToNext()) {
                int status = cursor.getInt(cursor.getColumnIndexOrThrow(Downloads.COLUMN_STATUS));
                String path = cursor.getString(cursor.getColumnIndexOrThrow(Downloads._DATA));
                // Values follow the order of COLUMNS, and status and reason are both derived from
                // the same internal status.
                result.addRow(new Object[] {
                        cursor.getLong(cursor.getColumnIndexOrThrow(Downloads._ID)),
                        cursor.getString(cursor.getColumnIndexOrThrow(Downloads.COLUMN_URI)),
                        translateStatus(status),
                        getReason(status),
                        cursor.getLong(cursor.getColumnIndexOrThrow(Downloads.COLUMN_CURRENT_BYTES)),
                        cursor.getLong(cursor.getColumnIndexOrThrow(Downloads.COLUMN_TOTAL_BYTES)),
                        path == null ? null : Uri.fromFile(new File(path)).toString(),
                        cursor.getString(cursor.getColumnIndexOrThrow(Downloads.COLUMN_MIME_TYPE)) });
            }
        } finally {
            // The provider cursor is closed even when getColumnIndexOrThrow throws; the returned
            // MatrixCursor holds its own copies of the values.
            cursor.close();
        }
        return result;
    }

    /**
     * Marks the download deleted; DownloadService stops it and deletes its file and row.
     */
    public int remove(long id) {
        ContentValues values = new ContentValues();
        values.put(Downloads.COLUMN_DELETED, 1);
        // Returns the count of rows updated; the row stays in the provider with deleted set to 1,
        // so query stops showing it.
        return mResolver.update(ContentUris.withAppendedId(mBaseUri, id), values, null, null);
    }

    public ParcelFileDescriptor openDownloadedFile(long id) throws FileNotFoundException {
        // Opens the file read-only through the provider for the row with this id; closing the
        // descriptor is up to the caller.
        return mResolver.openFileDescriptor(ContentUris.withAppendedId(mBaseUri, id), "r");
    }

    /**
     * Maps pending to PENDING, running to RUNNING, waiting-for-network to PAUSED and success to
     * SUCCESSFUL; every other value, error codes included, becomes STATUS_FAILED.
     */
    static int translateStatus(int status) {
        switch (status) {
            case Downloads.STATUS_PENDING:
                return STATUS_PENDING;
            case Downloads.STATUS_RUNNING:
                return STATUS_RUNNING;
            case Downloads.STATUS_WAITING_FOR_NETWORK:
                return STATUS_PAUSED;
            case Downloads.STATUS_SUCCESS:
                return STATUS_SUCCESSFUL;
            default:
                return STATUS_FAILED;
        }
    }

    /**
     * For a failed download the HTTP code (4xx below 488, 5xx) or an ERROR_ code; for a paused
     * one the PAUSED_ code; else 0.
     */
    static int getReason(int status) {
        switch (translateStatus(status)) {
            case STATUS_FAILED:
                // Internal statuses in 400–487 and 500–599 are returned as they are; for example
                // 404 gives reason 404, while 488–499 fall through to the ERROR_ mapping below.
                if ((status >= 400 && status < 488) || (status >= 500 && status < 600)) {
                    return status;
                }
                switch (status) {
                    case Downloads.STATUS_FILE_ERROR:
                        return ERROR_FILE_ERROR;
                    case Downloads.STATUS_UNHANDLED_HTTP_CODE:
                        return ERROR_UNHANDLED_HTTP_CODE;
                    case Downloads.STATUS_HTTP_DATA_ERROR:
                        return ERROR_HTTP_DATA_ERROR;
                    default:
                        return ERROR_UNKNOWN;
                }
            // Reached only for waiting-for-network, the one internal status that maps to
            // STATUS_PAUSED.
            case STATUS_PAUSED:
                return PAUSED_WAITING_FOR_NETWORK;
            default:
                // Pending, running and successful rows get reason 0.
                return 0;
        }
    }
}

package dlxx.mam_html_framework.suger.util.downloadutil;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import dlxx.mam_html_framework.suger.manager.DownloadManager;

/**
 * DownloadService's copy of one row of the download provider; starts the DownloadThread for it.
 */
public class DownloadInfo {

    /** How long a download waiting for a network waits before the service looks again. */
    static final long WAIT_FOR_NETWORK_DELAY = 30 * 1000L;

    /**
     * Reads rows of the provider's cursor into DownloadInfo objects (the request headers are a
     * column of the row, so the resolver is not needed to read them).
     */
    public static class Reader {
        private Cursor mCursor;

        public Reader(ContentResolver resolver, Cursor cursor) {
            // The resolver is not kept. Every field comes from the cursor's current row.
            mCursor = cursor;
        }

        public DownloadInfo newDownloadInfo(Context context, SystemFacade systemFacade) {
            DownloadInfo info = new DownloadInfo(context, systemFacade);
            // The cursor's current row is read, so the caller positions the cursor first.
            updateFromDatabase(info);
            return info;
        }

        public void updateFromDatabase(DownloadInfo info) {
            // Every column-backed field is overwritten. mHasActiveThread is not a column and keeps
            // its value across refreshes.
            info.mId = getLong(Downloads._ID);
            info.mUri = getString(Downloads.COLUMN_URI);
            info.mHint = getString(Downloads.COLUMN_FILE_NAME_HINT);
            info.mFileName = getString(Downloads._DATA);
            info.mMimeType = getString(Downloads.COLUMN_MIME_TYPE);
            info.mDestination = getInt(Downloads.COLUMN_DESTINATION);
            info.mVisibility = getInt(Downloads.COLUMN_VISIBILITY);
            info.mStatus = getInt(Downloads.COLUMN_STATUS);
            info.mPackage = getString(Downloads.COLUMN_NOTIFICATION_PACKAGE);
            info.mTotalBytes = getLong(Downloads.COLUMN_TOTAL_BYTES);
            info.mCurrentBytes = getLong(Downloads.COLUMN_CURRENT_BYTES);
            // Any value other than 1 counts as not deleted.
            info.mDeleted = getInt(Downloads.COLUMN_DELETED) == 1;
            info.mAllowedNetworkTypes = getInt(Downloads.COLUMN_ALLOWED_NETWORK_TYPES);
            info.mHeaders = getString(Downloads.COLUMN_HEADERS);
        }

        private String getString(String column) {
            // getColumnIndexOrThrow throws IllegalArgumentException when the cursor lacks the
            // column, so the query must select all of these columns.
            return mCursor.getString(mCursor.getColumnIndexOrThrow(column));
        }

        private int getInt(String column) {
            return mCursor.getInt(mCursor.getColumnIndexOrThrow(column));
        }

        private long getLong(String column) {
            return mCursor.getLong(mCursor.getColumnIndexOrThrow(column));
        }
    }

    public long mId;
    public String mUri;
    public String mHint;
    public String mFileName;
    public String mMimeType;
    public int mDestination;
    public int mVisibility;
    /** Read by the running DownloadThread, which stops when the service marks it canceled. */
    public volatile int mStatus;
    public String mPackage;
    public long mTotalBytes;
    public long mCurrentBytes;
    public volatile boolean mDeleted;
    public int mAllowedNetworkTypes;
    public String mHeaders;
    /**
     * While this is true, startIfReady does nothing.
     */
    public boolean mHasActiveThread;

    private Context mContext;
    private SystemFacade mSystemFacade;

    private DownloadInfo(Context context, SystemFacade systemFacade) {
        mContext = context;
        mSystemFacade = systemFacade;
    }

    /**
     * Status changes made by startIfReady are written through this uri.
     */
    public Uri getAllDownloadsUri() {
        return ContentUris.withAppendedId(Downloads.getAllDownloadsContentUri(), mId);
    }

    /**
     * Starts the DownloadThread when the download is pending, running without a thread, or waiting
     * for a network that is now there; without a usable network it is marked as waiting.
     */
    public void startIfReady(long now) {
        // now is stored as the last modification time when the status changes.
        if (!isReadyToStart()) {
            return;
        }
        // Without a usable network the download is parked as waiting. nextAction then asks for
        // another look after WAIT_FOR_NETWORK_DELAY.
        int status = checkCanUseNetwork() ? Downloads.STATUS_RUNNING
                : Downloads.STATUS_WAITING_FOR_NETWORK;
        // The row is written only when the status actually changes.
        if (mStatus != status) {
            mStatus = status;
            ContentValues values = new ContentValues();
            values.put(Downloads.COLUMN_STATUS, status);
            values.put(Downloads.COLUMN_LAST_MODIFICATION, now);
            mContext.getContentResolver().update(getAllDownloadsUri(), values, null, null);
        }
        if (status == Downloads.STATUS_RUNNING) {
            // This is set before the thread starts, so a later pass over this object does not
            // start a second thread.
            mHasActiveThread = true;
            mSystemFacade.startThread(new DownloadThread(mContext, mSystemFacade, this));
        }
    }

    private boolean isReadyToStart() {
        if (mHasActiveThread || mDeleted) {
            return false;
        }
        // Completed and other statuses never start, and neither does a deleted download or one
        // that already has a thread.
        return mStatus == Downloads.STATUS_PENDING || mStatus == Downloads.STATUS_RUNNING
                || mStatus == Downloads.STATUS_WAITING_FOR_NETWORK;
    }

    /**
     * A connected network whose type (mobile or Wi-Fi) the request allows.
     */
    private boolean checkCanUseNetwork() {
        NetworkInfo network = mSystemFacade.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            return false;
        }
        // Network types other than mobile and Wi-Fi leave flag at 0 and are always accepted.
        int flag = 0;
        if (network.getType() == ConnectivityManager.TYPE_MOBILE) {
            flag = DownloadManager.Request.NETWORK_MOBILE;
        } else if (network.getType() == ConnectivityManager.TYPE_WIFI) {
            flag = DownloadManager.Request.NETWORK_WIFI;
        }
        // On mobile or Wi-Fi, the request's bit for that type must be set in mAllowedNetworkTypes.
        return flag == 0 || (mAllowedNetworkTypes & flag) != 0;
    }

    /**
     * -1 when the download needs nothing more, 0 when it needs the service now, else the delay in
     * ms after which the service should look again (a download waiting for a network).
     */
    public long nextAction(long now) {
        // Completed downloads are checked first, so they never ask for a wake-up.
        if (Downloads.isStatusCompleted(mStatus)) {
            return -1;
        }
        if (mStatus == Downloads.STATUS_WAITING_FOR_NETWORK) {
            // A waiting download asks the service to look again after 30 000 ms, which is 30 s.
            return WAIT_FOR_NETWORK_DELAY;
        }
        // Pending, running and any other unfinished status need the service now.
        return 0;
    }

    /**
     * Whether a completed download keeps a notification (visibility 1).
     */
    public boolean hasCompletionNotification() {
        // Only completed downloads qualify, so a running download never reports a completion
        // notification.
        return Downloads.isStatusCompleted(mStatus)
                && mVisibility == Downloads.VISIBILITY_VISIBLE_NOTIFY_COMPLETED;
    }
}

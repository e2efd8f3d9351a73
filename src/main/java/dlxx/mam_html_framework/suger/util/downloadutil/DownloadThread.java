package dlxx.mam_html_framework.suger.util.downloadutil;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import dlxx.mam_html_framework.suger.manager.DownloadManager;
import dlxx.mam_html_framework.suger.util.Logger;
import dlxx.mam_html_framework.suger.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches one download: GET of the URL with the request headers into the destination folder
 * under the URL's file name, recording _data, mimetype, sizes and status in the provider, and at
 * the end broadcasts DownloadManager.getActionDownloadComplete() with the download id.
 */
public class DownloadThread extends Thread {

    private static final String TAG = "DownloadThread";
    private static final int BUFFER_SIZE = 4096;
    private static final int TIMEOUT = 20 * 1000;
    /** Progress is written at most every 1.5 s and every 4 KB. */
    private static final long MIN_PROGRESS_TIME = 1500;
    private static final long MIN_PROGRESS_STEP = 4096;

    private Context mContext;
    private SystemFacade mSystemFacade;
    private DownloadInfo mInfo;

    private String mFileName;
    private String mMimeType;
    private long mTotalBytes = -1;
    private long mCurrentBytes;
    private long mBytesNotified;
    private long mTimeLastNotification;

    /** Ends the download with the given final status. */
    private static class StopRequest extends Exception {
        final int mFinalStatus;

        StopRequest(int finalStatus, String message) {
            super(message);
            mFinalStatus = finalStatus;
        }
    }

    public DownloadThread(Context context, SystemFacade systemFacade, DownloadInfo info) {
        super("Download " + info.mId);
        mContext = context;
        mSystemFacade = systemFacade;
        mInfo = info;
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        int finalStatus = Downloads.STATUS_UNKNOWN_ERROR;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(mInfo.mUri).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            addRequestHeaders(connection);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new StopRequest(Downloads.isStatusError(code) ? code
                        : Downloads.STATUS_UNHANDLED_HTTP_CODE, "http code " + code);
            }
            mMimeType = Intent.normalizeMimeType(connection.getContentType());
            mTotalBytes = connection.getContentLength();
            mFileName = Helpers.generateSaveFile(mInfo.mHint, mInfo.mUri).getPath();

            ContentValues values = new ContentValues();
            values.put(Downloads._DATA, mFileName);
            values.put(Downloads.COLUMN_MIME_TYPE, mMimeType);
            values.put(Downloads.COLUMN_TOTAL_BYTES, mTotalBytes);
            values.put(Downloads.COLUMN_CURRENT_BYTES, 0);
            mContext.getContentResolver().update(mInfo.getAllDownloadsUri(), values, null, null);

            transferData(connection.getInputStream());
            finalStatus = Downloads.STATUS_SUCCESS;
        } catch (StopRequest e) {
            Logger.w(TAG, "download " + mInfo.mId + " stopped: " + e.getMessage());
            finalStatus = e.mFinalStatus;
        } catch (IOException e) {
            Logger.w(TAG, "download " + mInfo.mId + " failed: " + e);
            finalStatus = Downloads.STATUS_HTTP_DATA_ERROR;
        } catch (RuntimeException e) {
            Logger.w(TAG, "download " + mInfo.mId + " failed: " + e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            notifyDownloadCompleted(finalStatus);
        }
    }

    private void addRequestHeaders(HttpURLConnection connection) {
        if (mInfo.mHeaders == null) {
            return;
        }
        for (String line : mInfo.mHeaders.split("\n")) {
            int colon = line.indexOf(": ");
            if (colon > 0) {
                connection.addRequestProperty(line.substring(0, colon), line.substring(colon + 2));
            }
        }
    }

    private void transferData(InputStream in) throws StopRequest, IOException {
        OutputStream out = null;
        try {
            try {
                out = new FileOutputStream(mFileName);
            } catch (IOException e) {
                throw new StopRequest(Downloads.STATUS_FILE_ERROR, "cannot open " + mFileName);
            }
            byte[] buffer = new byte[BUFFER_SIZE];
            int count;
            while ((count = in.read(buffer)) != -1) {
                try {
                    out.write(buffer, 0, count);
                } catch (IOException e) {
                    throw new StopRequest(Downloads.STATUS_FILE_ERROR, "cannot write " + mFileName);
                }
                mCurrentBytes += count;
                reportProgress();
                if (mInfo.mDeleted || mInfo.mStatus == Downloads.STATUS_CANCELED) {
                    throw new StopRequest(Downloads.STATUS_CANCELED, "download canceled");
                }
            }
            if (mTotalBytes != -1 && mCurrentBytes != mTotalBytes) {
                throw new StopRequest(Downloads.STATUS_HTTP_DATA_ERROR, "closed before end of file");
            }
        } finally {
            Util.safeClose(out);
            Util.safeClose(in);
        }
    }

    private void reportProgress() {
        long now = mSystemFacade.currentTimeMillis();
        if (mCurrentBytes - mBytesNotified > MIN_PROGRESS_STEP
                && now - mTimeLastNotification > MIN_PROGRESS_TIME) {
            ContentValues values = new ContentValues();
            values.put(Downloads.COLUMN_CURRENT_BYTES, mCurrentBytes);
            values.put(Downloads.COLUMN_TOTAL_BYTES, mTotalBytes);
            mContext.getContentResolver().update(mInfo.getAllDownloadsUri(), values, null, null);
            mBytesNotified = mCurrentBytes;
            mTimeLastNotification = now;
        }
    }

    /**
     * Records the final status (a failed download loses its partial file) and broadcasts the
     * completion; a canceled download's row is being removed, so it is only cleaned up.
     */
    private void notifyDownloadCompleted(int finalStatus) {
        if (Downloads.isStatusError(finalStatus) && mFileName != null) {
            new File(mFileName).delete();
            mFileName = null;
        }
        if (finalStatus == Downloads.STATUS_CANCELED) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(Downloads.COLUMN_STATUS, finalStatus);
        values.put(Downloads._DATA, mFileName);
        values.put(Downloads.COLUMN_MIME_TYPE, mMimeType);
        values.put(Downloads.COLUMN_TOTAL_BYTES, mTotalBytes);
        values.put(Downloads.COLUMN_CURRENT_BYTES, mCurrentBytes);
        values.put(Downloads.COLUMN_LAST_MODIFICATION, mSystemFacade.currentTimeMillis());
        mContext.getContentResolver().update(mInfo.getAllDownloadsUri(), values, null, null);

        Intent intent = new Intent(DownloadManager.getActionDownloadComplete());
        intent.setPackage(mInfo.mPackage);
        intent.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, mInfo.mId);
        mSystemFacade.sendBroadcast(intent);
    }
}

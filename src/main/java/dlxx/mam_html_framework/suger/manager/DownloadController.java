/*
 * Tracks file downloads made through a DownloadManager and relays their progress, completion,
 * errors and network changes to registered OnDownloadCallback listeners. initialize must run
 * first: it stores the context, creates the manager, starts DownloadService, and registers a
 * content observer and a broadcast receiver. loadUrl wraps a URL in a GetFileInfo task that
 * executeDownloadTask runs on a cached thread pool; the task enqueues the request, and a watcher
 * thread reports certain returned ids as errors. The observer turns changes in the downloads
 * provider into percentage updates, and the receiver turns completion, pause and connectivity
 * broadcasts into the matching set* calls. All state is static and shared across the main thread,
 * FusionField.ob_pool, executorService and watcher threads.
 */
package dlxx.mam_html_framework.suger.manager;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import dlxx.mam_html_framework.suger.mode.ConfigModel;
import dlxx.mam_html_framework.suger.reciver.DownloadReceiver;
import dlxx.mam_html_framework.suger.service.DownloadService;
import dlxx.mam_html_framework.suger.util.ExternalStorage;
import dlxx.mam_html_framework.suger.util.FusionField;
import dlxx.mam_html_framework.suger.util.Logger;
import dlxx.mam_html_framework.suger.util.SQLiteUtils;
import dlxx.mam_html_framework.suger.util.StringUtil;
import dlxx.mam_html_framework.suger.util.WebAddress;
import dlxx.mam_html_framework.suger.util.downloadutil.Downloads;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class DownloadController {

    public static final String TAG = "DownloadController";
    /**
     * Holds the most recent task built by loadUrl; each call replaces it.
     */
    public static GetFileInfo mGetFileInfo;
    public static final Object mLock = new Object();
    /**
     * Listener set shared by the observer, receiver and watcher threads; a concurrent queue lets
     * them iterate while other threads register or unregister without a
     * ConcurrentModificationException.
     */
    private static Queue<OnDownloadCallback> mDownloadCallbacks = new ConcurrentLinkedQueue<OnDownloadCallback>();
    /**
     * Cached pool: creates a thread when no idle one is free for a submitted task and reuses idle
     * ones otherwise.
     */
    public static ExecutorService executorService = Executors.newCachedThreadPool();
    /**
     * mDownloadManager and mContext are set by initialize; every query, removal, enqueue and
     * provider update below dereferences them, so these calls need initialize to have run.
     */
    protected static DownloadManager mDownloadManager;
    protected static Context mContext;
    /**
     * Shared slot for the last request built; each onDownloadStart* call overwrites it.
     */
    protected static DownloadManager.Request mRequest;

    /**
     * The Handler on the main looper means onChange arrives on the main thread, so the cursor scan
     * is handed to FusionField.ob_pool to keep it off that thread.
     */
    static ContentObserver mObserver = new ContentObserver(new Handler(
            Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            FusionField.ob_pool.execute(new Runnable() {
                @Override
                public void run() {
                    Logger.d("test", "thread count: " + Thread.getAllStackTraces().size());
                    // Re-reads every download on each change rather than only the changed row, so
                    // one notification can send progress for several downloads.
                    Cursor cursor = queryAllDownloads();
                    if (cursor != null && cursor.moveToFirst()) {
                        try {
                            do {
                                long id = cursor
                                        .getLong(cursor
                                                .getColumnIndex(DownloadManager.COLUMN_ID));
                                long bytes_downloaded = cursor
                                        .getLong(cursor
                                                .getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                                long bytes_total = cursor
                                        .getLong(cursor
                                                .getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                                // A row still sizing itself (zero total) is skipped; the scan
                                // goes on to the other downloads.
                                if (bytes_total == 0) {
                                    continue;
                                }

                                int status = cursor.getInt(cursor
                                        .getColumnIndex(DownloadManager.COLUMN_STATUS));
                                Logger.i(TAG, "id:" + id + " status" + status);
                                if (status == DownloadManager.STATUS_RUNNING) {
                                    // Multiplying before dividing keeps the percentage under
                                    // integer division: 2,500 of 10,000 bytes gives 250,000 /
                                    // 10,000 = 25. The long arithmetic holds the product for large
                                    // files before the cast to int.
                                    int progress = (int) (bytes_downloaded * 100 / bytes_total);
                                    if (progress >= 0) {
                                        setDownloadProgress(id, progress);
                                    }
                                }
                            } while (cursor.moveToNext());
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // Closing in finally releases the cursor even when a column read
                            // throws partway through the scan.
                            cursor.close();
                        }
                    }
                }
            });
        }

    };

    /**
     * onReceive runs on the main thread, so the lookup and dispatch are handed to
     * FusionField.ob_pool, as the observer does.
     */
    static DownloadReceiver mReceiver = new DownloadReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            FusionField.ob_pool.execute(new Runnable() {
                @Override
                public void run() {
                    // The action is matched against the filter's actions below; an airplane-mode
                    // broadcast matches none of the branches, so for it only the lookup runs.
                    String action = intent.getAction();

                    Logger.w("DownloadController", "action:" + action);

                    // Broadcasts without this extra, such as connectivity changes, yield id 0; the
                    // lookup still runs, but only the completion and pause branches use the id.
                    long id = intent.getLongExtra(
                            DownloadManager.EXTRA_DOWNLOAD_ID, 0);

                    Logger.w(TAG, "id:" + id);

                    Cursor cursor = queryByDownloadId(id);
                    // -1 stays as the value when the cursor is null or empty, or when reading a
                    // column throws.
                    int nStatus = -1;
                    int statusReason = -1;
                    try {
                        if (cursor != null && cursor.moveToFirst()) {
                            nStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                            statusReason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    // Any completion whose status is not STATUS_SUCCESSFUL, including an unread
                    // status of -1, is reported as an error with the raw reason code.
                    if (action.equals(DownloadManager.getActionDownloadComplete())) {
                        Logger.i(TAG, "status:" + nStatus + " id:" + id + " reason:"
                                + statusReason);
                        if (nStatus == DownloadManager.STATUS_SUCCESSFUL) {
                            // download successfully
                            DownloadController
                                    .setDownloadComplete(id, nStatus);
                        } else {
                            Logger.w(TAG, "uncomplete action! id:" + id + " reason:"
                                    + statusReason);
                            setDownloadError(id, statusReason, null);
                        }
                    } else if (action.equals(DownloadManager
                            .getActionDownloadPaused())) {
                        setDownloadPaused(id);
                    } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                        // The network info extra is read twice, once to test for null and once to
                        // cast; when it is absent no listener is told of the change.
                        if (intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO) != null) {
                            NetworkInfo info = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                            setDownloadStateChanged(info);
                        }

                    }
                }
            });

        }
    };

    /**
     * Sets up the download manager and service and registers the progress
     * observer and the download receiver
     *
     * @param context Activity or Application Context to call system download service
     */
    public static void initialize(Context context) {
        // Stored first because onDownloadStart and onDownloadStartNoStream use it for the provider
        // update after each enqueue.
        mContext = context;
        // The manager is created once; later calls reuse it and only replace the stored context.
        if (mDownloadManager == null) {
            mDownloadManager = new DownloadManager(context.getContentResolver(), context.getPackageName());
        }

        // start download service
        startDownloadService(context);

        // registerContentObserver
        context.getContentResolver().registerContentObserver(
                Downloads.getContentURI(), true, mObserver);

        // The filter gathers the completion, connectivity, airplane-mode and pause actions that
        // mReceiver is registered for on this context.
        IntentFilter filter = new IntentFilter(
                DownloadManager.getActionDownloadComplete());
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction("android.intent.action.AIRPLANE_MODE");
        filter.addAction(DownloadManager.getActionDownloadPaused());
        context.registerReceiver(mReceiver, filter);
    }

    /**
     * Task run on executorService that builds the source and destination URIs, enqueues the
     * download and returns its id for the watcher thread in executeDownloadTask.
     */
    public static class GetFileInfo implements Callable<Long> {
        private Context context;
        private String url;
        private String version;
        private String contentDisposition;
        private String mimetype;
        private String headFile;
        private int contentLength;
        private boolean isHtml;

        public GetFileInfo(Context context, String url, String version, boolean isHtml) {
            this.context = context;
            this.url = url;
            this.version = version;
            this.isHtml = isHtml;
        }

        @Override
        public Long call() {

            // Lowers this pool thread's priority so the enqueue and config write run at background
            // priority.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            // The destination is the "apps" cache directory from ExternalStorage, resolved from
            // FusionField.mAppContext rather than the context passed to the constructor.
            String app_cache_dir = ExternalStorage.getSDCacheDir(FusionField.mAppContext, "apps").getAbsolutePath();
            app_cache_dir = StringUtil.getString4FortifyCheck(app_cache_dir);
            Uri destinationUri = Uri.fromFile(new File(app_cache_dir));
            // The URL goes through WebAddress and back to a string before parsing, so the Uri is
            // built from WebAddress's rendering of it.
            WebAddress address = new WebAddress(url);
            String webAddr = address.toString();
            Uri new_uri = Uri.parse(webAddr);
            Log.d("FileInfoTrace", "---GetFileInfo---------" + new_uri + "----" + destinationUri);
            long fetchId= 0L;
            // Only HTML downloads have their id written to the config as html_downloadid, stored
            // as a decimal string; other downloads just return the id.
            if(isHtml) {
                fetchId = DownloadController.onDownloadStart(new_uri, destinationUri, version);
                Log.e("DownloadController", "call() id=" + fetchId);
                ConfigModel config = SQLiteUtils.getConfig();
                config.html_downloadid = String.valueOf(fetchId);
                // The config is read, changed in one field and written back, so other fields keep
                // their stored values.
                SQLiteUtils.updateConfig(config);
            } else {
                fetchId = DownloadController.onDownloadStartNoStream(new_uri, destinationUri, version);
            }
            return fetchId;
        }
    }


    /**
     * A null url is ignored without error; otherwise this returns at once while the task runs in
     * the background.
     */
    public static void loadUrl(Context context, String url, String version,boolean isHtml) {
        if (url != null) {
            mGetFileInfo = new GetFileInfo(context, url, version,isHtml);
            executeDownloadTask(mGetFileInfo);
        }
    }


    /**
     * Set the download Complete and callback to the registered callbacks
     *
     * @param downloadId The id of complete downloading
     */
    public static void setDownloadComplete(long downloadId, int status) {
        Logger.i(TAG, "setDownloadComplete callback = " + status);

        // With no listeners the download is cleaned up here only when it ended in STATUS_PAUSED;
        // successful or other statuses are left as they are.
        if (mDownloadCallbacks.size() < 1) {
            if (status != DownloadManager.STATUS_SUCCESSFUL) {
                if (status == DownloadManager.STATUS_PAUSED) {
                    removeDownloadById(downloadId);
                }
            }
        } else {
            // Each listener receives the status unchanged; the receiver calls this only when the
            // status is STATUS_SUCCESSFUL.
            for (OnDownloadCallback callback : mDownloadCallbacks) {
                callback.onDownloadComplete(downloadId, status);

            }
        }
    }

    /**
     * Set the download progress and callback to the registered callbacks
     *
     * @param downloadId       The id of downloading
     * @param progressPercent  Current progress value
     */
    public static void setDownloadProgress(long downloadId, int progressPercent) {
        Logger.i(TAG, "setDownloadProgress callback = " + progressPercent);
        // With no listeners registered the progress value is dropped.
        for (OnDownloadCallback callback : mDownloadCallbacks) {
            callback.onDownloadProgress(downloadId, progressPercent);
        }
    }

    public static void setDownloadPaused(long downloadId) {
        // paused events are not forwarded to the callbacks
    }

    /**
     * Set the download is ERROR and callback to the registered callbacks
     *
     * @param downloadId The id of downloading
     * @param errorNo  Reason index of failing
     * @param message  Reason description
     */
    public static void setDownloadError(long downloadId, int errorNo, String message) {
        Logger.i(TAG, "setDownloadError callback = " + errorNo);
        // Without listeners a failed download is removed from the manager right away; with
        // listeners, removal is left to them.
        if (mDownloadCallbacks.size() < 1) {
            removeDownloadById(downloadId);
        }else {
            for (OnDownloadCallback callback : mDownloadCallbacks) {
                callback.onDownloadError(downloadId, errorNo);
            }
        }
    }

    /**
     * Forwards network info from connectivity broadcasts; nothing happens when no listener is
     * registered.
     */
    public static void setDownloadStateChanged(NetworkInfo info) {
        for (OnDownloadCallback callback : mDownloadCallbacks) {
            callback.onDownloadStateChanged(info);
        }
    }

    /**
     * Register the specified callback
     * @param callback The callback will be register
     */
    public static void registerDownloadCallback(OnDownloadCallback callback) {
        // contains compares with equals, so an equal callback registered twice is stored once.
        if (!mDownloadCallbacks.contains(callback)) {
            mDownloadCallbacks.add(callback);
        }
    }

    /**
     * Unregister the specified callback
     * @param callback The callback will be unregister
     */
    public static void unregisterDownloadCallback(
            OnDownloadCallback callback) {
        // Unregistering a callback that is not present does nothing.
        if (mDownloadCallbacks.contains(callback)) {
            mDownloadCallbacks.remove(callback);
        }
    }

    /**
     * downloadController callback
     */
    public interface OnDownloadCallback {

        void onDownloadProgress(long downloadId, int percent);

        void onDownloadComplete(long downloadId, int status);

        void onDownloadError(long downloadId, int errorNo);

        void onDownloadPaused(long downloadId, String appId);

        void onDownloadStateChanged(NetworkInfo networkInfo);
    }

    /**
     * Returns null until initialize has created the manager.
     */
    public static DownloadManager getDownloadManager() {
        return mDownloadManager;
    }

    public static final String FROYO_USERAGENT = "Mozilla/5.0 (Linux; U; Android 2.2; "
        + "en-us; Nexus One Build/FRF91) AppleWebKit/533.1 (KHTML, like Gecko) "
        + "Version/4.0 Mobile Safari/533.1";

    /**
     * Builds a request for srcUri that carries version in a "version" header, allows mobile and
     * Wi-Fi, shows it in the downloads UI and saves to destinationUri, then enqueues it and
     * returns the id.
     */
    protected static Long onDownloadStart(Uri srcUri,
                                          Uri destinationUri, String version) {

        mRequest = new DownloadManager.Request(srcUri);
        mRequest.addRequestHeader("version", version);

        // Network flags combined as a bitmask, allowing both mobile and Wi-Fi.
        mRequest.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        mRequest.setVisibleInDownloadsUi(true);
        mRequest.setDestinationUri(destinationUri);
        // enqueue returns the id used for all later lookups and callbacks, and for addressing the
        // provider row below.
        long downloadId = getDownloadManager().enqueue(mRequest);

        // The stored total size is reset to 0 just after enqueueing; while it stays 0 the observer
        // skips this row.
        ContentValues values = new ContentValues();
        values.put(Downloads.COLUMN_TOTAL_BYTES, 0);

        // The row is addressed by appending the id to the all-downloads URI; without this update
        // the observer would compute progress from whatever total the row held.
        mContext.getContentResolver()
                .update(ContentUris.withAppendedId(
                        Downloads.getAllDownloadsContentUri(), downloadId), values, null,
                        null);

        return downloadId;
    }

    /**
     * Same as onDownloadStart; its id is not saved in the config.
     */
    protected static Long onDownloadStartNoStream(Uri srcUri,
                                          Uri destinationUri, String version) {

        mRequest = new DownloadManager.Request(srcUri);
        mRequest.addRequestHeader("version", version);

        mRequest.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        mRequest.setVisibleInDownloadsUi(true);
        mRequest.setDestinationUri(destinationUri);
        long downloadId = getDownloadManager().enqueue(mRequest);

        ContentValues values = new ContentValues();
        values.put(Downloads.COLUMN_TOTAL_BYTES, 0);

        mContext.getContentResolver()
                .update(ContentUris.withAppendedId(
                        Downloads.getAllDownloadsContentUri(), downloadId), values, null,
                        null);

        return downloadId;
    }

    public static void executeDownloadTask(Callable<Long> task) {
        // submit returns immediately; the separate thread below does the waiting so the caller of
        // loadUrl is never blocked.
        final Future<Long> result = executorService.submit(task);
        Logger.d(TAG, "executorService: " + executorService);

        new Thread() {
            @Override
            public void run() {
                try {
                    // Blocks until call() returns or throws; an exception from the task arrives
                    // from Future.get as an ExecutionException and lands in the catch below.
                    Long downloadId = result.get();
                    // An id equal to 1000000 or -1 is reported as a failure with errorNo -1,
                    // passing that same value as the download id.
                    if (downloadId == 1000000L) {
                        setDownloadError(downloadId, -1,null);
                    }
                    if (downloadId == -1L) {
                        setDownloadError(downloadId, -1,null);
                    }
                } catch (Throwable thrown) {
                    Logger.d(TAG, "Caught failure: " + thrown.toString());
                    // A failure cancels only this task; the shared pool stays up for later
                    // downloads.
                    result.cancel(true);
                    thrown.printStackTrace();
                }
            }
        }.start();

    }

    /**
     * Explicit intent to DownloadService, sent on every initialize call.
     */
    private static void startDownloadService(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, DownloadService.class);
        context.startService(intent);
    }

    /**
     * Removes the download with the given id
     *
     * @param downloadId The id of the download to remove
     */
    public static int removeDownloadById(long downloadId) {
        // Passes the manager's remove result back unchanged.
        return mDownloadManager.remove(downloadId);
    }

    /**
     * Queries all downloads
     */
    public static Cursor queryAllDownloads() {
        // A Query with no filter set is handed to the manager as is.
        DownloadManager.Query query = new DownloadManager.Query();
        return mDownloadManager.query(query);
    }

    public static Cursor queryByDownloadId(long downloadId) {
        DownloadManager.Query query = new DownloadManager.Query();
        // setFilterById returns the query itself, so it can be passed straight to query.
        return mDownloadManager.query(query.setFilterById(downloadId));
    }

    /**
     * Reads the status from the cursor's current row, so the caller must have moved it onto a row;
     * a null cursor gives null and an unlisted status gives "Unknown Information".
     */
    public static String statusMessage(Cursor c) {
        String msg = null;
        if (c != null) {
            switch (c.getInt(c
                    .getColumnIndex(DownloadManager.COLUMN_STATUS))) {
                case DownloadManager.STATUS_SUCCESSFUL:
                    msg = "Download successful";
                    break;
                case DownloadManager.STATUS_FAILED:
                    msg = "Download failed";
                    break;
                case DownloadManager.STATUS_PAUSED:
                    msg = "Download paused";
                    break;
                case DownloadManager.STATUS_PENDING:
                    msg = "Download pending";
                    break;
                case DownloadManager.STATUS_RUNNING:
                    msg = "Download in progress!";
                    break;
                default:
                    msg = "Unknown Information";
                    break;
            }
        }
        return msg;
    }
}

package dlxx.mam_html_framework.suger.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import dlxx.mam_html_framework.suger.reciver.DownloadReceiver;
import dlxx.mam_html_framework.suger.util.Logger;
import dlxx.mam_html_framework.suger.util.downloadutil.DownloadInfo;
import dlxx.mam_html_framework.suger.util.downloadutil.DownloadNotification;
import dlxx.mam_html_framework.suger.util.downloadutil.Downloads;
import dlxx.mam_html_framework.suger.util.downloadutil.Helpers;
import dlxx.mam_html_framework.suger.util.downloadutil.RealSystemFacade;
import dlxx.mam_html_framework.suger.util.downloadutil.SystemFacade;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Performs the background downloads requested by applications that use the
 * Downloads provider.
 */
public class DownloadService extends Service {
    SystemFacade mSystemFacade;
    // the thread we use to loop forever; null when we don't have anything to
    // do, non-null
    // if we're actively downloading stuff
    UpdateThread mUpdateThread;
    private DownloadManagerContentObserver mObserver;
    /**
     * The Service's view of the list of downloads, mapping download IDs to the
     * corresponding info object. This is kept independently from the content
     * provider, and the Service only initiates downloads based on this data, so
     * that it can deal with situation where the data in the content provider
     * changes or disappears.
     */
    private Map<Long, DownloadInfo> mDownloads = new HashMap<Long, DownloadInfo>();
    private DownloadNotification mNotifier;
    /**
     * For keeping track af when we're in the middle of processing an update
     * from the content provider and another update comes in.
     */
    private boolean mPendingUpdate;

    /**
     * This Service is not intended to be bound.
     * 
     * @param intent
     *            ignored
     */
    @Override
    public IBinder onBind(final Intent intent) {
        throw new UnsupportedOperationException(
                "Cannot bind to Download Manager Service");
    }

    /** {@inheritDoc} */
    @Override
    public void onCreate() {
        super.onCreate();
        // The facade is only created when none was set before onCreate, so a facade assigned
        // earlier is kept.
        if (mSystemFacade == null) {
            mSystemFacade = new RealSystemFacade(this);
        }

        // The observer is registered before the first pass, so a provider change during startup
        // triggers another pass instead of being missed.
        mObserver = new DownloadManagerContentObserver();
        getContentResolver().registerContentObserver(
                Downloads.getAllDownloadsContentUri(), true, mObserver);
        mNotifier = new DownloadNotification(this, mSystemFacade);
        mSystemFacade.cancelAllNotifications();
        Logger.d("cooker", "------------DownloadService.onCreate-----------------");
        updateFromProvider();
    }

    /** {@inheritDoc} */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
            final int startId) {
        // Every start request triggers a fresh pass over the provider, while the restart behaviour
        // comes from the superclass.
        final int returnValue = super.onStartCommand(intent, flags, startId);
        updateFromProvider();
        return returnValue;
    }

    /** {@inheritDoc} */
    @Override
    public void onDestroy() {
        Log.d("cooker", "downloadservice----ondestroy----------");
        getContentResolver().unregisterContentObserver(mObserver);
        super.onDestroy();
    }

    /**
     * Parses data from the content provider into private array and starts an
     * update thread if necessary.
     */
    private void updateFromProvider() {
        // The flag is set under the same lock the update thread checks before it exits. A running
        // thread therefore sees the flag and loops again, so there is never more than one
        // UpdateThread.
        synchronized (this) {
            mPendingUpdate = true;
            if (mUpdateThread == null) {
                mUpdateThread = new UpdateThread();
                Logger.d("cooker", "------------DownloadService.updateFromProvider-----------------");
                mSystemFacade.startThread(mUpdateThread);
            }
        }
    }

    private class DownloadManagerContentObserver extends ContentObserver {

        public DownloadManagerContentObserver() {
            // The Handler binds to the looper of the thread that creates the observer, which is
            // the one running onCreate. onChange is delivered on that thread.
            super(new Handler());
        }

        /** {@inheritDoc} */
        @Override
        public void onChange(final boolean selfChange) {
            Logger.e("cooker","------------DownloadService.onChange-----------------");
            updateFromProvider();
        }
    }

    /**
     * Removes files that may have been left behind in the cache directory
     */
    private void removeSpuriousFiles() {
        final File[] files = Environment.getDownloadCacheDirectory()
                .listFiles();
        // listFiles returns null when the directory is missing or cannot be read.
        if (files == null) {
            // The cache folder doesn't appear to exist (this is likely the case
            // when running the simulator).
            return;
        }
        final HashSet<String> fileSet = new HashSet<String>();
        for (int i = 0; i < files.length; i++) {
            // These system entries are never added to the set, so they are never deleted.
            if (files[i].getName().equals("lost+found")) {
                continue;
            }
            if (files[i].getName().equalsIgnoreCase(
                    "recovery")) {
                continue;
            }
            // actually this should not happen unless someone puts a
            // non-standard file in the cache
            fileSet.add(files[i].getPath());
        }

        final Cursor cursor = getContentResolver().query(
                Downloads.getAllDownloadsContentUri(),
                new String[] { "_data" }, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // Any path recorded in a download row's _data column survives. Every other
                    // file left in the set is deleted below.
                    fileSet.remove(cursor.getString(0));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        final Iterator<String> iterator = fileSet.iterator();
        while (iterator.hasNext()) {
            final String filename = iterator.next();
            Logger.v("DownloadManager", "deleting spurious file " + filename);
            new File(filename).delete();
        }
    }

    /**
     * Drops old rows from the database to prevent it from growing too large
     */
    private void trimDatabase() {
        // remove the oldest downloads that have completed
        final Cursor cursor = getContentResolver()
                .query(Downloads.getAllDownloadsContentUri(),
                        new String[] { "_id" },
                        "status >= '200'",
                        null, "lastmod");
        if (cursor == null) {
            // This isn't good - if we can't do basic queries in our database,
            // nothing's gonna work
            Logger.e("DownloadManager", "null cursor in trimDatabase");
            return;
        }
        int numDelete = 0;
        if (cursor.moveToFirst()) {
            // Rows are ordered by lastmod ascending, so the oldest completed rows go first and the
            // newest 1000 are kept. For example, 1250 rows gives 250 deletions, while 1000 or
            // fewer gives zero or less and nothing is deleted.
            numDelete = cursor.getCount()
                    - 1000;
            final int columnId = cursor
                    .getColumnIndexOrThrow("_id");
            for (int i = 0; i < numDelete; i++) {
                final Uri downloadUri = ContentUris.withAppendedId(
                        Downloads.getAllDownloadsContentUri(),
                        cursor.getLong(columnId));
                getContentResolver().delete(downloadUri, null, null);
                // This stops early if the cursor runs out before numDelete rows are removed.
                if (!cursor.moveToNext()) {
                    break;
                }
            }
        }
        cursor.close();
    }

    /**
     * Keeps a local copy of the info about a download, and initiates the
     * download if appropriate.
     */
    private DownloadInfo insertDownload(final DownloadInfo.Reader reader,
            final long now) {
        final DownloadInfo info = reader.newDownloadInfo(this, mSystemFacade);
        Logger.d("cooker", "-----------insertDownload"+info.mId+"info.mStatus:"+info.mStatus);
        mDownloads.put(info.mId, info);
        info.startIfReady(now);
        return info;
    }

    /**
     * Updates the local copy of the info about a download.
     */
    private void updateDownload(final DownloadInfo.Reader reader,
            final DownloadInfo info, final long now) {
        final int oldVisibility = info.mVisibility;
        final int oldStatus = info.mStatus;
        Logger.d("cooker", "-----------updateDownload"+info.mId+"oldVisibility:"+oldVisibility+"oldStatus:"+oldStatus);
        reader.updateFromDatabase(info);
        Logger.d("cooker", "-----------updateDownload"+info.mId+"info.mStatus:"+info.mStatus);
        // The notification is cancelled when a completed download stops being shown with
        // visibility 1, or when it has just moved into a completed status. In both cases
        // mHasActiveThread is cleared before startIfReady runs.
        final boolean lostVisibility = oldVisibility == Downloads.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                && info.mVisibility != Downloads.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                && Downloads.isStatusCompleted(info.mStatus);
        final boolean justCompleted = !Downloads.isStatusCompleted(oldStatus)
                && Downloads.isStatusCompleted(info.mStatus);
        Logger.d("cooker", "-----------updateDownload"+info.mId+"lostVisibility:"+lostVisibility+"justCompleted:"+justCompleted);
        if (lostVisibility || justCompleted) {
            mSystemFacade.cancelNotification(info.mId);
            info.mHasActiveThread = false;
        }
        Logger.d("cooker", "-----------updateDownload"+info.mId);
        info.startIfReady(now);
    }

    /**
     * Removes the local copy of the info about a download.
     */
    private void deleteDownload(final long id) {
        // The caller passes only ids taken from the key set of mDownloads, so info is not null
        // here.
        final DownloadInfo info = mDownloads.get(id);
        // a running download is marked as canceled
        if (info.mStatus == Downloads.STATUS_RUNNING) {
            info.mStatus = Downloads.STATUS_CANCELED;
        }
        // The file is only removed when the destination is non-zero and a file name is known.
        if (info.mDestination != 0
                && info.mFileName != null) {
            new File(info.mFileName).delete();
        }
        mSystemFacade.cancelNotification(info.mId);
        mDownloads.remove(info.mId);
    }

    /**
     * Asynchronous thread that updates the contents of the download database
     * based on updates from the content provider, and controls the lifetime of
     * this service. Logic is:
     * 
     * Always run while there are downloads in the database. All work is be done
     * in this thread, to sidestep synchronization issues.
     */
    private class UpdateThread extends Thread {
        public UpdateThread() {
            super("Download Service");
        }

        @Override
        public void run() {
            Logger.d("cooker", "------------DownloadService.UpdateThread-----------------");
            android.os.Process
                    .setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

            // Trimming and stray-file removal run once per thread start, before the update loop,
            // at background priority.
            trimDatabase();
            removeSpuriousFiles();

            boolean keepService = false;
            long wakeUp = Long.MAX_VALUE;
            while (true) {
                synchronized (DownloadService.this) {
                    // This guard enforces the single-thread rule kept by updateFromProvider.
                    if (mUpdateThread != this) {
                        throw new IllegalStateException(
                                "multiple UpdateThreads in DownloadService");
                    }
                    Logger.d("cooker", "------------mPendingUpdate-----------------" + mPendingUpdate
                            + "keepService:" + keepService + "wakeUp:" + wakeUp);
                    // The exit decision is made under the lock. Clearing mUpdateThread here means
                    // a later updateFromProvider starts a new thread, while an earlier one has
                    // already set mPendingUpdate and keeps this loop running.
                    if (!mPendingUpdate) {
                        mUpdateThread = null;
                        if (!keepService) {
                            stopSelf();
                        }
                        // An alarm is only scheduled when some download reported a future action
                        // in the last pass.
                        if (wakeUp != Long.MAX_VALUE) {
                            scheduleAlarm(wakeUp);
                        }
                        return;
                    }
                    // The flag is cleared before the pass, so any change arriving during the pass
                    // causes one more iteration.
                    mPendingUpdate = false;
                }

                long now = mSystemFacade.currentTimeMillis();
                // These values are reset each pass so they reflect only the current provider
                // contents.
                keepService = false;
                wakeUp = Long.MAX_VALUE;
                // This is a copy of the known ids. Every id seen in the cursor is removed, so
                // whatever remains has left the provider.
                final Set<Long> idsNoLongerInDatabase = new HashSet<Long>(
                        mDownloads.keySet());
                final Cursor cursor = getContentResolver().query(
                        Downloads.getAllDownloadsContentUri(), null, null,
                        null, null);
                if (cursor != null) {
                    try {
                        final DownloadInfo.Reader reader = new DownloadInfo.Reader(
                                DownloadService.this.getContentResolver(),
                                cursor);
                        final int idColumn = cursor
                                .getColumnIndexOrThrow("_id");
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            final long id = cursor.getLong(idColumn);
                            idsNoLongerInDatabase.remove(id);
                            DownloadInfo info = mDownloads.get(id);
                            if (info != null) {
                                updateDownload(reader, info, now);
                            } else {
                                info = insertDownload(reader, now);
                            }
                            if (info.hasCompletionNotification()) {
                                keepService = true;
                            }
                            // A value of 0 means action is due now, so the service stays alive. A
                            // positive value is a delay, and the smallest one wins: delays of 5000
                            // and 2000 leave wakeUp at 2000. Negative values are ignored.
                            final long next = info.nextAction(now);
                            if (next == 0) {
                                keepService = true;
                            } else if (next > 0 && next < wakeUp) {
                                wakeUp = next;
                            }
                            cursor.moveToNext();
                        }
                    } finally {
                        cursor.close();
                    }
                    // Deletions run after the cursor is closed and iterate the separate id set,
                    // because deleteDownload removes entries from mDownloads.
                    for (final Long id : idsNoLongerInDatabase) {
                        deleteDownload(id);
                    }
                    // is there a need to start the DownloadService? yes, if
                    // there are rows to be
                    // deleted.
                    for (final DownloadInfo info : mDownloads.values()) {
                        if (info.mDeleted) {
                            keepService = true;
                            break;
                        }
                    }
                    for (final DownloadInfo info : mDownloads.values()) {
                        // Only downloads with the APK mime type have their notification updated
                        // here.
                        if (info.mMimeType != null
                                && info.mMimeType
                                        .equals("application/vnd.android.package-archive")) {
                            mNotifier.updateNotification(info);
                        }
                    }

                    for (final DownloadInfo info : mDownloads.values()) {
                        if (info.mDeleted) {
                            Helpers.deleteFile(getContentResolver(), info.mId,
                                    info.mFileName, info.mMimeType);
                        }
                    }
                }
            }
        }

        /**
         * Schedule an alarm so that the application can be started again at a
         * later time (when it's time to start the next download, or time to
         * clean up the database entries).
         * 
         * @param wakeUp
         *            delay in milliseconds until the application is started
         */
        private void scheduleAlarm(final long wakeUp) {
            final AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (alarms == null) {
                Logger.e("DownloadManager", "couldn't get alarm manager");
                return;
            }

            Logger.v("DownloadManager", "scheduling retry in " + wakeUp + "ms");
            // The explicit class name means only DownloadReceiver gets this broadcast.
            // FLAG_ONE_SHOT lets the PendingIntent be sent only once.
            final Intent intent = new Intent("android.intent.action.DOWNLOAD_WAKEUP");
            intent.setClassName(getPackageName(), DownloadReceiver.class
                    .getName());
            // wakeUp is a delay, turned into an absolute wall-clock time. For example, 30000 at
            // time T fires at T + 30000 ms, and RTC_WAKEUP wakes the device. Setting an alarm with
            // an equal PendingIntent replaces any alarm already scheduled with it.
            alarms.set(AlarmManager.RTC_WAKEUP, mSystemFacade.currentTimeMillis() + wakeUp,
                    PendingIntent.getBroadcast(DownloadService.this, 0, intent,
                            PendingIntent.FLAG_ONE_SHOT));
        }
    }
}

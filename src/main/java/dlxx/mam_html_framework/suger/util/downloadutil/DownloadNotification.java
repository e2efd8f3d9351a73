package dlxx.mam_html_framework.suger.util.downloadutil;

import android.app.Notification;
import android.content.Context;
import android.net.Uri;

/**
 * The progress notification of a running download (DownloadService shows it for APK downloads).
 */
public class DownloadNotification {

    private Context mContext;
    private SystemFacade mSystemFacade;

    public DownloadNotification(Context context, SystemFacade systemFacade) {
        mContext = context;
        mSystemFacade = systemFacade;
    }

    /**
     * Posts or refreshes the notification of a running download, under the download id; other
     * statuses post nothing (the service cancels the notification when the download completes).
     */
    public void updateNotification(DownloadInfo info) {
        if (info.mStatus != Downloads.STATUS_RUNNING) {
            return;
        }
        Notification.Builder builder = new Notification.Builder(mContext)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(Uri.parse(info.mUri).getLastPathSegment())
                .setOngoing(true);
        if (info.mTotalBytes > 0) {
            int percent = (int) (info.mCurrentBytes * 100 / info.mTotalBytes);
            builder.setProgress(100, percent, false).setContentText("正在下载 " + percent + "%");
        } else {
            builder.setProgress(0, 0, true).setContentText("正在下载");
        }
        mSystemFacade.postNotification(info.mId, builder.build());
    }
}

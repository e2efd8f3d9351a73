package dlxx.mam_html_framework.suger.util.downloadutil;

import android.app.Notification;
import android.content.Intent;
import android.net.NetworkInfo;

/**
 * The system services the download service and its threads use.
 */
public interface SystemFacade {

    long currentTimeMillis();

    /** The active network, or null when none is connected. */
    NetworkInfo getActiveNetworkInfo();

    void sendBroadcast(Intent intent);

    void postNotification(long id, Notification notification);

    void cancelNotification(long id);

    void cancelAllNotifications();

    void startThread(Thread thread);
}

package dlxx.mam_html_framework.suger.reciver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import dlxx.mam_html_framework.suger.service.DownloadService;

/**
 * Receives the wake-up alarm that DownloadService sets for downloads waiting for a network
 * ("android.intent.action.DOWNLOAD_WAKEUP") and starts the service for another pass.
 */
public class DownloadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // This only wakes the service, whatever the intent carries. The service decides which
        // downloads can go on.
        context.startService(new Intent(context, DownloadService.class));
    }
}

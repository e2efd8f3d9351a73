/*
 * Runs once at process start. It stores itself as the static instance and as the app context in
 * FusionField, then fills FusionField with package, device, screen, user-agent and folder values.
 * After that it starts the download controller and the background HTML bundle version check. It
 * also keeps a list of live activities that callers add to and remove from, and the last entry of
 * that list is the top activity.
 */
package dlxx.mam_html_framework;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.webkit.WebSettings;

import dlxx.mam_html_framework.suger.manager.DownloadCallback;
import dlxx.mam_html_framework.suger.manager.DownloadController;
import dlxx.mam_html_framework.suger.util.DeviceUtil;
import dlxx.mam_html_framework.suger.util.ExternalStorage;
import dlxx.mam_html_framework.suger.util.FusionField;
import dlxx.mam_html_framework.suger.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Fills FusionField, keeps the list of live activities, starts the download manager and the
 * background check for a newer HTML bundle.
 */
public class Application extends android.app.Application {

    private static Application instance;

    private final List<Activity> mActivities = new ArrayList<Activity>();

    public static Application getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Both references are set before initFusionField and the download setup, so anything those
        // later steps reach already finds them.
        instance = this;
        FusionField.mAppContext = this;
        initFusionField();
        DownloadController.initialize(this);
        DownloadCallback.getInstance(this).checkHtmlVersionbackground();
    }

    private void initFusionField() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            FusionField.APK_VERSION_CODE = String.valueOf(info.versionCode);
            FusionField.APK_VERSION_NAME = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.w("Application", "no package info: " + e.getMessage());
        }
        FusionField.DEVICE_ID = DeviceUtil.getDeviceId();
        FusionField.OS_VERSION = Build.VERSION.RELEASE;
        FusionField.BRAND = Build.BRAND;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        FusionField.screenWidth = metrics.widthPixels;
        FusionField.screenHeight = metrics.heightPixels;
        FusionField.userAgent = WebSettings.getDefaultUserAgent(this);
        // Absolute path of the "apps" cache folder that ExternalStorage resolves for this context.
        FusionField.appFloderDir = ExternalStorage.getSDCacheDir(this, "apps").getAbsolutePath();
        // getExternalFilesDir returns null when external storage is unavailable; the log file then
        // goes into the internal files folder.
        File logDir = getExternalFilesDir(null);
        Logger.LOG_FILE_PATH = new File(logDir != null ? logDir : getFilesDir(), "log.txt").getAbsolutePath();
    }

    public void addActivity(Activity activity) {
        mActivities.add(activity);
    }

    public void removeActivity(Activity activity) {
        mActivities.remove(activity);
    }

    /** The activity added last that is still there, or null. */
    public Activity getTopActivity() {
        // Activities are not deduplicated, so adding one twice leaves two entries, and
        // removeActivity removes only the first. Example: add A, add B, remove B, and the top is
        // A.
        return mActivities.isEmpty() ? null : mActivities.get(mActivities.size() - 1);
    }
}

package dlxx.mam_html_framework.suger.util;

import android.content.Context;

import dlxx.mam_html_framework.suger.http.response.ProgrameDetailResponse;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Process-wide values filled by Application.onCreate and read by the requests, the download
 * manager and the plugins.
 */
public class FusionField {

    /**
     * This is null until Application.onCreate sets it. DeviceUtil then returns "", and
     * changeNeverPromptUpdate needs it to be set.
     */
    public static Context mAppContext;

    /** The "apps" cache folder the downloads land in. */
    public static String appFloderDir;

    /**
     * SQLiteUtils.isFirstOpen parses this value as an int, so it must hold a number before that
     * call.
     */
    public static String APK_VERSION_CODE = "";

    public static String APK_VERSION_NAME = "";

    public static String DEVICE_ID = "";

    public static String IMEI = "";

    public static String MAC_ADDRESS = "";

    public static String OS_VERSION = "";

    public static String OS_TYPE = "android";

    public static String BRAND = "";

    public static String userAgent = "";

    public static String appcode = "NETPLAT";

    public static int screenWidth;

    public static int screenHeight;

    public static int lockStatus = 0;

    /** Runs the download observer's and receiver's work off the main thread. */
    public static ExecutorService ob_pool = Executors.newCachedThreadPool();

    /** The latest bundle detail, kept until its download is unpacked. */
    public static ProgrameDetailResponse mProgrameDetailResponse;

    /** Server code of each request code, the last path segment of the request's url. */
    public static HashMap<String, String> netPlatForm = new HashMap<String, String>();

    static {
        // The key is the last path segment of a request url. For example, a url ending in
        // detailV2.do is sent with the server code APPSTORE.
        netPlatForm.put("getAppVersion.do", "APPSTORE");
        netPlatForm.put("detailV2.do", "APPSTORE");
        netPlatForm.put("htmlEventUpload.do", "EVENT");
        netPlatForm.put("getCaptcha2.do", "USERCENTER");
        netPlatForm.put("login.do", "USERCENTER");
        netPlatForm.put("getSmsCodeRegister.do", "USERCENTER");
        netPlatForm.put("register.do", "USERCENTER");
        netPlatForm.put("logout.do", "USERCENTER");
    }
}

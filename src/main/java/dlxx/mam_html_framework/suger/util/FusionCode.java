package dlxx.mam_html_framework.suger.util;

/**
 * Fixed settings of the client. The server addresses point at the stand-in server on this
 * machine; its port is the system property dlxx.server.port (8765 when unset).
 */
public class FusionCode {

    public static final int VERSION_TYPE = 1;

    public static final String roleCode = "HTML";

    public static final class Address {

        public static final String SERVER = "http://127.0.0.1:"
                + System.getProperty("dlxx.server.port", "8765") + "/";

        public static final String SG_HTTP_HOST_NAME = SERVER;

        public static final String DOWNLOAD_SERVER_HOST = SERVER + "download/";

        public static final String HTML_APPSERVER = SERVER + "appserver";

        public static final String UPLOAD_LOG_URL = SERVER + "log/uploadLog.do";

        /**
         * WeiXinLogin appends "oauth2/access_token" to this value, so it must end with a slash.
         */
        public static final String WX_API_HOST = SERVER + "sns/";

        public static final String appcodeIM = "IM";
    }

    public static final class FileSystem {

        /** cordova.js inside the app's assets, copied next to each unpacked bundle. */
        public static final String CordovaAssetPath = "www/cordova.js";
    }
}

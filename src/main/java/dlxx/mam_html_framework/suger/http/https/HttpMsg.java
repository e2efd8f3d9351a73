/*
 * Error codes that HttpConnectionTask passes to onConnError and HttpDataBase forwards to
 * onReceiveError.
 */
package dlxx.mam_html_framework.suger.http.https;

public class HttpMsg {

	public static final int ERROR_NETWORK = 1;

	public static final int ERROR_BAD_RESPONSE_CODE = 2;

	public static final int ERROR_BAD_PARA = 3;

	public static final int ERROR_BAD_RESPONSE = 4;

	public static final int ERROR_BAD_PROTOCOL = 5;
}

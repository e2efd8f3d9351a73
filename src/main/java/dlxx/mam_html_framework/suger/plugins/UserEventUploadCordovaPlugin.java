/*
 * Receives user operation events from the web page and sends them to the server. execute accepts
 * only the htmlEventUpload action and reads versionId, opt and funid from the first three
 * arguments. It hands them to executeUpload, which posts them through UploadUserEvent, and the
 * outcome of that request is only written to the log under TAG.
 */
package dlxx.mam_html_framework.suger.plugins;

import dlxx.mam_html_framework.suger.http.https.IDataHttpListener;
import dlxx.mam_html_framework.suger.http.response.BaseResponse;
import dlxx.mam_html_framework.suger.http.serverinterface.UploadUserEvent;
import dlxx.mam_html_framework.suger.util.Logger;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;

public class UserEventUploadCordovaPlugin extends CordovaPlugin {
	private static final String TAG = UserEventUploadCordovaPlugin.class.getSimpleName();

	/**
	 * 上传用户操作事件信息
	 * 
	 * versionId, opt, funid
	 */
	private static final String ACTION_HTML_EVENT_UPLOAD = "htmlEventUpload";

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
			throws JSONException {
		// Unrecognised actions return false, so Cordova reports them as invalid; htmlEventUpload
		// answers only when its arguments are missing.
		if (ACTION_HTML_EVENT_UPLOAD.equals(action)) {
			
			// These are only defaults. Each is overwritten by its matching argument, or the method
			// returns before they are used.
			String versionId = "";
			String opt = "";
			String funid = "";
			// A missing argument is reported as an error, and nothing is uploaded.
			try {
				versionId = args.getString(0);
				opt = args.getString(1);
				funid = args.getString(2);
			} catch (JSONException e) {
				e.printStackTrace();
				callbackContext.error(e.getMessage());
				return true;
			}
			
			executeUpload(versionId, opt, funid);
		}
		return ACTION_HTML_EVENT_UPLOAD.equals(action);
	};

	/**
	 * Each listener method below only writes a log line, so a server error or a missing network is
	 * neither retried here nor passed back to the page.
	 */
	private void executeUpload(String versionId, String opt, String funid) {
		new UploadUserEvent(versionId, opt, funid).sendJsonRequest(new IDataHttpListener() {

			@Override
			public void onReceiveData(Object data) {
				// data arrives as an Object and is cast to BaseResponse so that its resultCode can
				// be logged.
				Logger.d(TAG, "htmlEventUpload result: " + ((BaseResponse) data).resultCode);
			}

			@Override
			public void onReceiveError(int errorCode, String errorMsg) {
				Logger.w(TAG, "htmlEventUpload error: " + errorCode);
			}

			@Override
			public void onNetNotConnected(int errorCode, String errorMsg) {
				Logger.w(TAG, "htmlEventUpload: " + errorMsg);
			}

			@Override
			public void onReceiveHeaders(Header[] headers) {
			}
		});
	}
	
}

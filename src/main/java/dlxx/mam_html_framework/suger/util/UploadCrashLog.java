/*
 * Uploads a log file as the raw body of a POST to UPLOAD_LOG_URL and returns the code inside the
 * server's JSON reply. It runs on the calling thread and reports every failure as null.
 */
package dlxx.mam_html_framework.suger.util;

import dlxx.mam_html_framework.suger.http.https.HttpConnectionManager;

import java.io.File;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 日志上报：把日志文件作为请求体上传到 UPLOAD_LOG_URL
 */
public class UploadCrashLog {
	private static final String TAG = "UploadCrashLog";

	private static final int TIME_OUT = 15000;

	/**
	 * 上传日志文件，在调用线程上同步执行
	 * @param file 日志文件
	 * @return 服务器返回码("000000"为成功)，失败返回null
	 */
	public static String uploadFile(File file) {
		// The 15-second limit applies both to connecting and to waiting for data.
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setSoTimeout(params, TIME_OUT);
		HttpConnectionParams.setConnectionTimeout(params, TIME_OUT);
		HttpClient client = HttpConnectionManager.getInstance().getClientFromUrl(FusionCode.Address.UPLOAD_LOG_URL, params);
		try {
			HttpPost post = new HttpPost(FusionCode.Address.UPLOAD_LOG_URL);
			post.setHeader("fileName", file.getName());
			// DEVICE_ID is sent as it stands; it is "" when it has not been set.
			post.setHeader("deviceId", FusionField.DEVICE_ID);
			post.setEntity(new FileEntity(file, "text/plain"));
			HttpResponse response = client.execute(post);
			int responseCode = response.getStatusLine().getStatusCode();
			if (responseCode != HttpStatus.SC_OK) {
				Logger.w(TAG, "upload log response code : " + responseCode);
				return null;
			}
			String result = EntityUtils.toString(response.getEntity(), "UTF-8");
			// Expects a body shaped like {"result":{"code":...}}. A missing key, or a body that is
			// not JSON, throws JSONException, and the catch turns that into null.
			return new JSONObject(result).getJSONObject("result").getString("code");
		} catch (Exception e) {
			Logger.e(TAG, "upload log failed : " + e.getMessage());
			return null;
		} finally {
			// Shutting down the connection manager in finally releases the client's connections
			// after a success, a bad status or an exception alike.
			client.getConnectionManager().shutdown();
		}
	}
}

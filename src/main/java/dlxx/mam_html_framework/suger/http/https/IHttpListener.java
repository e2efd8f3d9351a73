package dlxx.mam_html_framework.suger.http.https;

import android.os.Handler;

import org.apache.http.Header;

/**
 * HttpConnectionTask 的连接回调，在执行请求的工作线程上调用
 */
public interface IHttpListener {

	/**
	 * 响应码 200，已读完响应体
	 */
	public void onConnSuccess(Handler handler, byte[] responseData, String charset);

	/**
	 * 连接失败或响应码错误，errorType 取 HttpMsg 中的值
	 */
	public void onConnError(Handler handler, int errorType, String errorMsg);

	/**
	 * 响应为重定向，redirectUrl 为绝对地址
	 */
	public void onRedirect(Handler handler, String redirectUrl);

	/**
	 * 收到响应头
	 */
	public void onReceiveHeaders(Handler handler, Header[] headers);
}

package dlxx.mam_html_framework.suger.http.https;

import org.apache.http.Header;

/**
 * HttpDataBase 请求的结果回调
 */
public interface IDataHttpListener {

	/**
	 * 收到数据，data 为 transferDataStr 解析后的对象
	 */
	public void onReceiveData(Object data);

	/**
	 * 请求失败，errorCode 取 HttpMsg 中的值
	 */
	public void onReceiveError(int errorCode, String errorMsg);

	/**
	 * 网络未连接，请求未发出
	 */
	public void onNetNotConnected(int errorCode, String errorMsg);

	/**
	 * 收到响应头
	 */
	public void onReceiveHeaders(Header[] headers);
}

/*
 * Result code and description common to the parsed server replies.
 */
package dlxx.mam_html_framework.suger.http.response;

public class BaseResponse {
	/** 返回码  */
	public String resultCode = "";
	/** 结果描述 */
	public String resultDesc = "";
}

/*
 * Captcha reply fields that GetCaptcha2 fills on top of the base result code and message.
 */
package dlxx.mam_html_framework.suger.http.login;

import dlxx.mam_html_framework.suger.http.response.BaseResponse;

public class ImageResponse extends BaseResponse {
    /** 验证码，服务器不下发时为空 */
    public String checkCode = "";
    /** 验证码标识，登录时带回 */
    public String guid = "";
    /** Base64编码的验证码图片 */
    public String imageData = "";
}

/*
 * Login reply: the base result plus the user id and login name from its data object.
 */
package dlxx.mam_html_framework.suger.http.login;

import dlxx.mam_html_framework.suger.http.response.BaseResponse;

public class LoginResponse extends BaseResponse {
    /** 用户ID */
    public String id = "";
    /** 登录名 */
    public String nameCode = "";
}

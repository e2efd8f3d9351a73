/*
 * Builds the login request to user/login.do for either password login or third-party login, and
 * turns the reply into a LoginResponse holding the user id and login name. The password
 * constructors AES-encrypt the password once, at construction. The third-party constructor sets
 * only the type and unionId.
 */
package dlxx.mam_html_framework.suger.http.login;

import dlxx.mam_html_framework.suger.http.https.HttpDataBase;
import dlxx.mam_html_framework.suger.util.AES;
import dlxx.mam_html_framework.suger.util.FusionCode;
import dlxx.mam_html_framework.suger.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户登录：账号密码登录（loginType 0）或第三方登录（loginType 1/2/3 + unionId）
 */
public class Login extends HttpDataBase {
    /**
     * Password login type; the other types in use are third-party logins.
     */
    public static final int LOGIN_TYPE_USR_PWD = 0;

    private final String url = "user/login.do";

    private String username;
    private String pwmm;
    private int loginType;
    private String checkCode;
    private String guid;
    private String unionId;

    /**
     * Third-party form: username, pwmm, checkCode and guid stay null, and null values are dropped
     * by JSONObject.put, so the body carries only loginType and unionId.
     */
    public Login(int loginType, String unionId) {
        this.loginType = loginType;
        this.unionId = unionId;
    }

    public Login(String username, String pwmm) {
        // Password login without a captcha: checkCode and guid are null, so their keys are left
        // out of the body.
        this(username, pwmm, LOGIN_TYPE_USR_PWD, null, null);
    }

    public Login(String username, String pwmm, int loginType, String checkCode, String guid) {
        this.username = username;
        // 密码加密后上送，服务器用同一密钥解密
        this.pwmm = AES.encrypt("YOUR_AES_KEY", pwmm);
        this.loginType = loginType;
        this.checkCode = checkCode;
        this.guid = guid;
    }

    @Override
    protected String initUrl() {
        return FusionCode.Address.SG_HTTP_HOST_NAME + url;
    }

    @Override
    protected String initBody() throws JSONException {
        JSONObject js = new JSONObject();
        js.put("loginType", loginType);
        js.put("username", username);
        js.put("pwmm", pwmm);
        js.put("checkCode", checkCode);
        js.put("guid", guid);
        // unionId is null for password login, so this key drops out of the body.
        js.put("unionId", unionId);
        return js.toString();
    }

    @Override
    protected Object transferDataStr(String dataStr) {
        LoginResponse loginResp = new LoginResponse();
        try {
            // The whole reply is logged at debug level.
            Logger.d("Login resp =>" + dataStr);
            JSONObject jo = new JSONObject(dataStr).getJSONObject("result");
            loginResp.resultCode = jo.getString("code");
            loginResp.resultDesc = jo.getString("msg");
            // When data is missing, code and msg are already set while id and nameCode keep their
            // empty defaults.
            jo = jo.getJSONObject("data");
            loginResp.id = jo.getString("id");
            loginResp.nameCode = jo.getString("nameCode");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return loginResp;
    }
}

/*
 * Logs the user out by posting username and userType as JSON to user/logout.do; ResultRequest
 * reads the reply's code and message.
 */
package dlxx.mam_html_framework.suger.http.login;

import dlxx.mam_html_framework.suger.http.https.ResultRequest;
import dlxx.mam_html_framework.suger.util.FusionCode;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户注销
 */
public class Logout extends ResultRequest {
    private final String url = "user/logout.do";

    private String username;
    private int userType;

    public Logout(String username, int userType) {
        this.username = username;
        this.userType = userType;
    }

    @Override
    protected String initUrl() {
        return FusionCode.Address.SG_HTTP_HOST_NAME + url;
    }

    @Override
    protected String initBody() throws JSONException {
        JSONObject js = new JSONObject();
        js.put("username", username);
        // userType is an int, so it is sent as a JSON number.
        js.put("userType", userType);
        return js.toString();
    }
}

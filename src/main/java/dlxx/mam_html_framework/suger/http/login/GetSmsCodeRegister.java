/*
 * Asks the server to send a registration SMS code. It posts phoneNum, regType and unionId as JSON
 * to user/getSmsCodeRegister.do, and ResultRequest reads the reply's code and message.
 */
package dlxx.mam_html_framework.suger.http.login;

import dlxx.mam_html_framework.suger.http.https.ResultRequest;
import dlxx.mam_html_framework.suger.util.FusionCode;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取注册短信验证码
 */
public class GetSmsCodeRegister extends ResultRequest {
    private final String url = "user/getSmsCodeRegister.do";

    private String phoneNum;
    private int regType;
    private String unionId;

    public GetSmsCodeRegister(String phoneNum, int regType, String unionId) {
        this.phoneNum = phoneNum;
        this.regType = regType;
        this.unionId = unionId;
    }

    @Override
    protected String initUrl() {
        return FusionCode.Address.SG_HTTP_HOST_NAME + url;
    }

    @Override
    protected String initBody() throws JSONException {
        JSONObject js = new JSONObject();
        js.put("phoneNum", phoneNum);
        // regType is an int here, so it goes out as a JSON number.
        js.put("regType", regType);
        // JSONObject.put removes the key when the value is null, so a null unionId or phoneNum is
        // left out of the body.
        js.put("unionId", unionId);
        return js.toString();
    }
}

/*
 * Registers a phone number by posting phone, password, SMS code, registration type and unionId as
 * JSON to user/register.do. ResultRequest reads the reply's code and message.
 */
package dlxx.mam_html_framework.suger.http.login;

import dlxx.mam_html_framework.suger.http.https.ResultRequest;
import dlxx.mam_html_framework.suger.util.FusionCode;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 手机号注册，密码已由调用方加密
 */
public class RegisterReq extends ResultRequest {
    private final String url = "user/register.do";

    private String phoneNum;
    private String pwmm;
    private String checkCode;
    private String regType;
    private String unionId;

    public RegisterReq(String phoneNum, String pwmm, String checkCode, String regType, String unionId) {
        this.phoneNum = phoneNum;
        // Sent exactly as given; unlike the Login constructor, nothing here encrypts it.
        this.pwmm = pwmm;
        this.checkCode = checkCode;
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
        js.put("pwmm", pwmm);
        js.put("checkCode", checkCode);
        // regType is a String here, so it goes out as a JSON string; any field passed as null,
        // such as unionId, is left out of the body.
        js.put("regType", regType);
        js.put("unionId", unionId);
        return js.toString();
    }
}

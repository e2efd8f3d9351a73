/*
 * Requests an image captcha by posting an empty JSON object to user/getCaptcha2.do on the
 * configured host. The reply's result code and message, and its data fields, are read into an
 * ImageResponse.
 */
package dlxx.mam_html_framework.suger.http.login;

import dlxx.mam_html_framework.suger.http.https.HttpDataBase;
import dlxx.mam_html_framework.suger.util.FusionCode;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取图片验证码
 */
public class GetCaptcha2 extends HttpDataBase {
    private final String url = "user/getCaptcha2.do";

    @Override
    protected String initUrl() {
        return FusionCode.Address.SG_HTTP_HOST_NAME + url;
    }

    @Override
    protected String initBody() throws JSONException {
        // The body is always "{}".
        return new JSONObject().toString();
    }

    @Override
    protected Object transferDataStr(String dataStr) {
        ImageResponse imageResp = new ImageResponse();
        try {
            // Expected reply shape:
            // {"result":{"code","msg","data":{"checkCode","guid","imageData"}}}.
            JSONObject jo = new JSONObject(dataStr).getJSONObject("result");
            imageResp.resultCode = jo.getString("code");
            imageResp.resultDesc = jo.getString("msg");
            jo = jo.getJSONObject("data");
            // optString leaves checkCode empty when the key is absent, whereas guid and imageData
            // are required and throw if missing.
            imageResp.checkCode = jo.optString("checkCode");
            imageResp.guid = jo.getString("guid");
            imageResp.imageData = jo.getString("imageData");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return imageResp;
    }
}

/*
 * Asks the server for the latest version of this client and turns the JSON reply into a
 * CheckAppVersionResponse. As an HttpDataBase subclass it supplies the endpoint, a JSON body of
 * fixed flags plus the running version code, and the parser for the reply text.
 */
package dlxx.mam_html_framework.suger.http.serverinterface;

import dlxx.mam_html_framework.suger.http.https.HttpDataBase;
import dlxx.mam_html_framework.suger.http.response.CheckAppVersionResponse;
import dlxx.mam_html_framework.suger.util.FusionCode;
import dlxx.mam_html_framework.suger.util.FusionField;
import dlxx.mam_html_framework.suger.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class GetAppVersion extends HttpDataBase {
    private final String url = "app/getAppVersion.do";

    @Override
    protected String initUrl() {
        return FusionCode.Address.SG_HTTP_HOST_NAME + url;
    }

    @Override
    protected String initBody() throws JSONException {
        JSONObject js = new JSONObject();
        js.put("appStoreFlag", 1);
        js.put("osType", 2);
        js.put("userType", FusionCode.VERSION_TYPE);
        js.put("curVersion", FusionField.APK_VERSION_CODE);
        return js.toString();
    }

    @Override
    protected Object transferDataStr(String dataStr) {
        CheckAppVersionResponse checkAppVersionResp = new CheckAppVersionResponse();
        JSONObject jo;
        try {
            jo = new JSONObject(dataStr);
            Logger.d("DLGetAppVersion resp =>" + dataStr);
            // code and msg sit under result, and the package fields one level deeper under
            // result.data.
            jo = jo.getJSONObject("result");
            checkAppVersionResp.resultCode = jo.getString("code");
            checkAppVersionResp.resultDesc = jo.getString("msg");
            jo = jo.getJSONObject("data");
            checkAppVersionResp.version = jo.getString("version");
            // fileId and score are read as doubles and narrowed to float.
            checkAppVersionResp.fileId = (float) jo.getDouble("fileId");
            checkAppVersionResp.score = (float) jo.getDouble("score");
            checkAppVersionResp.description = jo.getString("description");
            checkAppVersionResp.languages = jo.getString("languages");
            checkAppVersionResp.updateDate = jo.getString("updateDate");
            checkAppVersionResp.company = jo.getString("company");
            checkAppVersionResp.hashValue = jo.getString("hashValue");
            checkAppVersionResp.path = jo.getString("path");
            // Not read from the reply: any parse that gets this far marks the response as an
            // upgrade, value 2 in the field's 1/2 scheme.
            checkAppVersionResp.isUpdate = 2;
            checkAppVersionResp.updateContent = jo.getString("updateDesc");
            checkAppVersionResp.versionName = jo.getString("versionName");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return checkAppVersionResp;
    }

}

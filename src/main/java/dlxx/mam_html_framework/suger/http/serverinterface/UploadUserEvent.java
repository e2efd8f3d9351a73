/*
 * Reports one user action from an HTML page by posting versionId, opt and funid as JSON to
 * event/htmlEventUpload.do. ResultRequest reads the reply's code and message.
 */
package dlxx.mam_html_framework.suger.http.serverinterface;

import dlxx.mam_html_framework.suger.http.https.ResultRequest;
import dlxx.mam_html_framework.suger.util.FusionCode;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传用户操作事件(HTML页面通过 UserEventUploadCordovaPlugin 发起)
 */
public class UploadUserEvent extends ResultRequest {
    private final String url = "event/htmlEventUpload.do";

    private String versionId;
    private String opt;
    private String funid;

    public UploadUserEvent(String versionId, String opt, String funid) {
        this.versionId = versionId;
        this.opt = opt;
        this.funid = funid;
    }

    @Override
    protected String initUrl() {
        return FusionCode.Address.SG_HTTP_HOST_NAME + url;
    }

    @Override
    protected String initBody() throws JSONException {
        // All three values are strings, and one passed as null is left out, since JSONObject.put
        // removes a key whose value is null.
        JSONObject js = new JSONObject();
        js.put("versionId", versionId);
        js.put("opt", opt);
        js.put("funid", funid);
        return js.toString();
    }
}

package dlxx.mam_html_framework.suger.http.https;

import dlxx.mam_html_framework.suger.http.response.BaseResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request whose reply carries only the result code and message, read into a BaseResponse.
 */
public abstract class ResultRequest extends HttpDataBase {

    @Override
    protected Object transferDataStr(String dataStr) {
        BaseResponse resp = new BaseResponse();
        try {
            // Expects {"result":{"code":...,"msg":...}}. On any parse error the response is still
            // returned, never null, with the fields not read yet left at their defaults.
            JSONObject jo = new JSONObject(dataStr).getJSONObject("result");
            resp.resultCode = jo.getString("code");
            resp.resultDesc = jo.getString("msg");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resp;
    }
}

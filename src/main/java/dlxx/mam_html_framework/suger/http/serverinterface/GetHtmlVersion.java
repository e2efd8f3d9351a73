/*
 * Fetches the detail record for one fixed app id and app code and converts the reply into a
 * ProgrameDetailResponse whose AppModel can go to the database. The parser walks result.data,
 * derives a numeric type from typeId, defaults issg to "0", makes the download path absolute and
 * collects the introduce lines. A JSON error yields null rather than a partial response.
 */
package dlxx.mam_html_framework.suger.http.serverinterface;

import android.text.TextUtils;

import dlxx.mam_html_framework.suger.http.https.HttpDataBase;
import dlxx.mam_html_framework.suger.http.response.ProgrameDetailResponse;
import dlxx.mam_html_framework.suger.util.FusionCode;
import dlxx.mam_html_framework.suger.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetHtmlVersion extends HttpDataBase {

	private String id ="2716122";
	private String appCode = "null";
	

	@Override
	protected String initUrl() {
		return FusionCode.Address.SG_HTTP_HOST_NAME+"category/detailV2.do";
	}

	@Override
	protected String initBody() throws JSONException {
		JSONObject body = new JSONObject();
		body.put("appid", this.id);
		body.put("appcode", this.appCode);
		return body.toString();
	}

	@Override
	protected Object transferDataStr(String dataStr) {
		Logger.e("",dataStr);
		ProgrameDetailResponse response = new ProgrameDetailResponse();
		try {
			JSONObject jo = new JSONObject(dataStr);
			jo = jo.getJSONObject("result");
			response.resultCode = jo.getString("code");
			jo = jo.getJSONObject("data");
			response.model.app_id = jo.getString("appId");
			response.model.app_name = jo.getString("appName");
			// type takes at most the first four characters of typeId: "100203" gives 1002, "12"
			// gives 12 and an empty string gives 1000. A non-numeric prefix throws
			// NumberFormatException, which the JSONException handler below does not catch.
			if(TextUtils.isEmpty(jo.getString("typeId"))){
				response.model.type = 1000;
			}else if(jo.getString("typeId").length()<4){
				response.model.type = Integer.parseInt(jo.getString("typeId"));
			}else{
				response.model.type = Integer.parseInt(jo.getString("typeId").substring(0, 4));
			}
			
			response.model.category = jo.getString("typeId");
			response.model.descrip = jo.getString("summary");
			response.model.update_url = jo.getString("path");
			response.model.hash = jo.getString("hash_value");
			response.model.size = jo.getString("filesize");
			response.model.issg = jo.getString("issg");

			if (response.model.issg == null || response.model.issg.trim().equals("")) {
				response.model.issg = "0";
			}
			// Taken from FusionCode.roleCode, not from the reply.
			response.model.pro_code = FusionCode.roleCode;
			response.model.appCode = jo.getString("appCode");
			// Separate try so that a missing or non-integer starLevel leaves totalStars at 0
			// without discarding the rest of the record.
			try {
				response.model.totalStars = jo.getInt("starLevel");
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Relative paths get the download host prepended, so "/pkg.apk" becomes host +
			// "/pkg.apk". A path that already contains the host is kept as it is, so it is never
			// prefixed twice.
			if (!TextUtils.isEmpty(response.model.update_url) && !response.model.update_url.contains(FusionCode.Address.DOWNLOAD_SERVER_HOST)) {
				response.model.update_url = FusionCode.Address.DOWNLOAD_SERVER_HOST + response.model.update_url;
			}
			
			response.model.icon = jo.getString("iconurl");
			response.model.version = jo.getString("version");
			response.model.version_name = jo.getString("version_name");
			response.developer = jo.getString("company");
			response.isLogin = 0;

			/* 应用程序的大概信息 */
			JSONArray jsa = jo.getJSONArray("introduce");
			for (int i = 0; i < jsa.length(); i++) {
				response.contentList.add(jsa.getString(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// Callers must check for null: any missing required key discards the whole response.
			response = null;
		}
		return response;

	}

}

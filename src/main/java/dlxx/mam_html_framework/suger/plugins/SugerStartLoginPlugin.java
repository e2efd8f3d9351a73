/*
 * Opens the login screen when the web page calls this plugin and, once that screen closes, answers
 * the JavaScript caller with the account most recently stored in SQLite. execute keeps the
 * callback in mcallback and starts LoginActivity for a result under GET_LOGIN_DATA.
 * onActivityResult then reads the last login account and replies through that same callback. The
 * reply depends only on whether a stored account is found, since requestCode and resultCode are
 * not examined.
 */
package dlxx.mam_html_framework.suger.plugins;

import android.content.Intent;
import android.util.Log;

import dlxx.mam_html_framework.Acticity.LoginActivity;
import dlxx.mam_html_framework.suger.mode.AccountModel;
import dlxx.mam_html_framework.suger.util.SQLiteUtils;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 组件
 * @ClassName SugerStartLoginPlugin
 * @Description 跳转登录模块
 *
 */
 
public class SugerStartLoginPlugin extends CordovaPlugin {

	private static final int GET_LOGIN_DATA = 1000001;
	public static final int GET_LOGIN_DATA_SUCCESS = 1000002;//返回值登录成功
	public static final int GET_LOGIN_DATA_FAIL = 1000003;//返回值登录失败
	int i = 0;
	/**
	 * Set by execute and read in onActivityResult, so a second call made before the first returns
	 * replaces the callback that receives the answer.
	 */
	CallbackContext mcallback ;

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
			throws JSONException {
		
		mcallback = callbackContext;
		Intent in =new Intent();  //打开登录页面
		in.setClass(cordova.getActivity(), LoginActivity.class);
		cordova.startActivityForResult(this,in, GET_LOGIN_DATA);

	    return true;
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	        super.onActivityResult(requestCode, resultCode, intent);
	        AccountModel model = SQLiteUtils.getLastLoginAccounts();
	        Log.d("cooker","------"+model);
	        if(model != null){
	        	JSONObject json=new JSONObject();
	        	Log.d("cooker","------nameId = "+model.id+"-----nameCode = "+model.nameCode);
	        	
	        	try {
					json.put("nameId", model.id);
		        	json.put("nameCode", model.nameCode);
				} catch (JSONException e) {					
					mcallback.error("登录失败");
				}
		        	
		        	mcallback.success(json);
	        	
	        }else{
	        	mcallback.error("登录失败");
	        }	       
	       
	}
}

/*
 * Handles menu actions from JavaScript. exitApp starts StartActivity with FLAG_ACTIVITY_CLEAR_TOP,
 * which finishes any activities above an existing StartActivity in the task, and passes
 * isFinish=true. execute returns true for addMenu, addAppMenu, removeAppMenu and exitApp, and
 * false for any other action.
 */
package dlxx.mam_html_framework.suger.plugins;

import android.content.Intent;

import dlxx.mam_html_framework.Acticity.StartActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 
* @description hybrid框架中的菜单实现  功能还没写完
 *
 */
public class AppMenuCordovaPlugin extends CordovaPlugin {
	private static final String TAG = "AppMenuCordovaPlugin";
	
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		
			if (action.equals("addMenu") || action.equals("addAppMenu")) {
				
			}
			else if (action.equals("removeAppMenu")) {
			} else if (action.equals("exitApp")){
				Intent intent = new Intent(cordova.getActivity(), StartActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("isFinish", true);
				cordova.getActivity().startActivity(intent);
			} 
			else {
				return false;
			}
			
			return true;
	}
}

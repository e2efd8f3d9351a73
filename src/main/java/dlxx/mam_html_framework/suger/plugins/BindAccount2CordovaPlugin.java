/*
 * Accepts the bindAccount2 action by returning true and takes no other step. Any other action
 * returns false, which Cordova treats as an unknown action.
 */
package dlxx.mam_html_framework.suger.plugins;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;

public class BindAccount2CordovaPlugin extends CordovaPlugin{
	private static final String TAG = "BindAccount2CordovaPlugin";

	@Override
	public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
		if (action.equals("bindAccount2")) {
		} else {
			return false;
		}
		return true;
	}

}

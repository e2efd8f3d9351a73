/*
 * Answers JavaScript queries about the last account that logged in, read from SQLite on every call
 * before the action is checked, and opens the settings screen. loginsession and getAccountNumber
 * reply with account fields. getAccountNumber uses the device id when no account exists, and
 * launchSetting starts AboutActivity. execute returns true for every action, so Cordova never
 * reports an action here as unknown.
 */
package dlxx.mam_html_framework.suger.plugins;

import android.content.Intent;
import android.util.Log;

import dlxx.mam_html_framework.Acticity.AboutActivity;
import dlxx.mam_html_framework.suger.mode.AccountModel;
import dlxx.mam_html_framework.suger.util.DeviceUtil;
import dlxx.mam_html_framework.suger.util.FusionField;
import dlxx.mam_html_framework.suger.util.Logger;
import dlxx.mam_html_framework.suger.util.SQLiteUtils;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * cordova自定义插件
 * 取当前登录账户账户信息
 */
public class LoadConfig extends CordovaPlugin {

    private static final String TAG = "DLLoadConfig";

    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        Logger.d(TAG, "execute(): action=" + action + ", args=" + args + ", callbackContext=" + callbackContext);
        JSONObject response = new JSONObject();

        //得到最后一次登录的帐号
        AccountModel mAccountModel = SQLiteUtils.getLastLoginAccounts();

        if (action.equals("loginsession")) {
            Log.d("cooker", "---------------!--------------" + mAccountModel);
            // Without an account, the reply holds only a result message in place of id and name.
            if (mAccountModel != null) {
                response.put("id", mAccountModel.id);
                response.put("name", mAccountModel.nameCode);
            } else
                response.put("result", "无帐号绑定！");
            callbackContext.success(response);
            return true;
        } else if (action.equals("getUserInfo") || action.equals("messageInfo") || action.equals("getOtherInfo") || action.equals("getInnerUserInfo")) {

        } else if (action.equals("getAccountNumber")) {
            Log.d("cooker", "--------------!!!!-------------" + mAccountModel);
            if (mAccountModel != null) {
                response.put("login", true);
                response.put("accountID", mAccountModel.id);
            } else {
                // accountID then holds the device id, so callers must check login to tell the two
                // cases apart.
                response.put("login", false);
                String phoneId = DeviceUtil.getDeviceId();
                response.put("accountID", phoneId);
            }
            callbackContext.success(response);
        } else if (action.equals("launchSetting")) {//打开设置界面
            Log.e(TAG, "launchSetting +++");
            Intent i = new Intent();
            i.setClass(FusionField.mAppContext, AboutActivity.class);
            // NEW_TASK is required because the activity is started from the application context
            // rather than from an Activity.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            FusionField.mAppContext.startActivity(i);
            callbackContext.success();
        }
        return true;
    }

}

/*
 * Signs in through the QQ SDK as login type 2. startLogin marks the login as running, calls
 * loginStart and opens the SDK's login page. mListener then hands a completed reply's access_token
 * and openid to loginSuccess, and turns an error or a cancel into loginFailed.
 */
package dlxx.mam_html_framework.suger.mode;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

/**
 * QQ 登录（loginType 2），以 QQ 的 openid 作为 mUnionId。
 */
public class QQLogin extends BaseLogin {

    private static final String TAG = "QQLogin";

    private static final String APP_ID = "YOUR_QQ_APP_ID";

    private Tencent mTencent;

    public QQLogin(Activity activity, Handler handler) {
        super(activity, handler);
        mLoginType = 2;
        // The SDK instance is built from the application context, while the login call itself is
        // given mActivity.
        mTencent = Tencent.createInstance(APP_ID, activity.getApplicationContext());
    }

    @Override
    public void startLogin() {
        isLogining = true;
        loginStart();
        mTencent.login(mActivity, "all", mListener);
    }

    @Override
    public Object getLoginApi() {
        return mTencent;
    }

    private IUiListener mListener = new IUiListener() {

        @Override
        public void onComplete(Object response) {
            // The reply is taken to be a JSONObject; optString gives "" for a missing key, so
            // loginSuccess can receive empty strings but never null.
            JSONObject json = (JSONObject) response;
            loginSuccess(json.optString("access_token"), json.optString("openid"));
        }

        @Override
        public void onError(UiError e) {
            Log.e(TAG, "onError() errorCode=" + e.errorCode + " errorMessage=" + e.errorMessage);
            loginFailed();
        }

        @Override
        public void onCancel() {
            loginFailed();
        }
    };
}

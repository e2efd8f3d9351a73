/*
 * Signs in through the Weibo SDK's SsoHandler as login type 3. startLogin marks the login as
 * running and calls loginStart before authorize. The listener passes a completed authorization's
 * access_token and uid to loginSuccess, while an SDK exception or a cancel ends in loginFailed.
 */
package dlxx.mam_html_framework.suger.mode;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;

/**
 * 微博登录（loginType 3），以微博 uid 作为 mUnionId。
 */
public class WeiBoLogin extends BaseLogin {

    private static final String TAG = "WeiBoLogin";

    private SsoHandler mSsoHandler;

    public WeiBoLogin(Activity activity, Handler handler) {
        super(activity, handler);
        mLoginType = 3;
        mSsoHandler = new SsoHandler(activity);
    }

    @Override
    public void startLogin() {
        isLogining = true;
        loginStart();
        mSsoHandler.authorize(new WeiboAuthListener() {

            @Override
            public void onComplete(Bundle values) {
                // Bundle.getString returns null for a key the reply lacks, so either argument can
                // be null here.
                loginSuccess(values.getString("access_token"), values.getString("uid"));
            }

            @Override
            public void onWeiboException(WeiboException e) {
                Log.e(TAG, "onWeiboException() " + e.getMessage());
                loginFailed();
            }

            @Override
            public void onCancel() {
                loginFailed();
            }
        });
    }

    @Override
    public Object getLoginApi() {
        return mSsoHandler;
    }
}

/*
 * Base class for third-party login flows. A subclass runs its SDK in startLogin and reports back
 * through loginStart, loginSuccess or loginFailed. Each of those sends one empty message to the
 * Handler given at construction. onResume and onActivityResult are empty hooks for subclasses that
 * need those callbacks.
 */
package dlxx.mam_html_framework.suger.mode;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import dlxx.mam_html_framework.Acticity.LoginActivity;

/**
 * 第三方登录（微信、QQ、微博）的基类。结果以 LoginActivity 的 MSG_3PART_LOGIN_START、
 * MSG_3PART_LOGIN_SUCCESS（此时 mUnionId 已设置）和 MSG_3PART_LOGIN_FAILED 发给构造时传入的 Handler。
 */
public abstract class BaseLogin {

    /** 第三方授权进行中 */
    public boolean isLogining = false;

    /** 第三方返回的 access token */
    public String mTokenId;

    /** 第三方账号的唯一标识，随 mLoginType 发给服务器 */
    public String mUnionId;

    /** 1 微信，2 QQ，3 微博 */
    public int mLoginType;

    protected Activity mActivity;

    protected Handler mHandler;

    public BaseLogin(Activity activity, Handler handler) {
        mActivity = activity;
        mHandler = handler;
    }

    public abstract void startLogin();

    /** 第三方 SDK 的接口对象 */
    public abstract Object getLoginApi();

    public void onResume() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    protected void loginStart() {
        // Empty messages carry no data; the handler tells the outcomes apart only by what.
        mHandler.sendEmptyMessage(LoginActivity.MSG_3PART_LOGIN_START);
    }

    protected void loginSuccess(String tokenId, String unionId) {
        // The token and unionId are set before the message is sent, so when the handler receives
        // it the fields are already filled.
        mTokenId = tokenId;
        mUnionId = unionId;
        mHandler.sendEmptyMessage(LoginActivity.MSG_3PART_LOGIN_SUCCESS);
    }

    protected void loginFailed() {
        mHandler.sendEmptyMessage(LoginActivity.MSG_3PART_LOGIN_FAILED);
    }
}

/*
 * Sends captcha, login and logout requests and reports captcha and login outcomes to a
 * caller-supplied Handler as Message codes. Each login entry point stores its handler, password,
 * login type and union id in shared fields, then sends a Login request whose replies all go to one
 * shared listener. That listener reads those fields when a reply arrives, so a new login call made
 * before an earlier reply arrives sends the earlier reply to the newer handler with the newer
 * credentials. A reply with result code 000000 stores an AccountModel through SQLiteUtils before
 * the handler is told; other codes and errors send message 65538 with a text.
 */
package dlxx.mam_html_framework.suger.manager.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import dlxx.mam_html_framework.suger.http.https.IDataHttpListener;
import dlxx.mam_html_framework.suger.http.login.GetCaptcha2;
import dlxx.mam_html_framework.suger.http.login.Login;
import dlxx.mam_html_framework.suger.http.login.LoginResponse;
import dlxx.mam_html_framework.suger.http.login.Logout;
import dlxx.mam_html_framework.suger.mode.AccountModel;
import dlxx.mam_html_framework.suger.util.AES;
import dlxx.mam_html_framework.suger.util.SQLiteUtils;

import org.apache.http.Header;

public class AccountsManager {

    private final static int NOT_AUTO_LOGIN = 0;

    private final static int AUTO_LOGIN = 1;

    private final static int SMS_LOGIN = 2;

    private Context mContext;

    private static AccountsManager instance;

    public String TAG = AccountsManager.class.getSimpleName();

    private AccountsManager(Context context) {
        mContext = context;
    }


    /**
     * Lazily creates the single instance on the first call; the Context passed then is the one
     * kept, and later calls ignore their argument.
     */
    public static AccountsManager getInstance(Context context) {
        if (instance == null) {
            instance = new AccountsManager(context);
        }

        return instance;
    }


    /**
     * Asks for a captcha and forwards the outcome to handler: the response object as message
     * 65536, or the error text as message 65540 for both server errors and lost connectivity.
     * Headers are only logged. The handler is used without a null check, so it must be non-null.
     */
    public void sendCaptcha2Request(final Handler handler) {
        Log.e(TAG, "sendCaptcha2Request() +++");
        GetCaptcha2 dlGetCaptcha = new GetCaptcha2();
        dlGetCaptcha.sendJsonRequest(new IDataHttpListener() {
            @Override
            public void onReceiveError(int errorCode, String errorMsg) {
                Log.e(TAG, "onReceiveError() errorCode=" + errorCode);
                Log.e(TAG, "onReceiveError() errorMsg=" + errorMsg);
                handler.sendMessage(handler.obtainMessage(65540, errorMsg));
            }

            @Override
            public void onReceiveData(Object responseObj) {
                Log.e(TAG, "onReceiveData() responseObj=" + responseObj);
                handler.sendMessage(handler.obtainMessage(65536, responseObj));
            }

            @Override
            public void onNetNotConnected(int errorCode, String errorMsg) {
                Log.e(TAG, "onNetNotConnected() errorCode=" + errorCode);
                Log.e(TAG, "onNetNotConnected() errorMsg=" + errorMsg);
                handler.sendMessage(handler.obtainMessage(65540, errorMsg));
            }

            @Override
            public void onReceiveHeaders(Header[] httpHeaders) {
                Log.e(TAG, "onReceiveHeaders() +++");
            }
        });
    }

    private Handler mHandler;

    /** The request being answered, kept for the account saved on success; overwritten like mHandler. */
    private String mPwmm, mUnionId;
    private int mLoginType;

    /**
     * One listener shared by all three login calls; it reads mHandler, mPwmm, mLoginType and
     * mUnionId when the reply arrives, not when the request is made, so those fields must be set
     * before sendJsonRequest is called.
     */
    private IDataHttpListener mLoginResponseListener = new IDataHttpListener() {
        @Override
        public void onReceiveData(Object responseObj) {

            LoginResponse resp = (LoginResponse) responseObj;
            Log.e(TAG, "onReceiveData() responseObj=" + responseObj);

            // A reply arriving before any handler is set is dropped silently. One with an empty
            // resultCode gets the generic failure text.
            if (!TextUtils.isEmpty(resp.resultCode) && mHandler != null) {
                Log.e(TAG, "onReceiveData() resp.resultCode=" + resp.resultCode);
                switch (resp.resultCode) {
                    // Only this code builds and saves an account: id and nameCode come from the
                    // reply, the password is the one remembered from the request, stored
                    // AES-encrypted, and the login type is stored as its decimal string, e.g. type
                    // 2 becomes "2". The reply object itself then goes to the handler as message
                    // 65537.
                    case "000000":
                        AccountModel model = new AccountModel();
                        model.id = resp.id;
                        model.nameCode = resp.nameCode;
                        model.pwmm = AES.encrypt("AES_KEY_PLACEHOLDER", mPwmm);
                        model.loginType = String.valueOf(mLoginType);
                        model.unionId = mUnionId;
                        setAccount(model);
                        mHandler.sendMessage(mHandler.obtainMessage(
                                65537, resp));
                        break;

                    // These listed codes pass the server's resultDesc to the handler as message
                    // 65538; any other code gets the fixed fallback text instead, so a code not
                    // listed here never shows its own description.
                    case "000001":
                    case "000002":
                    case "1000037":
                    case "1000038":
                    case "1000000":
                    case "999999":
                    case "1000004":
                    case "1000007":
                        Message msg = new Message();
                        msg.what = 65538;
                        msg.obj = resp.resultDesc;
                        mHandler.sendMessage(msg);
                        break;

                    default:
                        mHandler.sendMessage(mHandler.obtainMessage(
                                65538, "未知错误!"));
                        break;
                }
            } else if (mHandler != null) {
                mHandler.sendMessage(mHandler.obtainMessage(65538, "未知错误!"));
            }

        }

        @Override
        public void onReceiveError(int errorCode, String errorMsg) {
            Log.e(TAG, "onReceiveError() errorCode=" + errorCode);
            Log.e(TAG, "onReceiveError() errorMsg=" + errorMsg);
            // Transport errors and lost connectivity both end as message 65538 with the error
            // text, the same what value as a refused login, so the handler cannot tell them apart
            // by code.
            if (mHandler != null) {
                mHandler.sendMessage(mHandler.obtainMessage(
                        65538, errorMsg));
            }
        }

        @Override
        public void onNetNotConnected(int errorCode, String errorMsg) {
            Log.e(TAG, "onReceiveError() errorCode=" + errorCode);
            Log.e(TAG, "onReceiveError() errorMsg=" + errorMsg);
            if (mHandler != null) {
                mHandler.sendMessage(mHandler.obtainMessage(
                        65538, errorMsg));
            }
        }

        @Override
        public void onReceiveHeaders(Header[] headers) {
            Log.e(TAG, "onReceiveHeaders() headers=" + headers);
        }
    };

    /**
     * 请求第三方登录
     *
     * @param loginType 第三方登录标识
     * @param unionId   第三方登录唯一标识
     * @param handler   回调消息
     */
    public void send3PartLoginRequest(int loginType, String unionId, Handler handler) {
        Log.e(TAG, "sendLoginRequest() loginType=" + loginType);
        Log.e(TAG, "sendLoginRequest() unionId=" + unionId);
        mHandler = handler;
        // A third-party login has no password, so an empty one is remembered and later encrypted
        // into the saved account; the union id is what the saved account carries instead.
        mPwmm = ""; mLoginType = loginType; mUnionId = unionId;


        Login login = new Login(loginType, unionId);
        login.sendJsonRequest(mLoginResponseListener);
    }

    /**
     * Sends a username/password login with the fixed LOGIN_TYPE_USR_PWD type and no captcha or
     * guid, unlike sendLoginRequest; the shared fields are set before sending, as for the other
     * login calls.
     */
    public void sendAutoLoginRequest(String username, String pwmm, Handler handler) {
        Login login = new Login(username,pwmm);
        mHandler = handler;
        mPwmm = pwmm; mLoginType = Login.LOGIN_TYPE_USR_PWD; mUnionId = "";
        login.sendJsonRequest(mLoginResponseListener);
    }

    /**
     * 请求正常登录
     *
     * @param username  用户名称
     * @param pwmm      登录密码
     * @param loginType 登录方式
     * @param checkCode 图形验证码验证码
     * @param guid      用户唯一标识符
     * @param handler   回调消息
     */
    public void sendLoginRequest(String username, String pwmm, int loginType, String checkCode, String guid, int autoLogin, Handler handler) {

        Log.e(TAG, "sendLoginRequest() username=" + username);
        Log.e(TAG, "sendLoginRequest() loginType=" + loginType);
        Log.e(TAG, "sendLoginRequest() checkCode=" + checkCode);
        Log.e(TAG, "sendLoginRequest() guid=" + guid);
        Log.e(TAG, "sendLoginRequest() autoLogin=" + autoLogin);


        // The fields are set before the request goes out so the shared listener sees them when the
        // reply arrives; autoLogin is only logged and does not change the request.
        mHandler = handler;
        mPwmm = pwmm; mLoginType = loginType; mUnionId = "";


        Login login = new Login(username, pwmm, loginType, checkCode, guid);
        login.sendJsonRequest(mLoginResponseListener);

    }

    /**
     * Sends the logout request without reporting its outcome: every callback of the listener does
     * nothing.
     */
    public void sendLogoutRequest(String username, int userType, Handler handler) {

        Logout logout = new Logout(username, userType);
        logout.sendJsonRequest(new IDataHttpListener() {
            @Override
            public void onReceiveData(Object responseObj) {

            }

            @Override
            public void onNetNotConnected(int errorCode, String errorMsg) {

            }

            @Override
            public void onReceiveError(int errorCode, String errorMsg) {

            }

            @Override
            public void onReceiveHeaders(Header[] headers) {

            }
        });
    }

    private void sendUIMessage(int what, Object obj) {
        if (mHandler != null) {
            mHandler.sendMessage(mHandler.obtainMessage(what, obj));
        }
    }

    /**
     * Persists the account through SQLiteUtils; within this class it is called only from the login
     * listener for result 000000.
     */
    public void setAccount(AccountModel model) {
        SQLiteUtils.saveAccount(model);
    }

    /**
     * Writes false under isNeedChageFormat in the private encrpformat preferences; commit writes
     * synchronously, and the context passed in is used rather than mContext.
     */
    public void setChangeStatus(Context context) {
        SharedPreferences preferences = null;
        SharedPreferences.Editor editor = null;
        preferences = context.getSharedPreferences("encrpformat", Context.MODE_PRIVATE);
        editor = preferences.edit();
        editor.putBoolean("isNeedChageFormat", false);
        editor.commit();
    }

    public boolean deleteAccount(String userId) {
        return false;
    }
}

/*
 * Signs in through WeChat as login type 1, in two stages. startLogin only sends an authorization
 * request; the code that comes back lands in the static APP_CODE. The next onResume takes that
 * code and exchanges it on an ob_pool thread for an access token and union id through WX_API_HOST.
 * Unlike the QQ and Weibo logins, loginStart is called only once a code has arrived, and
 * loginSuccess or loginFailed is called from the pool thread.
 */
package dlxx.mam_html_framework.suger.mode;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import dlxx.mam_html_framework.suger.util.FusionCode;
import dlxx.mam_html_framework.suger.util.FusionField;
import dlxx.mam_html_framework.suger.util.Util;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 微信登录（loginType 1）。授权结果由 WXEntryActivity 写入 APP_CODE，回到登录界面时（onResume）
 * 在后台线程用 code 换取 access_token 和 unionid。
 */
public class WeiXinLogin extends BaseLogin {

    private static final String TAG = "WeiXinLogin";

    private static final String APP_ID = "YOUR_WX_APP_ID";

    private static final String APP_SECRET = "YOUR_WX_APP_SECRET";

    /** 微信授权返回的 code，由 WXEntryActivity 设置 */
    public static String APP_CODE = null;

    private IWXAPI mApi;

    public WeiXinLogin(Activity activity, Handler handler) {
        super(activity, handler);
        mLoginType = 1;
        mApi = WXAPIFactory.createWXAPI(activity, APP_ID);
    }

    @Override
    public void startLogin() {
        // Clearing first keeps a code left over from an earlier attempt from being exchanged on
        // the next resume.
        APP_CODE = null;
        isLogining = true;
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "mam_html_framework";
        mApi.sendReq(req);
    }

    @Override
    public Object getLoginApi() {
        return mApi;
    }

    @Override
    public void onResume() {
        // Any resume without a fresh code, including resumes that have nothing to do with login,
        // returns here without doing anything.
        if (TextUtils.isEmpty(APP_CODE)) {
            return;
        }
        // 每个 code 只能换取一次
        final String code = APP_CODE;
        // The code is cleared before the background work starts, so a second onResume that arrives
        // while the request runs finds nothing to exchange.
        APP_CODE = null;
        loginStart();
        FusionField.ob_pool.execute(new Runnable() {
            @Override
            public void run() {
                getAccessToken(code);
            }
        });
    }

    private void getAccessToken(String code) {
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            // Only the code is URL-encoded; the app id and secret go into the query as they stand.
            String url = FusionCode.Address.WX_API_HOST + "oauth2/access_token?appid=" + APP_ID
                    + "&secret=" + APP_SECRET + "&code=" + URLEncoder.encode(code, "UTF-8")
                    + "&grant_type=authorization_code";
            // getInputStream throws for an HTTP error status, and the catch below turns that into
            // loginFailed, as it does for timeouts after 15 seconds.
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            JSONObject json = new JSONObject(out.toString("UTF-8"));
            String unionId = json.optString("unionid");
            // A reply without a unionid counts as a failure. optInt gives 0 when errcode is
            // absent, so errcode=0 in this log means the reply carried no error fields.
            if (TextUtils.isEmpty(unionId)) {
                Log.e(TAG, "getAccessToken() errcode=" + json.optInt("errcode")
                        + " errmsg=" + json.optString("errmsg"));
                loginFailed();
                return;
            }
            loginSuccess(json.optString("access_token"), unionId);
        } catch (Exception e) {
            Log.e(TAG, "getAccessToken() Exception=" + e.toString());
            loginFailed();
        } finally {
            // This runs on every path, including the early return after a missing unionid.
            Util.safeClose(in);
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}

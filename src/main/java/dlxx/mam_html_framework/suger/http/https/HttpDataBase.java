/*
 * A base for requests whose subclasses supply the URL, body and response parsing. sendJsonRequest
 * builds an HttpConnectionTask with signed headers and hands it to HttpConnectionManager. The
 * IHttpListener callbacks then decode the result and forward it to an IDataHttpListener.
 * initHttpHead fills the header map and also calls initBody, returning the body, so headers and
 * body come from one call. Each send replaces task and mJsonHttpListener, so an instance tracks
 * only its latest request.
 */
package dlxx.mam_html_framework.suger.http.https;

import android.os.Handler;
import android.text.TextUtils;

import dlxx.mam_html_framework.suger.util.DeviceUtil;
import dlxx.mam_html_framework.suger.util.FusionCode;
import dlxx.mam_html_framework.suger.util.FusionField;
import dlxx.mam_html_framework.suger.util.Logger;
import dlxx.mam_html_framework.suger.util.MD5Util;
import dlxx.mam_html_framework.suger.util.Util;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class HttpDataBase implements IHttpListener {
    protected IDataHttpListener mJsonHttpListener;

    private final String LOG_TAG = "HttpJsonBase";

    HttpConnectionTask task = null;

    // 是否去IM平台的appcode
    private boolean isIM = false;

    public HttpConnectionTask getTask() {
        return task;
    }

    /**
     * Called several times per request, by the task constructor, logging, initHttpHead and the
     * callbacks, so it should return the same URL each time.
     */
    protected abstract String initUrl();

    protected abstract String initBody() throws JSONException;

    /**
     * Receives the body decoded in the response charset; the value returned goes to onReceiveData.
     */
    protected abstract Object transferDataStr(String response);

    /**
     * When the network check fails and a listener is given, it reports onNetNotConnected and sends
     * nothing; with a null listener the request is sent anyway. A null body, including after a
     * JSONException in initBody, makes the task a GET.
     */
    public void sendJsonRequest(final IDataHttpListener jsonHttpListener) {
        mJsonHttpListener = jsonHttpListener;
        if (!Util.isNetWorkOK(FusionField.mAppContext) && null != jsonHttpListener) {
            mJsonHttpListener.onNetNotConnected(268435472,
                    "网络连接异常，请检查网络并稍后重试。");
        } else {
            final HashMap<String, String> dlHttpHead = new HashMap<String, String>();
            task = new HttpConnectionTask(initUrl(), this);

            String body = initHttpHead(dlHttpHead);

            // Because Accept-Charset is now stored, initHttpHeader does not add its UTF-8 default.
            task.setAcceptCharset("utf-8");

            task.addDLHttpHead(dlHttpHead);

            try {

                Logger.d(LOG_TAG, initUrl() + ": request body = " + body);
                if (body != null) {
                    // getBytes without arguments uses the platform default charset.
                    task.setRequestEntity(body.getBytes());
                }

                HttpConnectionManager.getInstance().addRequestTask(task);

            } catch (Exception e) {
                Logger.e(LOG_TAG, "send JsonRequest error");
            }
        }
    }

    /**
     * Same as the one-argument form, but sets the task timeout in milliseconds; 0 keeps the 15000
     * ms default.
     */
    public void sendJsonRequest(final IDataHttpListener jsonHttpListener, int time) {
        mJsonHttpListener = jsonHttpListener;
        if (!Util.isNetWorkOK(FusionField.mAppContext) && null != jsonHttpListener) {
            mJsonHttpListener.onNetNotConnected(268435472,
                    "网络连接异常，请检查网络并稍后重试。");
        } else {
            final HashMap<String, String> dlHttpHead = new HashMap<String, String>();
            task = new HttpConnectionTask(initUrl(), this);
            task.setTimeout(time);
            String body = initHttpHead(dlHttpHead);

            task.setAcceptCharset("utf-8");

            task.addDLHttpHead(dlHttpHead);

            try {

                Logger.d(LOG_TAG, initUrl() + ": request body = " + body);
                if (body != null) {
                    task.setRequestEntity(body.getBytes());
                }

                HttpConnectionManager.getInstance().addRequestTask(task);

            } catch (Exception e) {
                Logger.e(LOG_TAG, "send JsonRequest error");
            }
        }
    }

    /**
     * Returns the body from initBody, or null when dlHttpHead is null or initBody throws
     * JSONException. In that second case, the headers added before the exception stay in the map.
     */
    public String initHttpHead(final HashMap<String, String> dlHttpHead) {
        String bodystr = null;
        if (null == dlHttpHead) {
        } else {

            final String DEVICEID = DeviceUtil.getDeviceId();

            final String APPCLIENTCODE = FusionField.appcode;

            String APPCODE = FusionField.appcode;
            
            // APPCLIENTCODE keeps FusionField.appcode even when isIM switches APPCODE.
            if (isIM) {
                APPCODE = FusionCode.Address.appcodeIM;
            }

            final String url = initUrl();
            Logger.d(LOG_TAG, "request url = " + url);
            String code = "";
            try {
                // The last path segment is the key into netPlatForm; for example, .../api/login
                // gives login. A null url is caught and leaves code as "". A key that is not found
                // makes APPSERVERCODE null.
                code = url.substring(url.lastIndexOf("/") + 1);
            } catch (Exception e) {
                Logger.w(LOG_TAG, "get code url exception： " + url);
            }
            final String APPSERVERCODE = FusionField.netPlatForm.get(code);
            Logger.d(LOG_TAG, "request appservercode = " + APPSERVERCODE);
            final String TIMESTAMP = String.valueOf(System.currentTimeMillis());
            final String PREHASH = "PREHASH_PLACEHOLDER";
            // The six values are sorted before they are joined, so the hash does not depend on
            // their order. The same TIMESTAMP value is also sent as a header.
            final String requestHash = sortAndCalHash(new String[]
                    {
                            DEVICEID, APPCLIENTCODE, APPCODE, APPSERVERCODE, TIMESTAMP, PREHASH
                    });

            dlHttpHead.put("imei", FusionField.IMEI);
            dlHttpHead.put("macAddr", FusionField.MAC_ADDRESS);
            dlHttpHead.put("deviceId", FusionField.DEVICE_ID);
            dlHttpHead.put("osVersion", FusionField.OS_VERSION);
            dlHttpHead.put("osType", FusionField.OS_TYPE);
            dlHttpHead.put("brand", FusionField.BRAND);
            dlHttpHead.put("versionName", FusionField.APK_VERSION_NAME);
            dlHttpHead.put("versionCode", FusionField.APK_VERSION_CODE);
            dlHttpHead.put("usertype", FusionCode.VERSION_TYPE + "");
            dlHttpHead.put("scrSize", FusionField.screenWidth + "*" + FusionField.screenHeight);
            dlHttpHead.put("lockStatus", String.valueOf(FusionField.lockStatus));
            dlHttpHead.put("APPCLIENTCODE", APPCLIENTCODE);
            dlHttpHead.put("APPCODE", APPCODE);
            dlHttpHead.put("APPSERVERCODE", APPSERVERCODE);
            dlHttpHead.put("TIMESTAMP", TIMESTAMP);
            dlHttpHead.put("HASH", requestHash);
            dlHttpHead.put("proCode", FusionCode.roleCode);
            //			添加body和hashData的处理
            try {
                bodystr = initBody();
            } catch (JSONException e1) {
                e1.printStackTrace();
                return null;
            }
            Logger.d(LOG_TAG, "bodystr = " + bodystr);
            // HASHDATA is the MD5 of body, then timestamp, then FusionField.DEVICE_ID. A null body
            // is joined as the text null.
            String hashdata = bodystr + TIMESTAMP + FusionField.DEVICE_ID;
            hashdata = MD5Util.calMd5(hashdata);
            dlHttpHead.put("HASHDATA", hashdata);

            dlHttpHead.put("User-Agent", FusionField.userAgent);
            
            // The token header is sent only when a non-empty token was set before sending.
            if (!TextUtils.isEmpty(getToken())) {
                dlHttpHead.put("token", getToken());
            }

        }
        return bodystr;
    }

    /**
     * Sorts the caller's array in place. A null element makes the sort throw; this is logged, and
     * the unsorted values are hashed, with null appended as text. A null or empty array returns
     * null.
     */
    private String sortAndCalHash(final String[] strings) {
        String res = null;
        StringBuilder hashSrc = null;

        if (null == strings || strings.length == 0) {
            Logger.w(LOG_TAG, "strings is null");
        } else {

            try {
                Arrays.sort(strings);

            } catch (Exception e) {
                Logger.w(LOG_TAG, "sort failed");

            }
            hashSrc = new StringBuilder();
            for (String string : strings) {
                hashSrc.append(string);
            }

            res = MD5Util.calMd5(hashSrc.toString());

        }
        return res;
    }

    /**
     * Decodes using the charset from the response header; an unknown charset name is reported as
     * ERROR_BAD_RESPONSE. mJsonHttpListener must be non-null here.
     */
    @Override
    public void onConnSuccess(Handler handler, byte[] responseData, String charset) {
        try {
            Logger.d("TestTime", "onConnSuccess url: "+ initUrl()+ ", time : " + System.currentTimeMillis());
            Object responseObj = transferDataStr(new String(responseData, charset));
            mJsonHttpListener.onReceiveData(responseObj);
        } catch (UnsupportedEncodingException e) {
            Logger.e(LOG_TAG, "receive error while handling response data ");
            mJsonHttpListener.onReceiveError(HttpMsg.ERROR_BAD_RESPONSE, e.getMessage());
        }
    }

    @Override
    public void onConnError(Handler handler, int errorType, String errorMsg) {
        Logger.d("TestTime", "onConnError url: "+ initUrl()+ ", time : " + System.currentTimeMillis());
        mJsonHttpListener.onReceiveError(errorType, errorMsg);
    }

    /**
     * Only logs; since HttpConnectionTask ends a redirect without onConnError, mJsonHttpListener
     * receives no callback for it.
     */
    @Override
    public void onRedirect(Handler handler, String redirectUrl) {
        Logger.e(LOG_TAG, "json request is redirect");
    }

    @Override
    public void onReceiveHeaders(Handler handler, Header[] headers) {
        mJsonHttpListener.onReceiveHeaders(headers);
    }

    private String token;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Returns "" when the key is missing or not convertible; getJsonIntValue returns -1 in the
     * same case.
     */
    public String getJsonStrValue(final JSONObject jsObject, String key) {
        String res = "";
        try {
            res = jsObject.getString(key);
        } catch (JSONException e) {
            Logger.w("getJsonKey get key failed :" + key);
        }
        return res;
    }

    public int getJsonIntValue(final JSONObject jsObject, String key) {
        int res = -1;
        try {
            res = jsObject.getInt(key);
        } catch (JSONException e) {
            Logger.w("getJsonKey get key failed :" + key);
        }
        return res;
    }

    public boolean isIM() {
        return isIM;
    }

    public void setIM(boolean isIM) {
        this.isIM = isIM;
    }

}

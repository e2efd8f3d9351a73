/*
 * Performs HTTP requests for JavaScript so that they go out from native code to one fixed
 * application server. execute copies the action and callback into a new RequestContext and runs
 * the rest on Cordova's thread pool. On that thread, GET actions add the JSON parameters to the
 * server address as a query string, and POST actions send them as a form body. httpProxy builds
 * the request and client, initHttpHeader adds signed identification headers, and executeHttpConn
 * sends the request and answers the callback. Each call has its own RequestContext, so concurrent
 * requests share only the fixed address and timeout.
 */
package dlxx.mam_html_framework.suger.plugins;

import android.util.Log;

import dlxx.mam_html_framework.suger.http.https.HttpConnectionManager;
import dlxx.mam_html_framework.suger.util.DeviceUtil;
import dlxx.mam_html_framework.suger.util.FusionCode;
import dlxx.mam_html_framework.suger.util.FusionField;
import dlxx.mam_html_framework.suger.util.Logger;
import dlxx.mam_html_framework.suger.util.MD5Util;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * cordova自定义插件 该功能是 通过js产生的ajax请求  通过该插件代为请求
 *
 */
public class GetRequestHeaderCordovaPlugin extends CordovaPlugin {
    private static final String TAG = GetRequestHeaderCordovaPlugin.class.getSimpleName();
    private static final String ACTION_GET = "get";
    private static final String ACTION_POST = "post";
    private static final String ACTION_GET_JSON = "getJSON";
    private static final String ACTION_POST_JSON = "postJSON";
    /**
     * Used as both the connect and the socket timeout, in milliseconds (45 s).
     */
    private final int TIME_OUT = 45000;
    /**
     * Every request goes to this one address; JavaScript supplies only the parameters and the
     * codes, never the URL.
     */
    private String appserver = FusionCode.Address.HTML_APPSERVER;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        Logger.d(TAG, "execute() action:" + action);
        // A new context per call keeps parallel requests from overwriting each other's state.
        final RequestContext ctxRequest = new RequestContext();
        ctxRequest.mAction = action;
        ctxRequest.callbackContext = callbackContext;
        // The request runs off the WebView thread. execute returns at once, false for an unknown
        // action, and the reply arrives later through the callback.
        this.cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                if (ACTION_GET_JSON.equals(ctxRequest.mAction) || ACTION_GET.equals(ctxRequest.mAction)) {//get
                    Log.d("cooker", "--------get_json");
                    try {
                        // The arguments are appcode, a JSON object string of parameters, and
                        // appservercode. If reading one fails, it and any later ones keep their
                        // empty defaults and the request is still sent.
                        ctxRequest.appcode = args.getString(0);
                        ctxRequest.params = args.getString(1);
                        ctxRequest.appservercode = args.getString(2);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Empty params send the bare server address with no query string.
                    if ("".equals(ctxRequest.params)) {
                        ctxRequest.sendGUrl = appserver;
                    } else {
                        ctxRequest.sendGUrl = urlConnect(appserver, ctxRequest.params);
                    }
                    // Keys and values are already URL-encoded by urlConnect; this escapes spaces in the
                    // server address.
                    ctxRequest.sendGUrl = ctxRequest.sendGUrl.replaceAll(" ", "%20");
                    // httpProxy must run first, because it creates the request and client that
                    // executeHttpConn uses.
                    httpProxy(ctxRequest);
                    executeHttpConn(ctxRequest);
                } else if (ACTION_POST.equals(ctxRequest.mAction) || ACTION_POST_JSON.equals(ctxRequest.mAction)) {
                    Log.d("cooker", "--------post");
                    try {
                        ctxRequest.appcode = args.getString(0);
                        ctxRequest.params = args.getString(1);
                        ctxRequest.appservercode = args.getString(2);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // POST parameters go in the body (see initHttpHeader), so the address is used
                    // without a query.
                    ctxRequest.sendPUrl = appserver;
                    ctxRequest.sendPUrl = ctxRequest.sendPUrl.replaceAll(" ", "%20");
                    httpProxy(ctxRequest);
                    executeHttpConn(ctxRequest);

                }
            }
        });
        return ACTION_GET.equals(action) || ACTION_POST.equals(action) || ACTION_GET_JSON.equals(action) || ACTION_POST_JSON.equals(action);
    }

    /**
     * Sorts the array in place in natural string order, joins the elements with no separator and
     * returns their MD5 from MD5Util: {"b","c","a"} becomes "abc" before hashing. Every element
     * must be non-null, because the sort compares them.
     */
    public String sortAndCalHash(String str[]) {
        Arrays.sort(str);
        StringBuilder sb = new StringBuilder();
        for (String string : str) {
            sb.append(string);
        }
        return MD5Util.calMd5(sb.toString());
    }

    /**
     * Builds an HttpGet or HttpPost from the URL already prepared for the action, then takes the
     * client from HttpConnectionManager for that URL, with the 45 s timeouts and
     * FusionField.userAgent.
     */
    public void httpProxy(RequestContext ctxRequest) {

        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setSoTimeout(httpParameters, TIME_OUT);
        HttpConnectionParams.setConnectionTimeout(httpParameters, TIME_OUT);
        HttpProtocolParams.setUserAgent(httpParameters, FusionField.userAgent);

        if (ACTION_GET_JSON.equals(ctxRequest.mAction) || ACTION_GET.equals(ctxRequest.mAction)) {//此处不需要手动加入参数 因为参数已经通过传入的url参数自动拼接好了
            ctxRequest.mHttpRequest = new HttpGet(ctxRequest.sendGUrl);
        } else if (ACTION_POST.equals(ctxRequest.mAction) || ACTION_POST_JSON.equals(ctxRequest.mAction)) {

            ctxRequest.mHttpRequest = new HttpPost(ctxRequest.sendPUrl);
        }
        // Headers and the POST body are set on the request object, so it must already exist here.
        initHttpHeader(ctxRequest);

        ctxRequest.mClient = new DefaultHttpClient(httpParameters);
        if (ACTION_GET_JSON.equals(ctxRequest.mAction) || ACTION_GET.equals(ctxRequest.mAction)) {
            ctxRequest.mClient = HttpConnectionManager.getInstance().getClientFromUrl(ctxRequest.sendGUrl, httpParameters);
        } else if (ACTION_POST.equals(ctxRequest.mAction) || ACTION_POST_JSON.equals(ctxRequest.mAction)) {
            ctxRequest.mClient = HttpConnectionManager.getInstance().getClientFromUrl(ctxRequest.sendPUrl, httpParameters);
        }

        Log.d("cooker", "-----------------------gurl = " + ctxRequest.sendGUrl + "-----purl = " + ctxRequest.sendPUrl);
    }

    /**
     * 拼接普通网址
     *
     * @param url    初始网址的
     * @param params 包含所有需要增加的参数的json字符串
     */
    private String urlConnect(String url, String params) {
        StringBuilder sendUrl = new StringBuilder();
        try {
            JSONObject param = new JSONObject(params);
            sendUrl = sendUrl.append(url).append("?");
            Iterator<?> keys = param.keys();
            while (keys.hasNext()) {
                String key = keys.next().toString();
                String value = param.getString(key);
                sendUrl = sendUrl.append(URLEncoder.encode(key, "UTF-8")).append("=").append(URLEncoder.encode(value, "UTF-8")).append("&");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String ajaxurl = sendUrl.toString();
        // 去掉末尾多余的"&"，没有参数时原样返回
        int end = sendUrl.lastIndexOf("&");
        if (end >= 0) {
            ajaxurl = ajaxurl.substring(0, end);
        }
        return ajaxurl;
    }

    /**
     * @param ctxRequest 请求上下文
     */
    private void initHttpHeader(RequestContext ctxRequest) {
        // post and postJSON send the JSON entries as a UTF-8 application/x-www-form-urlencoded
        // body. The cast below holds because httpProxy created an HttpPost for these actions. If
        // params is not a JSON object, no body is set but the headers are still added.
        if (ACTION_POST.equals(ctxRequest.mAction) || ACTION_POST_JSON.equals(ctxRequest.mAction)) {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            try {
                JSONObject param = new JSONObject(ctxRequest.params);
                Iterator<?> keys = param.keys();
                while (keys.hasNext()) {
                    String key = keys.next().toString();
                    String value = param.getString(key);
                    nameValuePairs.add(new BasicNameValuePair(key, value));
                }
                HttpEntity requestHttpEntity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
                ((HttpPost) ctxRequest.mHttpRequest).setEntity(requestHttpEntity);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Six values feed the HASH header: the device id, a fixed client code, the two codes from
        // JavaScript, the millisecond timestamp, and a constant that is hashed but never sent as a
        // header. Changing any of these values, or how sortAndCalHash orders them, changes the
        // HASH sent.
        String DEVICEID = DeviceUtil.getDeviceId();
        String APPCLIENTCODE = "NETPLAT";
        String APPCODE = ctxRequest.appcode;
        String APPSERVERCODE = ctxRequest.appservercode;
        String TIMESTAMP = String.valueOf(System.currentTimeMillis());
        String PREHASH = "PREHASH_PLACEHOLDER";
        String hash = sortAndCalHash(new String[]{DEVICEID, APPCLIENTCODE, APPCODE, APPSERVERCODE, TIMESTAMP, PREHASH});

        ctxRequest.mHttpRequest.setHeader("deviceId", DEVICEID);
        ctxRequest.mHttpRequest.setHeader("APPCLIENTCODE", APPCLIENTCODE);
        ctxRequest.mHttpRequest.setHeader("APPCODE", APPCODE);
        ctxRequest.mHttpRequest.setHeader("APPSERVERCODE", APPSERVERCODE);
        ctxRequest.mHttpRequest.setHeader("TIMESTAMP", TIMESTAMP);
        ctxRequest.mHttpRequest.setHeader("HASH", hash);
    }

    /**
     * Runs on the pool thread and finishes the request with one callback. getJSON and postJSON get
     * a JSONObject on success, get and post get the raw body string, and failures get an error
     * with either the status code or the exception text.
     */
    private void executeHttpConn(RequestContext ctxRequest) {
        try {
            Log.e("cooker", "-------ctxRequest.mClient = " + ctxRequest.mClient + "------ctxRequest = " + ctxRequest);
            ctxRequest.mResponse = ctxRequest.mClient.execute(ctxRequest.mHttpRequest);
            int responseCode = ctxRequest.mResponse.getStatusLine().getStatusCode();
            if (responseCode == 200) {// 后台返回码为200表示请求正常
                if (ACTION_GET_JSON.equals(ctxRequest.mAction) || ACTION_POST_JSON.equals(ctxRequest.mAction)) {//这里若有需求在返回前拦截并修改返回值  则不使用json方式返回
                    // EntityUtils.toString decodes with the charset named in the response's
                    // Content-Type and falls back to ISO-8859-1 when none is given.
                    ctxRequest.result = EntityUtils.toString(ctxRequest.mResponse.getEntity());
                    // Non-JSON bodies throw here and are reported below as an error.
                    JSONObject json = new JSONObject(ctxRequest.result);
                    ctxRequest.callbackContext.success(json);
                } else if (ACTION_GET.equals(ctxRequest.mAction) || ACTION_POST.equals(ctxRequest.mAction)) {
                    ctxRequest.result = EntityUtils.toString(ctxRequest.mResponse.getEntity());
                    ctxRequest.callbackContext.success(ctxRequest.result);
                }
            } else {
                // A non-200 status is reported as an error with the status code; the body is not read.
                ctxRequest.callbackContext.error(responseCode);
            }
            // Logged after the callback has been sent; result stays empty for non-200 responses.
            Logger.d("requestHeader", "responseCode:" + responseCode);
            Logger.d("result", "result:" + ctxRequest.result);
        } catch (Exception e) {
            // Network or parse failures are reported to the callback as an error.
            e.printStackTrace();
            ctxRequest.callbackContext.error(e.toString());
        }
    }

    /**
     * Holds one request's state, filled in stages. execute sets mAction and callbackContext, the
     * pool thread sets the codes, params and URL, httpProxy sets mHttpRequest and mClient, and
     * executeHttpConn sets mResponse and result. sendGUrl is used only by GET actions and sendPUrl
     * only by POST actions.
     */
    private class RequestContext {
        public HttpUriRequest mHttpRequest;
        public HttpClient mClient = null;
        public HttpResponse mResponse = null;
        public String mAction; // "get"/"post"/"getJSON"/"postJSON"
        public String appcode = "";
        /**
         * JSON object text from JavaScript, which becomes the query string for GET or the form
         * body for POST.
         */
        public String params = "";
        public String sendGUrl = "";
        public String sendPUrl = "";
        public String appservercode = "";
        public String result = "";
        public CallbackContext callbackContext = null;
    }
}

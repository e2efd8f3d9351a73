/*
 * Runs one HTTP GET or POST as a pool task and reports the outcome through an IHttpListener.
 * runTask first calls initHttpPara to build the parameters, request, headers, body and client. It
 * then calls executeHttpConn, which sends the request, passes the headers to the listener, and
 * either reads a 200 body fully into memory or turns redirects and other status codes into
 * exceptions. The request is a POST exactly when a body was set, so every setter must be called
 * before runTask. The stream, buffer and client are fields shared across these steps, and
 * closeLinks releases them in a finally block.
 */
package dlxx.mam_html_framework.suger.http.https;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import dlxx.mam_html_framework.suger.util.Logger;
import dlxx.mam_html_framework.suger.util.threadpool.TaskObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * One instance carries one request. Listener callbacks are made on the thread that calls runTask,
 * with mHandler passed through unchanged, or null when no handler was given.
 */
public class HttpConnectionTask implements TaskObject{
	
	private final String LOG_TAG = "HTTP_COMPONENT";
	
	/**
	 * Default in milliseconds for both the socket and connect timeouts, used whenever mTimeout is
	 * 0.
	 */
	private final int TIME_OUT = 15000;
	
	/**
	 * Chunk size for readDataByte; it only affects how many reads are made, since the whole body
	 * is collected anyway.
	 */
	private final int DATA_BUFFER_LEN = 1024;
	
	/**
	 * Created on the first header call; a repeated key replaces the earlier value.
	 */
	private HashMap<String,String> mHeaderMaps = null;
	
	private String mUrl = null;
	
	private Handler mHandler = null;
	private IHttpListener mHttpListener = null;
	
	private HttpUriRequest mHttpRequest;
	
	/**
	 * A non-null body, even an empty array, makes initHttpPara build a POST.
	 */
	private byte[] mHttpEntity = null;
	
	/**
	 * 0 means use TIME_OUT; any other value replaces it for both timeouts.
	 */
	private int mTimeout = 0;
	private HttpHost mProxy;
	
	private HttpClient mClient = null;
	private HttpResponse mResponse = null;
	
	private InputStream mResIs = null;
	private ByteArrayOutputStream mResBos = null;
	
	private Context mContext;
	
	public HttpConnectionTask(Context context, String url, Handler handler, IHttpListener httpListener){
		this.mContext = context;
		this.mUrl = formatUrl(url);
		this.mHandler = handler;
		this.mHttpListener = httpListener;
	}
	
	
	public HttpConnectionTask(String url, Handler handler, IHttpListener httpListener) {
		this.mUrl = formatUrl(url);
		this.mHandler = handler;
		this.mHttpListener = httpListener;
	}
	
	
	public HttpConnectionTask(String url, IHttpListener httpListener) {
		this.mUrl = formatUrl(url);
		this.mHttpListener = httpListener;
	}
	
	/**
	 * Builds a client with HTTP/1.1, a UTF-8 content charset, port 80 for http and 443 for https,
	 * over a thread-safe connection manager. If any of these steps throws, it falls back to a
	 * default client built from the same params.
	 */
	public static HttpClient getNewHttpClient(HttpParams params) {
       try {
           SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
           HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
           HttpProtocolParams.setContentCharset(params, "UTF-8");
           SchemeRegistry registry = new SchemeRegistry();
           registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
           registry.register(new Scheme("https", sf, 443));
           ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
           return new DefaultHttpClient(ccm, params);
       } catch (Exception e) {
           return new DefaultHttpClient(params);
       }
	}
	
	/**
	 * addDLHttpHead merges into the same map, so whichever call comes later wins for a shared key.
	 */
	public void setRequestHeader(String headerKey, String headerValue){
		if(mHeaderMaps == null){
			mHeaderMaps = new HashMap<String,String>();
		}
		mHeaderMaps.put(headerKey, headerValue);
	}
	
	public void addDLHttpHead(HashMap<String,String> dlHttpHead){
		if(mHeaderMaps == null){
			mHeaderMaps = new HashMap<String,String>();
		}
		mHeaderMaps.putAll(dlHttpHead);
	}
	
	public void setAcceptEncoding(String acceptEncoding){
		setRequestHeader("Accept-Encoding", acceptEncoding);
		return;
	}
	
	public void setAcceptCharset(String acceptCharset){
		setRequestHeader("Accept-Charset", acceptCharset);
	}
	
	public void setTimeout(int timeout){
		this.mTimeout = timeout;
	}
	
	/**
	 * A null host leaves any earlier proxy in place.
	 */
	public void setProxy(String proxyHost, int proxyPort){
		if(proxyHost != null){
			mProxy = new HttpHost(proxyHost, proxyPort);
		}

	}
	
	public void setRequestEntity(byte[] body){
		mHttpEntity = body;
	}
	
	/**
	 * Must run before executeHttpConn, which uses the mHttpRequest and mClient built here. The
	 * client is first looked up in HttpConnectionManager by URL, and a new one is built only when
	 * that lookup returns null.
	 */
	private void initHttpPara() throws HttpException{
		if(mUrl == null){
			throw new HttpException(HttpMsg.ERROR_BAD_PARA, "para 'url' is not correct");
		}
		
		final HttpParams basicParams = new BasicHttpParams();
		// For example, setTimeout(5000) gives 5000 ms here and on the next line, while the default
		// 0 gives 15000.
		HttpConnectionParams.setSoTimeout(basicParams, mTimeout == 0 ? TIME_OUT : mTimeout);
		HttpConnectionParams.setConnectionTimeout(basicParams, mTimeout == 0 ? TIME_OUT : mTimeout);

		// 设置连接工作的参数
		if (mProxy != null) {
			basicParams.setParameter("http.route.default-proxy", mProxy);
		}

		if(mHttpEntity != null) {
			mHttpRequest = new HttpPost(mUrl);
		}else {
			mHttpRequest = new HttpGet(mUrl);
		}

		// Headers and body are applied after mHttpRequest exists, because both methods act on that
		// object.
		initHttpHeader();
		initHttpBody();

		//从http通道池中获得链
		mClient = HttpConnectionManager.getInstance().getClientFromUrl(mUrl, basicParams);

		if(mClient == null) {
			mClient = getNewHttpClient(basicParams);
		}
	}
	
	/**
	 * Maps transport failures to codes: protocol errors become ERROR_BAD_PROTOCOL, and unknown
	 * host, timeout and any other IOException become ERROR_NETWORK. The catch order matters,
	 * because UnknownHostException and SocketTimeoutException are subclasses of IOException.
	 */
	private void executeHttpConn() throws  HttpException, InterruptedException{
		try {
			Log.e("cooker", "--------url = "+mUrl);
			mResponse = mClient.execute(mHttpRequest);
			Logger.d("TestTime", "execute(mHttpRequest): mUrl" + mUrl + ", time : " + System.currentTimeMillis());

		} catch (ClientProtocolException e) {
			Logger.w(LOG_TAG, "ClientProtocolException " + "ERROR_BAD_PROTOCOL" + " : " + e.getMessage());
			throw new HttpException(HttpMsg.ERROR_BAD_PROTOCOL);
		} catch (UnknownHostException e) {
			Logger.w(LOG_TAG, "UnknownHostException" + " : " + mUrl + " is unknown host");
			throw new HttpException(HttpMsg.ERROR_NETWORK);
		} catch (SocketTimeoutException e) {
			Logger.w(LOG_TAG, mUrl + " -- " + "ERROR_NETWORK" + " : server response timed out");
			throw new HttpException(HttpMsg.ERROR_NETWORK);
		} 
		catch (IOException e) {
			Logger.w(LOG_TAG, mUrl + " -- " + "IOException" + " : " + e.getMessage());
			throw new HttpException(HttpMsg.ERROR_NETWORK);
		}
		
		int responseCode = mResponse.getStatusLine().getStatusCode();
		if(mHttpListener != null){
			// Headers are reported before the status is checked, so the listener receives them for
			// errors and redirects too.
			mHttpListener.onReceiveHeaders(mHandler, mResponse.getAllHeaders());
		}
		Logger.d(LOG_TAG, "[HttpConnectionTask] Response code is : " + responseCode);
		
		boolean isRedirect = false;
		// Codes 307, 302, 301 and 303 fall through into default with isRedirect set to true. Any
		// other non-200 code reaches default with isRedirect still false.
		switch (responseCode) {
		case HttpStatus.SC_OK:
			Logger.d(LOG_TAG, "[HttpConnectionTask] Response is 200 OK");
			disposeResponse();
			break;
		case HttpStatus.SC_TEMPORARY_REDIRECT:
			isRedirect = true;
		case HttpStatus.SC_MOVED_TEMPORARILY:
			isRedirect = true;
		case HttpStatus.SC_MOVED_PERMANENTLY:
			isRedirect = true;
		case HttpStatus.SC_SEE_OTHER:
			isRedirect = true;
		default:
			// redirect 和 error response 
			if (isRedirect == true) {
				String loc = getHeaderField("Location");
				if (loc == null) {
					throw new HttpException(HttpMsg.ERROR_BAD_RESPONSE, "redirect without Location");
				}
				try {
					loc = composeAbsolutePath(new URL(mUrl), loc);
				} catch (MalformedURLException e) {
					Logger.w(LOG_TAG, "ERROR_BAD_PARA" + " : url is not malformed ");
					throw new HttpException(HttpMsg.ERROR_BAD_PARA);
				}
				if(mHttpListener != null && loc != null){
					mHttpListener.onRedirect(mHandler, loc);
				}
				Logger.w(LOG_TAG, "InterruptedException" + " : response is a redirect");
				// A redirect ends the run through InterruptedException, which runTask only logs,
				// so the listener hears only onRedirect and the new URL is not requested here.
				throw new InterruptedException("response is a redirect");
			} else {
				Logger.w(LOG_TAG, mUrl+": " + "ERROR_BAD_RESPONSE_CODE" + " : response code is not ok : " + responseCode);
				throw new HttpException(HttpMsg.ERROR_BAD_RESPONSE_CODE);
			}

		}
		
		
	}
	
	/**
	 * Copies every stored header onto the request. Accept-Charset defaults to UTF-8 only when no
	 * stored key equals "Accept-Charset" exactly, since the comparison is case sensitive.
	 */
	private void initHttpHeader(){
		if(mHttpRequest == null){
			return;
		}

		boolean isSettedCharset = false;
		
		if(mHeaderMaps != null){
			Set<String> set = mHeaderMaps.keySet();
	        Iterator<String> iterator = set.iterator(); 
	        while(iterator.hasNext()){ 
	        	String headerKey = iterator.next();
	        	if("Accept-Charset".equals(headerKey)){
	        		isSettedCharset = true;
	        	}
	            Logger.d(LOG_TAG,"[HttpConnectionTask] set header ["+ headerKey + "] ");
	            mHttpRequest.setHeader(headerKey, mHeaderMaps.get(headerKey));
	        }
			
		}
		
		if(!isSettedCharset){
			mHttpRequest.setHeader("Accept-Charset", "UTF-8");
		}
	}
	
	/**
	 * Only a POST gets the body; initHttpPara creates a POST only when mHttpEntity is non-null, so
	 * the entity is never built from null.
	 */
	private void initHttpBody(){
		if(mHttpRequest instanceof HttpPost){
			ByteArrayEntity byteEntity = new ByteArrayEntity(mHttpEntity);
			((HttpPost) mHttpRequest).setEntity(byteEntity);
		}
	}
	
	private void errorCallBack(int errorCode, String errorMsg){
		if(mHttpListener != null){
			mHttpListener.onConnError(mHandler, errorCode, errorMsg);
		}
	}
	
	/**
	 * Returns the first value when the header repeats, or null when it is absent.
	 */
	private String getHeaderField(String fieldName){
		String fieldValue = null;
		if(mResponse.containsHeader(fieldName)){
			Header[] headers = mResponse.getHeaders(fieldName);
			if(headers.length > 0){
				fieldValue = headers[0].getValue();
			}
		}
		return fieldValue;
	}
	
	private String composeAbsolutePath(URL url, String path){
		String absolutePath = path;
		if (absolutePath == null) {
			absolutePath = null;
		} else if ( absolutePath.startsWith("http://")
				|| absolutePath.startsWith("https://")) {
			// already absolute
		} else {
			if (!absolutePath.startsWith("/")) {
				absolutePath = "/" + absolutePath;
			}
			if (url != null) {
				String protocol = url.getProtocol();
				// getPort returns -1 when the URL has no explicit port, so a default port is left
				// out of the result.
				String hostname = url.getHost() + (url.getPort() == -1 ? "" : ":" + url.getPort());
				absolutePath = protocol + "://" + hostname + absolutePath;
			}
		}
		return absolutePath;
	}
	
	/**
	 * Opens the body stream into mResIs for closeLinks to close, then hands the whole body and its
	 * charset to onConnSuccess. A response with no entity raises ERROR_BAD_RESPONSE.
	 */
	private void disposeResponse() throws HttpException {		
		HttpEntity resEntity = mResponse.getEntity();
		if (resEntity != null) {

			try {
				mResIs = resEntity.getContent();
			} catch (IllegalStateException e) {
				throw new HttpException(HttpMsg.ERROR_NETWORK, e.getMessage());
			} catch (IOException e) {
				throw new HttpException(HttpMsg.ERROR_NETWORK, e.getMessage());
			}
		}

		if (mResIs == null) {
			throw new HttpException(HttpMsg.ERROR_BAD_RESPONSE, "response entity is null");
		} else {
			if(mHttpListener != null){
				mHttpListener.onConnSuccess(mHandler, readDataByte(), getCharsetFromHeader());
			}
		}
	}
	
	
	/**
	 * Reads until read returns -1, so the whole body is held in memory. A read failure partway
	 * through is reported as ERROR_BAD_RESPONSE.
	 */
	private byte[] readDataByte() throws HttpException {
		mResBos = new ByteArrayOutputStream();
		final byte[] buffer = new byte[DATA_BUFFER_LEN];

		int count;
		try {
			while ((count = mResIs.read(buffer)) != -1) {
				mResBos.write(buffer, 0, count);
			}
		} catch (IOException e){
			throw new HttpException(HttpMsg.ERROR_BAD_RESPONSE, e.getMessage());
		}
		return mResBos.toByteArray();
	}

	/**
	 * For example, text/html; charset="ISO-8859-1"; x=y yields ISO-8859-1. A missing header or
	 * missing charset= gives UTF-8, and the match is case sensitive, so Charset= is not found.
	 */
	private String getCharsetFromHeader(){
		
		String contentType = getHeaderField("Content-Type");
		String charset = "UTF-8";
		if(contentType != null){
			// content:  "text/html;charset=us-ascii"
			int index = contentType.indexOf("charset=");
			if(index > -1){
				charset = contentType.substring(index + "charset=".length(), contentType.length());
				charset = charset.split(";")[0].replace("\"", "").trim();
			}
		}
		return charset;
	}
	
	private String formatUrl(String url){
		if(url != null && !url.startsWith("http")){
			url = "http://" + url;
		}
		return url;
	}

	@Override
	public void runTask() {
		try {
			initHttpPara();
			executeHttpConn();
		} 
		catch (InterruptedException e){
			Logger.e(LOG_TAG,"[HttpConnectionTask] InterruptedException : " + e.getMessage());
		}
		catch (HttpException e) {
			Logger.e(LOG_TAG,"[HttpConnectionTask] HttpException : " + e.getMessage());
		 	errorCallBack(e.getErrorCode(), e.getErrorMsg());
		}
		catch (RuntimeException e) {
			errorCallBack(HttpMsg.ERROR_BAD_PARA, e.getMessage());
		}finally{
			closeLinks();
		}
		
	}
	
	@Override
	public void onCancelTask() {
		
	}
	
	
	/**
	 * Closes the buffer and the stream, ignoring errors, and shuts down the connection manager of
	 * whichever client was used, whether it came from HttpConnectionManager or was built here.
	 */
	private void closeLinks(){
		try
		{
			if (mResBos != null)
			{
				mResBos.close();
			}
		} catch (Exception e)
		{
		}
		finally
		{
			mResBos = null;
		}

		try
		{
			if (mResIs != null)
				mResIs.close();
		} catch (Exception e)
		{
		} finally
		{
			mResIs = null;
		}

		try
		{
			if (mClient != null
					&& mClient.getConnectionManager() != null)
			{
				mClient.getConnectionManager().shutdown();
				mClient = null;
			}

		} catch (Exception e)
		{
		}

	}
	
	/**
	 * Pairs an HttpMsg code with a message that runTask forwards to errorCallBack.
	 */
	private class HttpException extends Exception{

		private static final long serialVersionUID = 1L;
		
		private int mErrorCode;
		private String mErrorMsg;
		
		public HttpException(int errorCode, String errorMsg) {
			super(errorMsg);
			mErrorCode = errorCode;
			mErrorMsg = errorMsg;
		}
		
		/**
		 * The message stays "" for callbacks, while getMessage returns null, which is what runTask
		 * logs.
		 */
		public HttpException(int errorCode) {
			this.mErrorCode = errorCode;
			this.mErrorMsg = "";
		}
		
		public int getErrorCode(){
			return mErrorCode;
		}
		
		public String getErrorMsg(){
			return mErrorMsg;
		}
	}
}

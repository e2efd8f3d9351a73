/*
 * Manages app and HTML-bundle updates: it asks the server for versions, starts downloads through
 * DownloadController, and handles each finished download by opening the APK installer or by
 * unpacking a zip bundle on a background thread. One shared instance serves all callers, and each
 * getInstance call replaces its context. The SQLite-backed ConfigModel is the shared state:
 * checkAppVersion writes latest_version, update_url and is_update; downloadFile and
 * getDownloadingState read them; finishApk clears is_downloading. The isNeedUpdate flag carries a
 * forced-update result from a version check to the later download outcome. The isRequest flag
 * keeps version requests from overlapping.
 */
package dlxx.mam_html_framework.suger.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import dlxx.mam_html_framework.Acticity.StartActivity;
import dlxx.mam_html_framework.Application;
import dlxx.mam_html_framework.suger.activity.ApplicationUpdateDialogActivity;
import dlxx.mam_html_framework.suger.http.https.IDataHttpListener;
import dlxx.mam_html_framework.suger.http.response.CheckAppVersionResponse;
import dlxx.mam_html_framework.suger.http.response.ProgrameDetailResponse;
import dlxx.mam_html_framework.suger.http.serverinterface.GetAppVersion;
import dlxx.mam_html_framework.suger.http.serverinterface.GetHtmlVersion;
import dlxx.mam_html_framework.suger.mode.ConfigModel;
import dlxx.mam_html_framework.suger.util.DecompressZip;
import dlxx.mam_html_framework.suger.util.ExternalStorage;
import dlxx.mam_html_framework.suger.util.FileUtils;
import dlxx.mam_html_framework.suger.util.FusionCode;
import dlxx.mam_html_framework.suger.util.FusionField;
import dlxx.mam_html_framework.suger.util.Logger;
import dlxx.mam_html_framework.suger.util.SQLiteUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.Header;

/**
 * Registers itself as the download callback in downloadFile before each download, and unregisters
 * only after a successful completion.
 */
public class DownloadCallback implements DownloadController.OnDownloadCallback {
	private final static String TAG = DownloadCallback.class.getSimpleName();

	/**
	 * Created lazily by getInstance and reused for the life of the process.
	 */
	private static DownloadCallback downloadCallback;

	private Context mContext;

	private Handler mHandler;

	/**
	 * Set true when the server reports isUpdate 2, or when a failed check finds a stored is_update
	 * of 2; finishApk then restarts StartActivity with the isFinish extra.
	 */
	private boolean isNeedUpdate = false;

	/**
	 * Guards against overlapping version requests: checkApkUpdate and doCheckApkUpdate call
	 * checkAppVersion only while this is false, and every listener callback sets it back to false.
	 */
	private boolean isRequest = false;

	/**
	 * A new queue is built for each completed zip download.
	 */
	private AppInstallRunQueue mRunQueue;

	private DownloadCallback(Context context) {
		this.mContext = context;
	}

	/**
	 * Overwrites mContext on every call, so later startActivity and sendBroadcast calls use the
	 * most recent caller's context.
	 */
	public static DownloadCallback getInstance(Context context) {
		if (downloadCallback == null) {
			downloadCallback = new DownloadCallback(context);
		}
		downloadCallback.mContext = context;
		return downloadCallback;
	}

	/**
	 * A null handler is ignored and the earlier one stays registered, so the registerHandler(null)
	 * call in checkApkUpdate changes nothing.
	 */
	public void registerHandler(Handler handler) {
		if (handler != null) {
			this.mHandler = handler;
		}
	}

	/**
	 * For an APK, the URL and version come from the stored config that checkAppVersion filled. For
	 * HTML, they come from the server response, which must then be non-null. An empty URL starts
	 * nothing, but the callback stays registered.
	 */
	public void downloadFile(boolean isHtml, ProgrameDetailResponse programeDetailResponse) {
		DownloadController.registerDownloadCallback(this);
		ConfigModel apkConfig = SQLiteUtils.getConfig();

		if (!isHtml) {
			String downloadUrl = apkConfig.update_url;
			String version = apkConfig.latest_version;

			if (!TextUtils.isEmpty(downloadUrl)) {
				Log.e("cooker", "-----download = " + downloadUrl + "----version" + version);
				DownloadController.loadUrl(mContext, downloadUrl, version, isHtml);
			}
		} else {
			String downloadUrl = programeDetailResponse.model.update_url;
			String version = programeDetailResponse.model.version;

			
			if (!TextUtils.isEmpty(downloadUrl)) {
				Log.e("cooker", "-----download = " + downloadUrl + "----version" + version);
				DownloadController.loadUrl(mContext, downloadUrl, version, isHtml);
			}
		}

	}

	/**
	 * 当APK下载完成之后,安装
	 * @param path 下载路径
	 */
	public void installApk(String path) {

		// A missing file returns before finishApk, so is_downloading keeps its current value.
		File apkfile = new File(path);
		if (!apkfile.exists()) {
			return;
		}
		// 通过Intent安装
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.fromFile(apkfile), "application/vnd.android.package-archive");
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(i);
		// Runs as soon as the installer is launched; under a forced update it also restarts
		// StartActivity with isFinish.
		finishApk(isNeedUpdate);
	}

	/**
	 * 检测网络
	 */
	public boolean isNetworkAvailable() {

		// Returns true at the first network reported as CONNECTED, and false when the service or
		// the network list is unavailable.
		ConnectivityManager connect = null;
		connect = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connect != null) {
			NetworkInfo[] info = connect.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	public void onDownloadProgress(long id, int progress) {
	}

	@Override
	public void onDownloadComplete(long id, int status) {
		Logger.d("DLElectricUpdateManager", "onDownloadComplete(): id=" + id
				+ ", status=" + status);
		// Only the successful and paused statuses are handled; a paused download is removed, not
		// resumed.
		if (status == DownloadManager.STATUS_SUCCESSFUL) {
			Cursor c = DownloadController.queryByDownloadId(id);
			if (c != null && c.moveToFirst()) {
				String localUri = c.getString(c
						.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
				String mimeType = c.getString(
						c.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
				// The MIME type chooses the handling: an APK opens the installer, a zip is
				// unpacked off the main thread, and any other type is only logged.
				if (mimeType
						.equals("application/vnd.android.package-archive")) {


					Log.d("cooker", "-----客户端下载成功----html_download = "+ SQLiteUtils.getConfig().html_downloadid);
					try {
						// 通过Intent安装
						Intent i = new Intent(Intent.ACTION_VIEW);
						// Uses the local URI from the download record as the installer's data.
						i.setDataAndType(Uri.parse(localUri), mimeType);
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						mContext.startActivity(i);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// Closes the cursor and resets the download flag even when startActivity
						// throws.
						if (c != null) {
							c.close();
						}
						finishApk(isNeedUpdate);
					}
				} else if (mimeType.equals("application/zip")) {
					// 通过解压缩安装包
					try {
						// 耗时操作,开启线程
						mRunQueue=new AppInstallRunQueue();
						mRunQueue.addTask(new UnpackingTask(id));

					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Log.d("cooker", "------业务应用下载成功--开始解压缩---html_download = "+ SQLiteUtils.getConfig().html_downloadid);
				}else{
					Log.d("cooker", "------未知格式----"+ mimeType);
				}
			}
			if (c != null) {
				c.close();
			}
			DownloadController.unregisterDownloadCallback(this);
		} else if (status == DownloadManager.STATUS_PAUSED) {
			// Removing the paused download also means a later check will not find it in progress.
			DownloadController.removeDownloadById(id);
		}
	}

	@Override
	public void onDownloadError(long id, int errorCode) {
		Logger.d("DLElectricUpdateManager", "onDownloadError(): id=" + id
				+ ", errorCode=" + errorCode);
		// Besides removing the download, clears is_downloading and, under a forced update,
		// restarts the app through finishApk.
		DownloadController.removeDownloadById(id);
		finishApk(isNeedUpdate);
	}

	@Override
	public void onDownloadStateChanged(NetworkInfo info) {
		Logger.d("DLElectricUpdateManager", "onDownloadStateChanged(): info="
				+ info);
	}

	@Override
	public void onDownloadPaused(long id, String appId) {

	}

	/**
	 * 后台自动请求网站 有新的版本 热更新
	 */
	public void checkHtmlVersionbackground() {
		final GetHtmlVersion htmlVersionRequest = new GetHtmlVersion();

		htmlVersionRequest.sendJsonRequest(new IDataHttpListener() {

			@Override
			public void onReceiveHeaders(Header[] headers) {

			}

			@Override
			public void onReceiveError(int errorCode, String errorMsg) {
				Log.e("cooker", "-------业务应用版本请求失败-------");

			}

			@Override
			public void onReceiveData(Object data) {
				ProgrameDetailResponse programeDetailResponse = (ProgrameDetailResponse) data;

				// Stored globally because executeUnpack later reads this version when it records
				// html_version, so it must be set before the download starts.
				FusionField.mProgrameDetailResponse =programeDetailResponse;

				ConfigModel model = SQLiteUtils.getConfig();

				// Versions are parsed as floats, so "1.10" becomes 1.1 and counts as older than
				// "1.9". A string that cannot be parsed throws NumberFormatException here.
				float server_version = Float.valueOf(programeDetailResponse.model.version);
				float local_version = Float.valueOf(model.html_version);
				Log.e(TAG, "server_version=" + server_version);
				Log.e(TAG, "local_version=" + local_version);
				if (server_version > local_version) {

					Log.e("cooker", "-------发现新版本，后台请求下载-------");
					//拿到实例马上进行下载应用
					getInstance(mContext).downloadFile(true, programeDetailResponse);
				}
			}

			@Override
			public void onNetNotConnected(int errorCode, String errorMsg) {
				Log.e("cooker", "-------业务应用版本请求失败-------");

			}

		});
	}

	public void checkAppVersion() {
		GetAppVersion getAppVersion = new GetAppVersion();
		getAppVersion.sendJsonRequest(new IDataHttpListener() {

			@Override
			public void onReceiveHeaders(Header[] headers) {

			}

			@Override
			public void onReceiveData(Object data) {
				CheckAppVersionResponse appVersionResponse = (CheckAppVersionResponse) data;
				// Marked true while the response is handled; the early return below and the final
				// assignment both reset it.
				isRequest = true;
				// The response is used only when resultCode equals the fixed string "000000" and a
				// version is present.
				if ("000000".equals(appVersionResponse.resultCode)
						&& !TextUtils.isEmpty(appVersionResponse.version)) {

					String latestVersion =  appVersionResponse.version;
					ConfigModel configModel = SQLiteUtils.getConfig();
					if (configModel == null) {
						Logger.d("checkAppVersion", "ConfigModel = null !!");
						isRequest = false;
						return;
					}
					// 判断当前版本号
					if (!TextUtils.isEmpty(FusionField.APK_VERSION_CODE)
							&& !TextUtils.isEmpty(latestVersion)
							&& (Float.parseFloat(FusionField.APK_VERSION_CODE) < Float
							.parseFloat(latestVersion))) {

						configModel.latest_version = latestVersion;
						configModel.update_url = appVersionResponse.path;
						// A path that does not already contain the download host gets the host
						// prefixed; for example, "/a.apk" becomes DOWNLOAD_SERVER_HOST + "/a.apk".
						if (!TextUtils.isEmpty(configModel.update_url)
								&& !configModel.update_url
								.contains(FusionCode.Address.DOWNLOAD_SERVER_HOST)) {
							configModel.update_url = FusionCode.Address.DOWNLOAD_SERVER_HOST
									+ configModel.update_url;
						}
						configModel.update_content = appVersionResponse.updateContent;
						configModel.last_version_name = appVersionResponse.versionName;
						configModel.is_update = appVersionResponse.isUpdate;
						SQLiteUtils.updateConfig(configModel);
						// With a handler registered, message 23 passes the whole response to the
						// UI. Without one, an intent with the dialog action is built, with an
						// isNeedUpdate extra when the update is forced.
						if (mHandler != null) {
							if (2 == appVersionResponse.isUpdate) {
								isNeedUpdate = true;
							}
							mHandler.sendMessage(mHandler.obtainMessage(
									23,
									appVersionResponse));
						} else {
							Intent intent = new Intent();
							intent.setAction("com.dlxx.mam.internal.action.SHOW_UPDATE_DIALOG");
							if (2 == appVersionResponse.isUpdate) {
								// 强制升级 不可忽略
								intent.putExtra("isNeedUpdate", true);
								isNeedUpdate = true;
							} else {
								isRequest = false;
							}
						}
					}
				}
				isRequest = false;
			}

			@Override
			public void onReceiveError(int errorCode, String errorMsg) {
				Logger.d(TAG, "check update !!!!!!! onReceiveError !!!!!!!!!");
				// 如果是强制更新 在请求失败的时候 直接强制下载
				if (2 == SQLiteUtils.getConfig().is_update) {
					isNeedUpdate = true;
				}
				isRequest = false;
			}

			@Override
			public void onNetNotConnected(int errorCode, String errorMsg) {
				Logger.d(TAG, "onNetNotConnected");
				isRequest = false;
			}
		});
	}


	/**
	 * 检查正在下载的apk地址
	 * 
	 * @return 是否正在下载Apk
	 */
	public boolean getDownloadingState() {
		// Finds the download whose URI equals the stored update_url, and the first match decides
		// the result: in progress, paused, or an empty status all count as downloading. No match,
		// an empty config URL, or any exception gives false.
		boolean isDownloading = false;
		Cursor cursor = DownloadController.queryAllDownloads();
		try {
			String uriStr = "";
			String stateStr = "";
			String configUrl = SQLiteUtils.getConfig().update_url;
			Logger.d("DLElectricUpdateManager", "configUrl:" + configUrl);

			while (cursor.moveToNext()) {
				// 拿到下载URI
				uriStr = cursor.getString(cursor
						.getColumnIndex(DownloadManager.COLUMN_URI));

				Logger.d("DLElectricUpdateManager", "uriStr:" + uriStr);

				if (TextUtils.isEmpty(uriStr) || TextUtils.isEmpty(configUrl)) {
					continue;
				}

				// 根据正在下载的url地址与数据库中的地址比较,相同的话,得到下载状态
				if (uriStr.equals(configUrl)) {
					// The status text from statusMessage is compared against fixed message
					// strings.
					stateStr = DownloadController.statusMessage(cursor);
					// 进行中、已暂停或状态为空时视为正在下载
					if ("Download in progress!".equals(stateStr)
							|| "Download paused".equals(stateStr)
							|| TextUtils.isEmpty(stateStr)) {
						isDownloading = true;
					}
					// Returning inside try still runs the finally block, so the cursor is closed.
					return isDownloading;
				}
			}

			Logger.d("DLElectricUpdateManager", "stateStr:" + stateStr);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return isDownloading;

	}

	/**
	 * 删除旧的html压缩包
	 */
	public void deleteHtmlFiles() {
		// Deletes every regular file in appFloderDir whose name contains ".zip", but only when
		// latest_version is non-empty; no versions are compared. A failed config read ends the
		// method early.
		List<String> filesName = new ArrayList<String>();
		PackageManager packageManager = mContext.getPackageManager();
		String latest_version = "";
		try {
			latest_version = SQLiteUtils.getConfig().latest_version;
		} catch (Exception e) {
			return;
		}

		if (!TextUtils.isEmpty(latest_version)) {
			File[] files;
			try {
				if (TextUtils.isEmpty(FusionField.appFloderDir)) {
					return;
				}
				files = (new File(FusionField.appFloderDir)).listFiles();
			} catch (Exception e1) {
				Logger.w("ElectricUpdateDialog", "new fill error");
				e1.printStackTrace();
				return;
			}
			if (files == null) {
				return;
			}
			for (File file : files) {
				// The ".zip" match can fall anywhere in the name, so "a.zip.bak" is deleted too.
				if (file.getName().indexOf(".zip") >= 0 && file.isFile()) {
					filesName.add(file.getName());
				}
			}
			Logger.d(TAG, "filesName:" + filesName.toString());
			try {
				for (int i = 0; i < filesName.size(); i++) {
					String filePath = FusionField.appFloderDir + "/"
							+ filesName.get(i);
					File apkFile = new File(filePath);

					apkFile.delete();


				}
			} catch (NumberFormatException e) {
				e.printStackTrace();

			}
		}
	}

	/**
	 * 删除重复的APK文件
	 */
	public void deleteFiles(String namePart) {
		// Each file whose name contains namePart is read as an APK archive and deleted only if its
		// versionCode is positive and at most APK_VERSION_CODE. With APK_VERSION_CODE "12",
		// versionCode 12 is deleted and 13 kept. Files that do not parse as APKs give null package
		// info and are kept.
		List<String> filesName = new ArrayList<String>();
		PackageManager packageManager = mContext.getPackageManager();
		String latest_version = "";
		try {
			latest_version = SQLiteUtils.getConfig().latest_version;
		} catch (Exception e) {
			return;
		}
		// 判断当前版本号
		if (!TextUtils.isEmpty(latest_version)) {
			// 搜索应用根目录下的apk文件
			File[] files;
			try {
				if (TextUtils.isEmpty(FusionField.appFloderDir)) {
					return;
				}
				files = (new File(FusionField.appFloderDir)).listFiles();
			} catch (Exception e1) {
				Logger.w("ElectricUpdateDialog", "new fill error");
				e1.printStackTrace();
				return;
			}
			if (files == null) {
				return;
			}
			for (File file : files) {
				if (file.getName().indexOf(namePart) >= 0 && file.isFile()) {
					filesName.add(file.getName());
				}
			}
			Logger.d(TAG, "filesName:" + filesName.toString());
			try {
				for (int i = 0; i < filesName.size(); i++) {
					String filePath = FusionField.appFloderDir + "/"
							+ filesName.get(i);
					File apkFile = new File(filePath);
					// 获取当前apk的版本号
					PackageInfo packageInfo = packageManager
							.getPackageArchiveInfo(filePath,
									PackageManager.GET_ACTIVITIES);
					// 判断安装包中的版本号是否小于客服端的版本
					if (packageInfo != null
							&& packageInfo.versionCode > 0
							&& !TextUtils.isEmpty(FusionField.APK_VERSION_CODE)
							&& Float.valueOf(packageInfo.versionCode) <= Float
							.valueOf(FusionField.APK_VERSION_CODE)
							&& apkFile.exists()) {
						// 如果小于则删除安装包
						apkFile.delete();
					}
				}
			} catch (NumberFormatException e) {
				// An APK_VERSION_CODE that cannot be parsed stops the loop, leaving the remaining
				// files untouched.
				e.printStackTrace();
				Logger.w(TAG, "APK_VERSION_CODE 格式不正确");
			}
		}
	}

	/**
	 * Setting is_downloading to 0 makes checkApkUpdate and doCheckApkUpdate stop treating a
	 * download as active. With closeApp true, StartActivity is brought to the front with CLEAR_TOP
	 * and isFinish.
	 */
	private void finishApk(boolean closeApp) {
		// 下载已结束(安装或失败),允许再次下载
		ConfigModel config = SQLiteUtils.getConfig();
		config.is_downloading = 0;
		SQLiteUtils.updateConfig(config);
		if(closeApp){
			// 关闭当前app
			Intent startIntent = new Intent(mContext, StartActivity.class);
			startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startIntent.putExtra("isFinish", true);
			mContext.startActivity(startIntent);
		}

	}


	// 展示强制更新的弹窗
	public boolean showNeedupdateDialog() {
		// Shows the dialog only when is_update is 2 and last_version_code is below latest_version
		// parsed as a float; for example, 5 < "6" shows it. Returns true when the dialog activity
		// was started.
		boolean showDialog = false;
		ConfigModel configModel = SQLiteUtils.getConfig();
		// 本地versionCode小于服务器返回的，则说明有新版本需要更新
		if (2 == configModel.is_update
				&& !TextUtils.isEmpty(configModel.latest_version)) {
			if (configModel.last_version_code < Float
					.valueOf(configModel.latest_version)) {
				// The intent is built with the application context but started with mContext.
				Intent intent = new Intent(FusionField.mAppContext,
						ApplicationUpdateDialogActivity.class);
				intent.putExtra("isShowNeverPromptUpdate", false);
				intent.putExtra("isNeedUpdate", true);
				// 判断Application内部保存ApplicationUpdateDialogActivity是否在顶部,如果在则关闭
				Activity topActivity = Application.getInstance().getTopActivity();
				// Finishes a dialog already on top so that a single instance is shown with the new
				// extras.
				if (topActivity != null
						&& topActivity instanceof ApplicationUpdateDialogActivity) {
					topActivity.finish();
				}
				// 启动ApplicationUpdateDialogActivity,并显示
				mContext.startActivity(intent);
				showDialog = true;
			}
		}
		return showDialog;
	}

	// 检测新版本
	public void checkApkUpdate(Handler handler) {
		DownloadCallback downloadCallback = DownloadCallback
				.getInstance(mContext);
		// A download counts as active only when the stored flag is nonzero and DownloadManager
		// also reports it in progress.
		if (0 != SQLiteUtils.getConfig().is_downloading
				&& downloadCallback.getDownloadingState()) {
			// 提示正在下载
			Toast.makeText(mContext, "正在下载", Toast.LENGTH_SHORT).show();
		} else {
			downloadCallback.registerHandler(null);
			downloadCallback.registerHandler(handler);
			// A pending request also leads to the network-error toast. Unlike doCheckApkUpdate,
			// isRequest is not set before the call; checkAppVersion sets it only when the response
			// arrives.
			if (!isRequest && downloadCallback.isNetworkAvailable()) {
				// 请求版本更新
				downloadCallback.checkAppVersion();
			} else {
				// 提示网络异常
				Toast.makeText(mContext, "网络异常，请稍候再试", Toast.LENGTH_SHORT).show();
			}
		}
	}

	public void doCheckApkUpdate(Handler handler) {
		// Silent variant with no toasts. It sets isRequest before sending, so repeated calls are
		// skipped until a listener callback clears it.
		if (0 == SQLiteUtils.getConfig().is_downloading
				|| !getDownloadingState()) {
			registerHandler(handler);
			if (!isRequest && isNetworkAvailable()) {
				isRequest = true;
				checkAppVersion();
			}
		}
	}

	public class UnpackingTask implements Runnable {

		private long downloadId;

		public UnpackingTask(long downloadId) {
			this.downloadId = downloadId;
		}

		public long getDownloadId() {
			return downloadId;
		}

		@Override
		public void run() {

			// Lowers the unpacking thread's priority so it does not compete with the UI thread.
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

			executeUnpack(this.downloadId);
		}

	}

	/*
	* 解压任务队列
	* */
	public class AppInstallRunQueue {

		private BlockingQueue<Runnable> mQueue;

		public AppInstallRunQueue() {
			// Capacity one: put blocks while a task is still waiting to be taken.
			mQueue = new LinkedBlockingQueue<Runnable>(1);
		}

		/**
		 * 添加任务队列
		 * @param runnable
		 * @throws InterruptedException
		 */
		public void addTask(Runnable runnable) throws InterruptedException {
			// Each added task starts its own draining thread.
			mQueue.put(runnable);
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						drainQueue();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}).start();
		}

		/**
		 * 取出任务，并执行
		 * @throws InterruptedException
		 */
		public void drainQueue() throws InterruptedException {
			Logger.i(TAG, "drainQueue");

			// If another thread has already taken the task, the queue is empty and this returns.
			// Otherwise take, then poll, runs tasks until the queue is empty.
			if (mQueue != null && !mQueue.isEmpty()) {
				Runnable task = mQueue.take();
				while (task != null) {
					Logger.d(TAG, "task: " + task);
					task.run();
					task = mQueue.poll();
				}
			}
		}

		public BlockingQueue<Runnable> getQueue() {
			return this.mQueue;
		}

	}

	/**
	 * 解压缩
	 */
	private synchronized void executeUnpack(long id) {
		Logger.d(TAG, "executeUnpack downloadId:" + id);

		String fileFolder = ExternalStorage.getSDCacheDir(FusionField.mAppContext, "")
				.getAbsolutePath();
		Log.e(TAG, "executeUnpack() fileFolder=" + fileFolder);
		Logger.e(TAG, ""+ fileFolder);


		ParcelFileDescriptor parcelFileDescriptor = null;
		FileInputStream is = null;
		try {
			parcelFileDescriptor = DownloadController.getDownloadManager()
					.openDownloadedFile(id);
			is = new ParcelFileDescriptor.AutoCloseInputStream(
					parcelFileDescriptor);
			// The result is the extraction path or null; on null, the config is left unchanged and
			// no reload broadcast is sent.
			String result = DecompressZip.getInstance(FusionField.mAppContext).unzip(is,
					fileFolder);
			Logger.i(TAG, "result" + result);
			Log.e(TAG, "executeUnpack() unzipFilePath=" + result);
			if (result != null) {
				// 获取版本版本号 和 解压地址
				ConfigModel model = SQLiteUtils.getConfig();
				// Depends on FusionField.mProgrameDetailResponse having been set by
				// checkHtmlVersionbackground.
				model.html_version = FusionField.mProgrameDetailResponse.model.version;
				model.html_address = result;

				//保存版本和地址到数据库
				SQLiteUtils.updateConfig(model);
				Intent intent = new Intent();
				// Sent only after the new version and address are saved, so receivers of the
				// RELOAD action read the updated config.
				intent.setAction("com.dlxx.mam.permission.RELOAD");
				mContext.sendBroadcast(intent);
			}

			// 拷贝cordova.js到SD卡
			boolean copied = result != null && FileUtils.copyAssetFileToSd(
					mContext,
					FusionCode.FileSystem.CordovaAssetPath,
					result + "cordova.js");

			if (!copied) {
				Logger.e(TAG, "FileUtils.copyAssetFileToSd failed!");
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.w(TAG, "-----------executeUnpack-Exception------------------");
		} finally {
			// Close errors are only logged, so cleanup never throws out of this method.
			try {
				if (is != null) {
					is.close();
				}
				if (parcelFileDescriptor != null) {
					parcelFileDescriptor.close();
				}

			} catch (IOException e) {
				Logger.i(TAG, "close error");
			}
		}
	}

}

/*
 * Shows a dialog-style update prompt whose title and text come from the stored config, and lets
 * the user install, download or dismiss. Two intent extras shape it. isShowNeverPromptUpdate
 * reveals a checkbox that writes the never-prompt flag on every toggle. isNeedUpdate marks a
 * forced update: it shows a notice, blocks back and turns cancel into an app exit through
 * StartActivity. The update button installs a local APK from getFilePath when one qualifies, and
 * otherwise starts at most one download, guarded by the stored is_downloading flag.
 */
package dlxx.mam_html_framework.suger.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import dlxx.mam_html_framework.Acticity.StartActivity;
import dlxx.mam_html_framework.Application;
import dlxx.mam_html_framework.R;
import dlxx.mam_html_framework.suger.manager.DownloadCallback;
import dlxx.mam_html_framework.suger.mode.ConfigModel;
import dlxx.mam_html_framework.suger.util.FusionField;
import dlxx.mam_html_framework.suger.util.Logger;
import dlxx.mam_html_framework.suger.util.SQLiteUtils;
import dlxx.mam_html_framework.suger.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ApplicationUpdateDialogActivity extends Activity implements View.OnClickListener {

	private CheckBox cbNeverPromptUpdate;
	private TextView tvDialogTitle;
	private TextView tvDialogContent;
	private Button btnUpdate;
	private Button btnCancel;
	private TextView tvNeedUpdate;
	
	private ToastUtil toastUtil;
	
	/**
	 * Values written for the never-prompt setting: 1 when checked, 0 when unchecked.
	 */
	private final int NEVERPROMPTUPDATE_ON = 1;
	private final int NEVERPROMPTUPDATE_OFF = 0;
	
	/**
	 * Read from the isNeedUpdate extra; when true, back is ignored and cancel exits the app.
	 */
	private boolean isNeedUpdate = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Application.getInstance().addActivity(this);
		setContentView(R.layout.electric_update_dialog_green);
		initView();

		initData();
	}

	private void initView(){
		toastUtil = new ToastUtil(this);
		tvDialogTitle = (TextView) findViewById(R.id.tv_electric_update_dialog_title);
		tvDialogContent = (TextView) findViewById(R.id.tv_electic_update_content);
		// Lets long release notes scroll inside the fixed-size text view.
		tvDialogContent.setMovementMethod(ScrollingMovementMethod.getInstance());
		cbNeverPromptUpdate = (CheckBox) findViewById(R.id.cb_never_prompt_update);
		btnUpdate = (Button) findViewById(R.id.btn_eleectric_update_ok);
		btnCancel = (Button) findViewById(R.id.btn_eleectric_update_cancel);

		btnUpdate.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		tvNeedUpdate = (TextView) findViewById(R.id.tv_need_update);
		
		cbNeverPromptUpdate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Each toggle is written at once, so the choice persists even if the dialog is
				// then cancelled.
				if(isChecked){
					SQLiteUtils.changeNeverPromptUpdate(NEVERPROMPTUPDATE_ON);
				} else {
					SQLiteUtils.changeNeverPromptUpdate(NEVERPROMPTUPDATE_OFF);
				}
			}
		});
		
		Intent mIntent = getIntent();
		boolean isShowNeverPromptUpdate = mIntent.getBooleanExtra("isShowNeverPromptUpdate", false);
		if(isShowNeverPromptUpdate){
			cbNeverPromptUpdate.setVisibility(View.VISIBLE);
		}
		
		isNeedUpdate = mIntent.getBooleanExtra("isNeedUpdate", false);
		if(isNeedUpdate){
			tvNeedUpdate.setVisibility(View.VISIBLE);
		}
		
	}
	
	private void initData(){
		ConfigModel configModel = SQLiteUtils.getConfig();
		// Appends last_version_name to the title only when latest_version is set; otherwise the
		// layout's own title stays.
		if(!TextUtils.isEmpty(configModel.latest_version)){
			tvDialogTitle.setText(getResources().getString(R.string.update_dialog_title) + configModel.last_version_name);
		}
		
		if(!TextUtils.isEmpty(configModel.update_content)){
			// Release notes are converted to half-width characters before display; empty notes
			// fall back to a default string resource.
			tvDialogContent.setText(ToDBC(configModel.update_content));
		} else {
			tvDialogContent.setText(getResources().getString(R.string.update_dialog_content));
		}
		
	}
	
	@Override
	public void onClick(View v) {
		Intent mIntent = new Intent();
		switch(v.getId()){
		case R.id.btn_eleectric_update_cancel:
			Logger.d("ElectricUpdateDialog", "update_cancel");
			finish();
			// In a forced update, cancelling also ends the app through StartActivity's isFinish
			// path.
			if(isNeedUpdate){
				Intent intent = new Intent(this, StartActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("isFinish", true);
				startActivity(intent);
			}
			break;
		case R.id.btn_eleectric_update_ok:
			Logger.d("ElectricUpdateDialog", "update_ok");
			// 调用下载的函数
			if(DownloadCallback.getInstance(this).isNetworkAvailable()){
				// getFilePath gives null when no local APK qualifies, so the download branch runs.
				String path = getFilePath(".apk");
				//已经有apk
				if (!TextUtils.isEmpty(path)) {
					DownloadCallback.getInstance(this).installApk(path);
				} else {
					ConfigModel configModel = SQLiteUtils.getConfig();
					// is_downloading prevents a second concurrent download; it is set to 1 and
					// saved right after the download starts.
					if(configModel.is_downloading == 0){
						DownloadCallback.getInstance(this).downloadFile(false, null);
						configModel.is_downloading = 1;
						SQLiteUtils.updateConfig(configModel);
					} else {
						toastUtil.showToastMessage(R.string.downloadint_new_client, Toast.LENGTH_SHORT);
					}
				}
				finish();
			} else {
				toastUtil.showToastMessage(R.string.error_connected_service_fail, Toast.LENGTH_SHORT);
			}
			break;
		default:
			break;
		}
		
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {

			// A press outside the window is reported as unhandled for a forced update and as
			// consumed otherwise; presses inside go to the default handling.
			if (isOutOfBounds(this, event)) {
				if(isNeedUpdate){
					return false;
				} else {
					return true;
				}
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * A touch counts as outside only beyond the window touch slop; e.g. with slop 16 and width
	 * 600, x = 620 is outside but x = 610 is not.
	 */
	private boolean isOutOfBounds(Activity context, MotionEvent event) {
		final int x = (int) event.getX();
		final int y = (int) event.getY();
		final int slop = ViewConfiguration.get(context)
				.getScaledWindowTouchSlop();
		final View decorView = context.getWindow().getDecorView();
		return (x < -slop) || (y < -slop)
				|| (x > (decorView.getWidth() + slop))
				|| (y > (decorView.getHeight() + slop));
	}
	
	/**
	 * Converts full-width characters to half-width. U+3000 (12288) becomes an ASCII space, and
	 * code points 65281 to 65374 shift down by 65248 into ASCII 33 to 126; e.g. full-width 'A'
	 * (65313) becomes 65, 'A'. All other characters pass through unchanged.
	 */
	public static String ToDBC(String input) {
        char[] c = input.toCharArray();
        for (int i = 0; i < c.length; i++) {
            if (c[i] == 12288) {
            	c[i] = (char) 32;
                continue;
            }
            if (c[i]> 65280&& c[i]< 65375)
            	c[i] = (char) (c[i] - 65248);
        }
        return new String(c);
    }
	
	/**
	 * 查找本地目录中版本不低于最新版本的安装包路径
	 */
	private String getFilePath(String keyword) {
		// Returns null when latest_version is empty, the folder cannot be listed or is empty, or
		// no qualifying APK reaches latest_version; otherwise it returns the path of the
		// highest-version candidate.
		String filePath = null;
		List<String> fileNames = new ArrayList<String>();
		PackageManager pm = this.getPackageManager();
		ConfigModel configModel = SQLiteUtils.getConfig();
		String strVersion = configModel.latest_version;

		if (TextUtils.isEmpty(strVersion)) {
			filePath = null;
		} else {
			filePath = "";

			File[] files = null;
			try {
				files = new File(FusionField.appFloderDir).listFiles();
			} catch (Exception e) {
				Logger.w("ElectricUpdateDialog", "new file error;" + e.toString());
				return null;
			}

			if (files != null && files.length > 0) {
				for (File f : files) {
					String name = f.getName();
					// Matching is a substring test anywhere in the name, so "a.apk.bak" also
					// qualifies as a candidate.
					if (name.indexOf(keyword) >= 0) {
						fileNames.add(f.getName());
					}
				}
				int tempLatestVersion = -1;

				for (int i = 0; i < fileNames.size(); i++) {
					String tempApk = FusionField.appFloderDir + "/" + fileNames.get(i);

					PackageInfo info = pm.getPackageArchiveInfo(tempApk,
							PackageManager.GET_ACTIVITIES | PackageManager.GET_SIGNATURES);
					// Only archives that parse and carry this app's package name and signatures
					// become candidates.
					if (info != null && isSignedLikeThisApp(pm, info)) {

						// The first candidate seeds the maximum; later ones replace it only when
						// both codes are positive and the new one is higher; e.g. codes 5, 7, 6
						// leave 7.
						if (tempLatestVersion == -1) {
							tempLatestVersion = info.versionCode;
							filePath = tempApk;
						}
						if (info.versionCode > 0 && tempLatestVersion > 0) {
							if (info.versionCode > tempLatestVersion) {
								tempLatestVersion = info.versionCode;
								filePath = tempApk;
							}
						}
					}

				}

				if (tempLatestVersion > 0) {
					// latest_version is parsed as a float and compared with the best version code;
					// e.g. with latest "7", a best code of 7 keeps the path and 6 drops it.
					if (!(tempLatestVersion >= Float.valueOf(strVersion))) {
						filePath = null;
					}
				} else {
					filePath = null;
				}
			} else {
				filePath = null;
			}
		}

		return filePath;
	}

	/**
	 * 安装包须与当前应用包名一致且签名相同
	 */
	private boolean isSignedLikeThisApp(PackageManager pm, PackageInfo info) {
		// Rejects archives for another package, or with no signatures, before any comparison.
		if (!getPackageName().equals(info.packageName) || info.signatures == null
				|| info.signatures.length == 0) {
			return false;
		}
		try {
			PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			// Arrays.equals compares the arrays element by element in order, so the signature
			// count and each signature must match.
			return Arrays.equals(own.signatures, info.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	/***
	 * 需要强制更新时取消返回功能
	 */
	@Override
	public void onBackPressed() {
		// During a forced update back does nothing, so the dialog stays until a button is used.
		if(!isNeedUpdate){
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}

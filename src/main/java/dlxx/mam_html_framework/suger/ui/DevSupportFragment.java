/*
 * Debug-build developer screen that uploads the crash log file, deletes it, or toggles whether
 * Logger writes its log to the SD card. Pressing upload shows a non-cancelable spinner and starts
 * a background thread. That thread reads the file at Logger.LOG_FILE_PATH, sends it through
 * UploadCrashLog, deletes it on success and posts one of three message codes to mHandler. The
 * handler, on the main thread, hides the spinner and toasts the outcome. The dialog lives from
 * onCreateView to onDestroy, and the handler treats a null dialog as a sign that the fragment is
 * gone.
 */
package dlxx.mam_html_framework.suger.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import dlxx.mam_html_framework.R;
import dlxx.mam_html_framework.suger.util.Logger;
import dlxx.mam_html_framework.suger.util.UploadCrashLog;

import java.io.File;

/***
 * 
 *         调试版开发者权限界面
 *         
 */
public class DevSupportFragment extends Fragment{
	/**
	 * Message codes sent from the upload thread to mHandler; each one hides the waiting dialog and
	 * shows its own toast, unless the fragment has been destroyed meanwhile.
	 */
	protected static final int MSG_UPLOAD_LOG_FAIL = 1;
	protected static final int MSG_UPLOAD_LOG_SUCC = 2;
	protected static final int MSG_UPLOAD_LOG_EMPTY = 3;

	/**
	 * Resolved from the runtime class, so a subclass logs under its own simple name.
	 */
	private final String TAG = getClass().getSimpleName();
    
    private Button mReport, mClear;
    private CheckBox mCheckDebugOpen;
    
    /**
     * showWaiting and hideWaiting assume this is non-null, so they may only run between
     * onCreateView and onDestroy.
     */
    protected ProgressDialog m_pDialog = null;
	
	protected void showWaiting(){
		// Not cancelable, so the Back key cannot close the spinner before the upload thread
		// reports a result.
		m_pDialog.setIndeterminate(false);
		m_pDialog.setCancelable(false);
		m_pDialog.setMessage("请稍侯...");
		m_pDialog.show();
	}
	
	protected void hideWaiting(){
		// hide keeps the same dialog for a later upload; the final dismiss happens in onDestroy.
		m_pDialog.hide();
	}
	
	@Override
	public void onDestroy() {
		// Nulling after dismiss is what makes mHandler drop results that arrive later.
		if(m_pDialog != null){
		    m_pDialog.dismiss();
		    m_pDialog = null;
		}
		super.onDestroy();
	}
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.dev_support_fragment, container, false);
		
        mReport = (Button) view.findViewById(R.id.mReport);
        mClear = (Button) view.findViewById(R.id.mClear);
        mCheckDebugOpen = (CheckBox) view.findViewById(R.id.mCheckDebugOpen);
        
        m_pDialog = new ProgressDialog(getActivity());
		m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        
        mReport.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Logger.e(TAG,"mReport.onClick() +++");
				showWaiting();
				startUploadCrashThread();
			}
		});
        
        mClear.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Logger.e(TAG, "mClear.onClick() +++");
				Logger.deleteLogFile();
				Toast.makeText(getActivity(), "日志已清空", Toast.LENGTH_SHORT).show();
			}
		});
        
        // Only a toggle changes Logger.WRITE_SDCARD_LOG; the flag keeps its previous value until
        // the box is first toggled.
        mCheckDebugOpen.setOnCheckedChangeListener(mCheckBoxChangeListener);
		
		return view;
	}
	
	/***
	 * 是否把日志写入SD卡?(true,写入;false,不写入)
	 */
    private CompoundButton.OnCheckedChangeListener mCheckBoxChangeListener = new CompoundButton.OnCheckedChangeListener() {
		
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			Log.e(TAG, "mCheckBoxChangeListener.onCheckedChanged() +++");
			// Static flag, so the choice affects logging across the whole app.
			Logger.WRITE_SDCARD_LOG = isChecked;
		}
	};
    
    /**
     * Created while the fragment is constructed, so it is bound to that thread's looper, and
     * handleMessage can show toasts there.
     */
    protected Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			// The screen was left before the upload ended: onDestroy has dropped the dialog.
			if (m_pDialog == null) {
				return;
			}
			switch (msg.what) {
				case MSG_UPLOAD_LOG_FAIL:
					hideWaiting();
					Toast.makeText(getActivity(), "日志上报失败", Toast.LENGTH_SHORT).show();
					break;
				case MSG_UPLOAD_LOG_SUCC:
					hideWaiting();
					Toast.makeText(getActivity(), "日志上报成功", Toast.LENGTH_SHORT).show();
					break;
				case MSG_UPLOAD_LOG_EMPTY:
					hideWaiting();
					Toast.makeText(getActivity(), "日志为空!", Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
			}
		};
	};
	
	/***
	 * 上报日志
	 */
	private void startUploadCrashThread(){
		new Thread(){
			public void run() {
				synchronized (this) {
					File mupload_file = new File(Logger.LOG_FILE_PATH);
					// A missing log file is reported as EMPTY without any network call.
					if(mupload_file!=null && mupload_file.exists()){
						String reponse = UploadCrashLog.uploadFile(mupload_file);
						// Only the exact response "000000" counts as success; null or any other
						// reply gives FAIL and keeps the file for another try.
						if(reponse!=null && reponse.equals("000000")){
							mupload_file.delete();
							mHandler.sendEmptyMessage(MSG_UPLOAD_LOG_SUCC);
						}else{
							mHandler.sendEmptyMessage(MSG_UPLOAD_LOG_FAIL);
						}
					}else{
						mHandler.sendEmptyMessage(MSG_UPLOAD_LOG_EMPTY);
					}
				}
			}
		}.start();
	}
	
}

/*
 * Hosts the app's Cordova web UI. On create it locks portrait, initialises Cordova, loads
 * index.html from the configured html_address directory when that file exists and otherwise the
 * bundled asset page, then starts an APK update check. A broadcast receiver is registered in
 * initdata and unregistered in onDestroy, and it repeats the same page choice when a reload action
 * arrives. Back uses a two-press exit: the first press shows a toast and sets mPressBack, a
 * delayed handler message clears it after three seconds, and a second press inside that window
 * sends StartActivity the isFinish extra. The same handler also receives messages from the update
 * check.
 */
package dlxx.mam_html_framework.Acticity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import dlxx.mam_html_framework.R;
import dlxx.mam_html_framework.suger.manager.DownloadCallback;
import dlxx.mam_html_framework.suger.mode.ConfigModel;
import dlxx.mam_html_framework.suger.util.SQLiteUtils;

import java.io.File;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.LOG;

public class MainActivity extends CordovaActivity 
{
	/**
	 * Message what that clears the back-press flag; it must differ from the other case, 23,
	 * handled by mHandler.
	 */
	static  final int EDITMODE_BACK_STATUS = 9001;
	/**
	 * True between a first back press and the delayed reset, during which another back press
	 * exits.
	 */
	Boolean mPressBack = false;
	private  onReloadReceiver monReloadReceiver;
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);
        super.init();
        
        // Registers the reload receiver, which onDestroy unregisters, so each onCreate is paired
        // with one onDestroy.
        initdata();
        
    	ConfigModel configModel = SQLiteUtils.getConfig();
    	// html_address is joined directly to index.html, so it needs a trailing separator; e.g.
    	// "/sdcard/app/" gives "/sdcard/app/index.html".
    	String filepath = configModel.html_address;
        Log.d("cooker", "-----filepath = " + filepath + "index.html");
        File mfile = new File(filepath + "index.html");
        if(mfile.exists())
        {
            String strPath = "file://"+filepath + "index.html";  	
            super.loadUrl(strPath);        	
        }else{
        	 super.loadUrl("file:///android_asset/news/index.html");        	 
        }
        // Passes mHandler so the update check can post messages, such as what 23, back to this
        // activity.
        CheckUpdate();
    }
    
	public void initdata()
	{
		monReloadReceiver = new onReloadReceiver();
		IntentFilter mintentfilter =new IntentFilter();
		mintentfilter.addAction("com.dlxx.mam.permission.RELOAD");
		registerReceiver(monReloadReceiver, mintentfilter);
    }
	
	/**
	 * 按下返回键退出应用程序
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed (true is returned) in both branches; every other key goes to Cordova.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mPressBack) {
				Intent intent = new Intent(this, StartActivity.class);
				// CLEAR_TOP removes activities above an existing StartActivity in the task; the
				// isFinish extra makes StartActivity end the process.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("isFinish", true);
				startActivity(intent);
			} else {
				showQuitToast();
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	/**
	 * 显示退出的Toast提示
	 */
	public void showQuitToast() {
		Toast.makeText(this, "再按返回键退出应用", Toast.LENGTH_LONG).show();
		// Resets mPressBack after 3000 ms, so the second press must come within three seconds;
		// e.g. presses at 0 s and 2 s exit, while a press at 4 s shows the toast again.
		mHandler.sendMessageDelayed(Message.obtain(mHandler, EDITMODE_BACK_STATUS), 3000);
		mPressBack = true;
	}

	/**
	 * Overrides dispatchMessage rather than handleMessage, so messages are handled directly on the
	 * looper of the thread that created the activity.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case EDITMODE_BACK_STATUS:
				mPressBack = false;
				break;
			// Posted through the handler passed to checkApkUpdate; it shows the dialog for a
			// required update.
			case 23:
				DownloadCallback.getInstance(MainActivity.this).showNeedupdateDialog();
				break;
			}
		};
	};
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_activity_menu, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int item_id = item.getItemId();
        switch (item_id) {
        case R.id.login:
            Intent intent = new Intent();
            intent.setClass(this,LoginActivity.class);
            startActivity(intent);
        	break;
        case R.id.about:
            intent = new Intent();
            intent.setClass(this,AboutActivity.class);
            startActivity(intent);
        	break;
        case R.id.exit:
        	this.finish();
             // Passing 0 for both animations suppresses the closing transition.
             overridePendingTransition(0, 0);
        	break;
        }


        return true;
    }
    
   private void CheckUpdate()
   {
	   DownloadCallback.getInstance(this).checkApkUpdate(mHandler);	   
   }
   
   @Override
   public void onDestroy()
   {
       LOG.d(TAG, "CordovaActivity.onDestroy()");
       super.onDestroy();  
       // Matches the registerReceiver call in initdata; without it the receiver would stay
       // registered after the activity is gone.
       unregisterReceiver(monReloadReceiver);
   }
 
   /**
    * Inner, not static, so it can call the activity's loadUrl and show toasts; its page choice
    * mirrors onCreate, preferring the downloaded index.html over the asset copy.
    */
   public class onReloadReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent)
		{

			Toast.makeText(MainActivity.this, "界面已加载更新", Toast.LENGTH_SHORT).show();
			ConfigModel configModel = SQLiteUtils.getConfig();
			String filepath = configModel.html_address;
			Log.d("cooker", "-----filepath = " + filepath + "index.html");
			File mfile = new File(filepath + "index.html");
			if(mfile.exists())
			{
				String strPath = "file://"+filepath + "index.html";  	
				loadUrl(strPath);					        	
			}else{
				loadUrl("file:///android_asset/news/index.html");				 
			}
		}
   }

  
}

/*
 * Routes launches without keeping itself on the back stack. It finishes itself at once, then
 * either ends the whole process when started with isFinish true, or opens the welcome page on
 * first launch and MainActivity otherwise. MainActivity and the update dialog use the isFinish
 * path to quit the app.
 */
package dlxx.mam_html_framework.Acticity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import dlxx.mam_html_framework.suger.util.SQLiteUtils;

public class StartActivity extends Activity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        finish();
		boolean isfinish = getIntent().getBooleanExtra("isFinish", false);
		if(isfinish)
		{
            finish();
            System.exit(0);
            android.os.Process.killProcess(android.os.Process.myPid());
		}else{
	        if(SQLiteUtils.isFirstOpen())
	        {
		       Intent  mIntent = new Intent();
		       // NO_HISTORY keeps the welcome page off the back stack once the user leaves it.
		       mIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		       mIntent.setClass(this, WelcomePageActivity.class);
		       startActivity(mIntent);
	        }else{
	           Intent  mIntent = new Intent();
	           mIntent.setClass(this, MainActivity.class);
	           startActivity(mIntent);
	        }
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}

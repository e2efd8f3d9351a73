/*
 * Base for the app's activities: it locks each subclass to portrait and passes the activity to the
 * Application instance's addActivity in onCreate and removeActivity in onDestroy, keeping the two
 * calls paired over the lifecycle.
 */
package dlxx.mam_html_framework.Acticity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import dlxx.mam_html_framework.Application;

public class BaseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Application.getInstance().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Application.getInstance().removeActivity(this);
    }

    protected Activity getActivity() {
        return BaseActivity.this;
    }
}

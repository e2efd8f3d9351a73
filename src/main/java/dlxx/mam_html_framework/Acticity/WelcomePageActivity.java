/*
 * Shows the welcome layout, then after a fixed delay opens MainActivity and finishes itself. The
 * delayed Runnable is posted in onCreate and removed in onDestroy, so leaving the screen early
 * cancels the pending switch.
 */
package dlxx.mam_html_framework.Acticity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import dlxx.mam_html_framework.R;

/**
 * Shown on the first start after install or update, then opens MainActivity.
 */
public class WelcomePageActivity extends BaseActivity {

    /**
     * Delay in milliseconds before MainActivity opens.
     */
    private static final long SHOW_TIME = 2000;

    private final Handler mHandler = new Handler();

    private final Runnable mOpenMain = new Runnable() {
        @Override
        public void run() {
            startActivity(new Intent(WelcomePageActivity.this, MainActivity.class));
            // Finishing drops the welcome screen from the back stack, so Back from MainActivity
            // does not return here.
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_page_activity);
        mHandler.postDelayed(mOpenMain, SHOW_TIME);
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacks(mOpenMain);
        super.onDestroy();
    }
}

/*
 * Drives three UI pieces under Robolectric and checks what each one shows after user actions. The
 * About test clicks the debug checkbox to switch Logger's static WRITE_SDCARD_LOG flag on and off.
 * While the flag is on it writes and then clears the log file, and once the flag is off it shows
 * that logging no longer reaches disk. The loading-view test takes one LoadingView through
 * loading, failure, no-data and success in turn. The dialog test relies on CustomProgressDialog's
 * static IS_SHOWING_DIALOG flag, which every instance shares.
 */
package dlxx.mam_html_framework.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import dlxx.mam_html_framework.Acticity.AboutActivity;
import dlxx.mam_html_framework.Acticity.LoadingView;
import dlxx.mam_html_framework.R;
import dlxx.mam_html_framework.suger.util.CustomProgressDialog;
import dlxx.mam_html_framework.suger.util.Logger;
import dlxx.mam_html_framework.testing.AppTestRunner;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class AboutAndControlsTest {

    @Test
    public void aboutShowsVersionAndItsLogToolsWork() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("版本：1.0", ((TextView) about.findViewById(R.id.tv_about_version)).getText().toString());

        ((CheckBox) about.findViewById(R.id.mCheckDebugOpen)).performClick();
        // The click before this turns file logging on. The flag is static, so the second click
        // near the end is what turns it off again for other tests.
        assertTrue(Logger.WRITE_SDCARD_LOG);
        Logger.d("AboutTest", "a line for the log file");
        File log = new File(Logger.LOG_FILE_PATH);
        // A non-empty file proves the debug line reached disk while the flag was on.
        assertTrue(log.length() > 0);

        // Clearing deletes the log file itself rather than emptying it, as the exists check below
        // shows.
        about.findViewById(R.id.mClear).performClick();
        assertFalse(log.exists());
        assertEquals("日志已清空", ShadowToast.getTextOfLatestToast());

        ((CheckBox) about.findViewById(R.id.mCheckDebugOpen)).performClick();
        assertFalse(Logger.WRITE_SDCARD_LOG);
        Logger.d("AboutTest", "not written");
        // With the flag off the file is not even recreated, so logging skips the disk entirely.
        assertFalse(log.exists());
    }

    @Test
    public void loadingViewShowsLoadingFailedAndNoData() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LoadingView view = new LoadingView(activity);
        ImageView process = (ImageView) view.findViewById(R.id.process);
        TextView failed = (TextView) view.findViewById(R.id.failed);
        Button refresh = (Button) view.findViewById(R.id.refresh);

        view.onLoading();
        assertTrue(view.isLoading());
        assertEquals(View.VISIBLE, process.getVisibility());
        assertNotNull(process.getAnimation());
        assertEquals(View.GONE, failed.getVisibility());

        view.onLoadFailed("加载失败了");
        assertFalse(view.isLoading());
        assertEquals(View.GONE, process.getVisibility());
        assertEquals("加载失败了", failed.getText().toString());
        assertEquals(View.VISIBLE, refresh.getVisibility());

        view.noData("暂无内容");
        assertEquals("暂无内容", failed.getText().toString());
        // Index 1 of getCompoundDrawables is the top drawable, so the no-data state puts an image
        // above its text and also hides the refresh button.
        assertNotNull(failed.getCompoundDrawables()[1]);
        assertEquals(View.GONE, refresh.getVisibility());

        view.onLoadSucess();
        assertEquals(View.GONE, view.getVisibility());
    }

    @Test
    public void progressDialogShowsOnceAndDismisses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CustomProgressDialog dialog = new CustomProgressDialog(activity);
        dialog.show();
        assertTrue(dialog.isShowing());
        assertTrue(CustomProgressDialog.IS_SHOWING_DIALOG);

        // The static flag set by the first dialog makes this second show call do nothing.
        CustomProgressDialog second = new CustomProgressDialog(activity);
        second.show();
        assertFalse("only one dialog shows at a time", second.isShowing());

        dialog.dismiss();
        assertFalse(dialog.isShowing());
        // Dismissing resets the static flag, so later dialogs can show again.
        assertFalse(CustomProgressDialog.IS_SHOWING_DIALOG);
    }
}

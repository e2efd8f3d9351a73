/*
 * Checks the app's start-up flow, the main page loading and the ways the app is closed, each with
 * a Robolectric-built activity. next reads the newest intent an activity started. loadedUrl reads
 * the URL given to the WebView that MainActivity puts first in its content view. Most tests assert
 * through these two helpers. The tests also show state that outlives a single activity: the
 * first-start choice between the welcome page and the main page, the config row holding
 * html_address, and the isFinish extra that routes control back to StartActivity to end the
 * process.
 */
package dlxx.mam_html_framework.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import dlxx.mam_html_framework.Acticity.AboutActivity;
import dlxx.mam_html_framework.Acticity.LoginActivity;
import dlxx.mam_html_framework.Acticity.MainActivity;
import dlxx.mam_html_framework.Acticity.StartActivity;
import dlxx.mam_html_framework.Acticity.WelcomePageActivity;
import dlxx.mam_html_framework.R;
import dlxx.mam_html_framework.suger.db.AppDbProdiver.ConfigColumns;
import dlxx.mam_html_framework.suger.manager.DBManager;
import dlxx.mam_html_framework.suger.mode.ConfigModel;
import dlxx.mam_html_framework.suger.util.FusionField;
import dlxx.mam_html_framework.suger.util.SQLiteUtils;
import dlxx.mam_html_framework.testing.AppTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.security.Permission;
import java.time.Duration;

import org.apache.cordova.CordovaWebViewEngine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class StartAndMainTest {

    /**
     * Returns the class name of the most recently started activity. It returns null when none was
     * started, which the back-key test uses to show that nothing happened.
     */
    private static String next(android.app.Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private static String loadedUrl(MainActivity activity) {
        // The WebView is taken as the first child of the content view.
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void firstStartShowsWelcomeThenMainLaterStartsOpenMain() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).create().get();
        // StartActivity only routes: it finishes during create after starting its next screen.
        assertTrue(start.isFinishing());
        assertEquals(WelcomePageActivity.class.getName(), next(start));

        WelcomePageActivity welcome = Robolectric.buildActivity(WelcomePageActivity.class).setup().get();
        // Advancing the main looper 2 seconds lets the welcome page's delayed hand-off to
        // MainActivity run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(MainActivity.class.getName(), next(welcome));
        assertTrue(welcome.isFinishing());

        // A second start goes straight to MainActivity, so the first run left a record that the
        // welcome page was already shown.
        StartActivity again = Robolectric.buildActivity(StartActivity.class).create().get();
        assertEquals(MainActivity.class.getName(), next(again));
    }

    @Test
    @SuppressWarnings("removal")
    public void isFinishEndsTheProcess() {
        final int[] status = {-1};
        SecurityManager previous = System.getSecurityManager();
        // checkExit turns System.exit into an exception that records its status, so the test
        // process keeps running. checkPermission is overridden to allow everything else, including
        // putting the previous manager back in finally.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit " + code);
            }
        });
        try {
            // An isFinish extra makes StartActivity exit the process during create. Reaching fail
            // means exit was never called.
            Robolectric.buildActivity(StartActivity.class, new Intent().putExtra("isFinish", true)).create();
            fail("the app did not end");
        } catch (SecurityException expected) {
            // Status 0 shows the exit is a normal one.
            assertEquals(0, status[0]);
        } finally {
            System.setSecurityManager(previous);
        }
    }

    @Test
    public void mainLoadsAssetPageThenBundleOnReload() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("file:///android_asset/news/index.html", loadedUrl(main));

        File bundle = new File(FusionField.appFloderDir, "bundle");
        bundle.mkdirs();
        // Writes a minimal page so the reload has a real file to load.
        new FileWriter(new File(bundle, "index.html")).append("<html></html>").close();
        ConfigModel config = SQLiteUtils.getConfig();
        config.html_address = bundle.getAbsolutePath() + "/";
        SQLiteUtils.updateConfig(config);
        // The reload broadcast makes MainActivity load index.html from the stored html_address.
        // Idling the looper runs the delivery.
        main.sendBroadcast(new Intent("com.dlxx.mam.permission.RELOAD"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("file://" + bundle.getAbsolutePath() + "/index.html", loadedUrl(main));
        assertEquals("界面已加载更新", ShadowToast.getTextOfLatestToast());

        // a second config row through its item URI and DBManager's table-name update
        ContentResolver resolver = main.getContentResolver();
        ContentValues version = new ContentValues();
        version.put(ConfigColumns.HTML_VERSION, "9");
        // insert returns the new row's item URI. The lines below use it to update, query and
        // delete just that one row.
        Uri other = resolver.insert(ConfigColumns.CONTENT_URI, version);
        version.put(ConfigColumns.HTML_VERSION, "8");
        assertEquals(1, resolver.update(other, version, null, null));
        Cursor row = resolver.query(other, null, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals("8", row.getString(row.getColumnIndex(ConfigColumns.HTML_VERSION)));
        row.close();
        // Updating by table name with no selection reaches every config row: 2 here, the original
        // and the one just inserted.
        assertEquals(2, DBManager.getInstance().update(ConfigColumns.TABLE_NAME, version, null, null));
        assertEquals(1, resolver.delete(other, null, null));

        // A fresh MainActivity reads the stored html_address, so the bundle page stays in use
        // after the restart.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("file://" + bundle.getAbsolutePath() + "/index.html", loadedUrl(restarted));
    }

    @Test
    public void menuOpensLoginAndAboutAndExitFinishes() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(main).clickMenuItem(R.id.login));
        assertEquals(LoginActivity.class.getName(), next(main));
        assertTrue(shadowOf(main).clickMenuItem(R.id.about));
        assertEquals(AboutActivity.class.getName(), next(main));
        assertTrue(shadowOf(main).clickMenuItem(R.id.exit));
        assertTrue(main.isFinishing());
    }

    @Test
    public void backTwiceWithinThreeSecondsEndsTheApp() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // A first back press only shows a hint and starts nothing.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("再按返回键退出应用", ShadowToast.getTextOfLatestToast());
        assertNull(next(main));

        // Waiting the full 3000 ms lets the window lapse, so the next press counts as a first
        // press again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertNull("the window closed after 3 s", next(main));

        // A press inside the window starts StartActivity with isFinish set. That is the path the
        // isFinish test shows ending the process.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        Intent exit = shadowOf(main).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), exit.getComponent().getClassName());
        assertTrue(exit.getBooleanExtra("isFinish", false));
    }

    @Test
    public void exitAppPluginEndsTheAppLikeTheSecondBack() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The WebView is a Cordova engine view, so its PluginManager can call the plugin directly
        // with a callback id and an empty JSON argument array, as page script would.
        WebView webView = (WebView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        ((CordovaWebViewEngine.EngineView) webView).getCordovaWebView().getPluginManager()
                .exec("AppMenuCordovaPlugin", "exitApp", "AppMenu1", "[]");
        Intent exit = shadowOf(main).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), exit.getComponent().getClassName());
        assertTrue(exit.getBooleanExtra("isFinish", false));
    }
}

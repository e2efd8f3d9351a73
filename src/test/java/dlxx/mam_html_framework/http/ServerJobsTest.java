/*
 * Runs the app's server jobs end to end through real activities under Robolectric: the startup
 * version check and its forced-update dialog, the Ajax plugin's four actions and their error
 * paths, the event-upload plugin, and the About screen's log report. Each test starts the
 * StubServer through TestSupport and builds the screen that triggers the job. It then checks both
 * what the server logged or stored and what the app saved, showed or started. main() builds a
 * fully set-up MainActivity, which sends a version check by itself, and versionChecks counts those
 * checks in the server log so a test can wait for a new one.
 */
package dlxx.mam_html_framework.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.TextView;

import dlxx.mam_html_framework.Acticity.AboutActivity;
import dlxx.mam_html_framework.Acticity.MainActivity;
import dlxx.mam_html_framework.Acticity.StartActivity;
import dlxx.mam_html_framework.R;
import dlxx.mam_html_framework.suger.activity.ApplicationUpdateDialogActivity;
import dlxx.mam_html_framework.suger.mode.ConfigModel;
import dlxx.mam_html_framework.suger.plugins.GetRequestHeaderCordovaPlugin;
import dlxx.mam_html_framework.suger.util.FusionCode;
import dlxx.mam_html_framework.suger.util.Logger;
import dlxx.mam_html_framework.suger.util.SQLiteUtils;
import dlxx.mam_html_framework.testing.AppTestRunner;
import dlxx.mam_html_framework.testing.TestSupport;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import org.apache.cordova.CordovaWebViewEngine;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The app's server jobs (version check, Ajax and event plugins, log report) against the stand-in server, each from its start. */
@RunWith(AppTestRunner.class)
public class ServerJobsTest {

    /**
     * Stopping the server here rather than inside each test keeps a failed assertion from leaving
     * it running.
     */
    @After
    public void stopServer() {
        TestSupport.stopServer();
    }

    private static MainActivity main() {
        // setup() takes the activity through create, start and resume, so its startup requests are
        // already under way when it returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static long versionChecks(StubServer server) {
        // The log can already hold checks from earlier tests, so callers take this count first and
        // then wait for it to grow.
        return server.logLines().stream().filter(l -> l.startsWith("version check")).count();
    }

    @Test
    public void newerApkOpensForcedUpdateDialog() throws Exception {
        // Publishing build 2 makes the server answer the version check with a newer build.
        TestSupport.server().publishApk(2, "2.0", "修复已知问题");
        MainActivity main = main();
        // peek leaves the intent in place, so getNextStartedActivity below can still take it.
        TestSupport.waitFor("update dialog", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent dialog = shadowOf(main).getNextStartedActivity();
        assertEquals(ApplicationUpdateDialogActivity.class.getName(), dialog.getComponent().getClassName());
        // The server's answer is stored in the config; update_url is DOWNLOAD_SERVER_HOST followed
        // by "app-2.apk".
        ConfigModel config = SQLiteUtils.getConfig();
        assertEquals("2", config.latest_version);
        assertEquals(FusionCode.Address.DOWNLOAD_SERVER_HOST + "app-2.apk", config.update_url);
        assertEquals("修复已知问题", config.update_content);
        assertEquals("2.0", config.last_version_name);
        assertEquals(2, config.is_update);

        // The dialog is built from the very intent MainActivity sent, so it shows what
        // MainActivity passed on.
        ApplicationUpdateDialogActivity d = Robolectric.buildActivity(ApplicationUpdateDialogActivity.class, dialog).setup().get();
        assertEquals(d.getString(R.string.update_dialog_title) + "2.0", ((TextView) d.findViewById(R.id.tv_electric_update_dialog_title)).getText().toString());
        assertEquals("修复已知问题", ((TextView) d.findViewById(R.id.tv_electic_update_content)).getText().toString());
        // Back does not close the dialog, so the forced update cannot be dismissed that way.
        d.onBackPressed();
        assertFalse(d.isFinishing());
        // Cancel instead starts StartActivity with isFinish set to true.
        d.findViewById(R.id.btn_eleectric_update_cancel).performClick();
        Intent quit = shadowOf(d).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), quit.getComponent().getClassName());
        assertTrue(quit.getBooleanExtra("isFinish", false));
    }

    @Test
    public void sameVersionOpensNothingAndNoNetworkToasts() throws Exception {
        StubServer server = TestSupport.server();
        // Build 1 is treated as not newer, so no dialog should open.
        server.publishApk(1, "1.0", "当前版本");
        long before = versionChecks(server);
        MainActivity main = main();
        TestSupport.waitFor("version check", () -> versionChecks(server) > before);
        // The pause and idle let the reply reach the main looper before the test asserts that
        // nothing was started.
        Thread.sleep(300);
        TestSupport.idle();
        assertNull(shadowOf(main).getNextStartedActivity());
        // latest_version stays empty, so the config is written only when a newer build is found.
        assertTrue(TextUtils.isEmpty(SQLiteUtils.getConfig().latest_version));

        // A second MainActivity built with no active default network shows the network-error
        // toast.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        main();
        assertEquals("网络异常，请稍候再试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ajaxPluginSendsParamsAndSignedHeaders() throws Exception {
        TestSupport.server();
        MainActivity main = main();
        TestSupport.Bridge bridge = new TestSupport.Bridge(main);
        // The arguments are the app code, JSON parameters whose values hold a space, &, =, # and
        // non-ASCII text that must survive encoding, and the server code.
        JSONArray args = new JSONArray().put("web").put("{\"page\":\"a b\",\"q\":\"x&y=z#新闻\",\"n\":\"1\"}").put("NEWS");
        for (String action : new String[]{"get", "post", "getJSON", "postJSON"}) {
            TestSupport.Result r = bridge.call("GetRequestHeaderCordovaPlugin", action, args);
            // Actions ending in JSON answer with a JSON object; the others answer with a string
            // that is parsed here.
            JSONObject echo = action.endsWith("JSON") ? r.json() : new JSONObject(r.string());
            // Actions starting with get must reach the server as GET, and the rest as POST.
            assertEquals(action, action.startsWith("get") ? "GET" : "POST", echo.getString("method"));
            assertEquals("a b", echo.getJSONObject("params").getString("page"));
            assertEquals("1", echo.getJSONObject("params").getString("n"));
            assertEquals("x&y=z#新闻", echo.getJSONObject("params").getString("q"));
            // The first argument becomes the APPCODE header and the third becomes APPSERVERCODE.
            assertEquals("web", echo.getString("APPCODE"));
            assertEquals("NEWS", echo.getString("APPSERVERCODE"));
            assertTrue(echo.getBoolean("hashOk"));
        }
        // A path the stand-in server answers with 404, then no server at all: both reach JavaScript as errors.
        Field appserver = GetRequestHeaderCordovaPlugin.class.getDeclaredField("appserver");
        appserver.setAccessible(true);
        appserver.set(((CordovaWebViewEngine.EngineView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0))
                .getCordovaWebView().getPluginManager().getPlugin("GetRequestHeaderCordovaPlugin"), FusionCode.Address.SERVER + "none");
        TestSupport.Result notFound = bridge.call("GetRequestHeaderCordovaPlugin", "get", args);
        assertFalse(notFound.success);
        // The 404 reaches JavaScript as the error payload "n404".
        assertEquals("n404", notFound.payload);
        TestSupport.stopServer();
        assertFalse(bridge.call("GetRequestHeaderCordovaPlugin", "getJSON", args).success);
    }

    @Test
    public void eventPluginUploadsItsThreeValues() throws Exception {
        StubServer server = TestSupport.server();
        // The server's event list can already hold entries, so the test reads the first one added
        // after this count.
        int before = server.events().size();
        ViewGroup content = (ViewGroup) main().findViewById(android.R.id.content);
        ((CordovaWebViewEngine.EngineView) content.getChildAt(0)).getCordovaWebView().getPluginManager()
                .exec("UserEventUploadCordovaPlugin", "htmlEventUpload", "cb1", "[\"2\",\"click\",\"news\"]");
        TestSupport.waitFor("event", () -> server.events().size() > before);
        Map<String, Object> event = server.events().get(before);
        // The three array values map in order to versionId, opt and funid.
        assertEquals("2", event.get("versionId"));
        assertEquals("click", event.get("opt"));
        assertEquals("news", event.get("funid"));
    }

    private static void writeLog(String line) {
        // File logging is switched on only for this one line, so no other log output ends up in
        // the file.
        Logger.WRITE_SDCARD_LOG = true;
        Logger.d("ReportTest", line);
        Logger.WRITE_SDCARD_LOG = false;
    }

    private static void report(AboutActivity about, String toast) throws Exception {
        about.findViewById(R.id.mReport).performClick();
        // Waits until the latest toast is exactly the expected text.
        TestSupport.waitFor(toast, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void reportButtonUploadsLogFile() throws Exception {
        StubServer server = TestSupport.server();
        int before = server.uploadedLogs().size();
        ActivityController<AboutActivity> screen = Robolectric.buildActivity(AboutActivity.class).setup();
        AboutActivity about = screen.get();
        File log = new File(Logger.LOG_FILE_PATH);
        writeLog("上报的日志行");
        report(about, "日志上报成功");
        // A successful upload deletes the local log file.
        assertFalse(log.exists());
        // The uploaded copy, read as UTF-8, contains the line that was written.
        assertTrue(new String(Files.readAllBytes(server.uploadedLogs().get(before).toPath()), "UTF-8").contains("上报的日志行"));

        // With the file gone, a second report shows the empty-log toast.
        report(about, "日志为空!");

        writeLog("服务器停止时的日志");
        TestSupport.stopServer();
        report(about, "日志上报失败");
        // A failed upload keeps the file.
        assertTrue(log.exists());

        // Leaving the screen before the upload answers: its reply must not reach the destroyed fragment.
        about.findViewById(R.id.mReport).performClick();
        // The screen is destroyed straight after the click; the pause and idle then let the late
        // reply arrive, and the test passes as long as nothing throws.
        screen.destroy();
        Thread.sleep(500);
        TestSupport.idle();
    }
}

/*
 * Exercises the update and download paths end to end. A stub HTTP server publishes APKs and HTML
 * bundles, and DownloadCallback checks versions against it. DownloadController and DownloadService
 * then fetch files into FusionField.appFloderDir and record rows in the downloads provider. Tests
 * call service() only when a download should actually run, so a download enqueued without it stays
 * queued. The helpers read what the tests assert on: the DownloadManager rows, the raw provider
 * row count, the started-activity queue and the server's request log. tearDown destroys the
 * service, waits out the download threads and replaces the server, so no test sees another's
 * leftovers.
 */
package dlxx.mam_html_framework.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import dlxx.mam_html_framework.Acticity.MainActivity;
import dlxx.mam_html_framework.Acticity.StartActivity;
import dlxx.mam_html_framework.R;
import dlxx.mam_html_framework.suger.activity.ApplicationUpdateDialogActivity;
import dlxx.mam_html_framework.suger.manager.DownloadCallback;
import dlxx.mam_html_framework.suger.manager.DownloadController;
import dlxx.mam_html_framework.suger.mode.ConfigModel;
import dlxx.mam_html_framework.suger.service.DownloadService;
import dlxx.mam_html_framework.suger.util.FusionCode;
import dlxx.mam_html_framework.suger.util.FusionField;
import dlxx.mam_html_framework.suger.util.SQLiteUtils;
import dlxx.mam_html_framework.suger.util.downloadutil.Downloads;
import dlxx.mam_html_framework.testing.AppTestRunner;
import dlxx.mam_html_framework.testing.TestSupport;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(AppTestRunner.class)
public class DownloadTest {

    /**
     * The MIME type Android uses for APK files. The installer intent must carry it.
     */
    private static final String APK = "application/vnd.android.package-archive";

    private Application app;
    private StubServer server;
    /**
     * Set only by service(), so tearDown destroys a service only in tests that started one.
     */
    private ServiceController<DownloadService> service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        server = TestSupport.server();
    }

    /** Ends the service and lets its threads finish, so none reaches the next test's provider. */
    @After
    public void tearDown() throws Exception {
        if (service != null) {
            service.destroy();
        }
        // Threads are found by their "Download " name prefix.
        TestSupport.waitFor("download threads ended", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().startsWith("Download ")));
        // a fresh server for the next test: nothing published for Application's bundle check
        TestSupport.stopServer();
    }

    /** Runs DownloadService as the host would after DownloadController.initialize's startService. */
    private void service() {
        // startCommand(0, 1) delivers the first start with id 1. The alarm test later sends id 2
        // to this same service.
        service = Robolectric.buildService(DownloadService.class).create().startCommand(0, 1);
    }

    private void clickUpdate(boolean forced) {
        // isNeedUpdate marks the update as forced. In the tests below a forced update also ends
        // the app through StartActivity's isFinish extra.
        Intent intent = new Intent(app, ApplicationUpdateDialogActivity.class).putExtra("isNeedUpdate", forced);
        ApplicationUpdateDialogActivity dialog = Robolectric
                .buildActivity(ApplicationUpdateDialogActivity.class, intent).setup().get();
        dialog.findViewById(R.id.btn_eleectric_update_ok).performClick();
    }

    /** The version check against the published APK: stores update_url and makes the update forced. */
    private void checkAppVersion() throws Exception {
        server.publishApk(2, "2.0", "修复问题");
        DownloadCallback.getInstance(app).checkAppVersion();
        // The check runs in the background, so this polls until the stored update_url points at
        // the published version 2 APK.
        TestSupport.waitFor("update_url", () -> String.valueOf(SQLiteUtils.getConfig().update_url).endsWith("app-2.apk"));
    }

    /** The activities started so far, in the order they were started. */
    private List<Intent> started() {
        List<Intent> started = new ArrayList<Intent>();
        // The shadow hands back the newest start first. Inserting each one at the front restores
        // start order, and the loop leaves the queue empty for the next call.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            started.add(0, i);
        }
        return started;
    }

    /** Rows of DownloadManager.query as "status/reason/local_uri". */
    private static List<String> downloads() {
        List<String> rows = new ArrayList<String>();
        // Each row becomes status, reason and local URI joined by slashes, so one string
        // comparison checks all three.
        Cursor c = DownloadController.queryAllDownloads();
        while (c.moveToNext()) {
            rows.add(c.getInt(c.getColumnIndex("status")) + "/" + c.getInt(c.getColumnIndex("reason")) + "/"
                    + c.getString(c.getColumnIndex("local_uri")));
        }
        c.close();
        return rows;
    }

    /** Rows in the provider, removed ones included. */
    private int providerRows() {
        // A count of 0 here means a failed or removed download was deleted from the provider, not
        // just hidden from queries.
        Cursor c = app.getContentResolver().query(Downloads.getAllDownloadsContentUri(), null, null, null, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    /** Records the progress and errors DownloadController reports. */
    private static class Events implements DownloadController.OnDownloadCallback {
        /**
         * Copy-on-write lists, because callbacks may arrive on other threads while the test thread
         * reads them.
         */
        final List<String> errors = new CopyOnWriteArrayList<String>();
        final List<Integer> progress = new CopyOnWriteArrayList<Integer>();

        public void onDownloadProgress(long id, int percent) {
            progress.add(percent);
        }

        public void onDownloadComplete(long id, int status) {
        }

        public void onDownloadError(long id, int errorNo) {
            errors.add(String.valueOf(errorNo));
        }

        public void onDownloadPaused(long id, String appId) {
        }

        public void onDownloadStateChanged(NetworkInfo info) {
        }
    }

    /** Requests the server logged that start with the given text, e.g. "GET /download/". */
    private long requests(String start) {
        return server.logLines().stream().filter(l -> l.startsWith(start)).count();
    }

    @Test
    public void updateButtonDownloadsTheApkAndOpensTheInstaller() throws Exception {
        checkAppVersion();
        service();
        clickUpdate(true);

        // The forced update starts the installer first and then the isFinish exit. Once the exit
        // is the newest start, both have happened.
        TestSupport.waitFor("installer, then the forced update's exit", () -> {
            Intent last = shadowOf(app).peekNextStartedActivity();
            return last != null && last.getBooleanExtra("isFinish", false);
        });
        List<Intent> started = started();
        // Index 1 is the second start, the exit through StartActivity; index 0 is the installer.
        assertEquals(StartActivity.class.getName(), started.get(1).getComponent().getClassName());
        File apk = new File(FusionField.appFloderDir, "app-2.apk");
        Intent install = started.get(0);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals(APK, install.getType());
        assertArrayEquals(Files.readAllBytes(server.apkFile().toPath()), Files.readAllBytes(apk.toPath()));
        // The download request carried the version "2" that the version check found.
        assertEquals("2", server.lastHeaders("/download/app-2.apk").get("version"));
        // Status 8 is DownloadManager's successful status with reason 0, and its local URI is the
        // saved APK.
        assertEquals("[8/0/" + Uri.fromFile(apk) + "]", downloads().toString());
    }

    @Test
    public void apkAlreadyInAppsFolderInstallsWithoutDownloading() throws Exception {
        checkAppVersion();
        File apk = new File(FusionField.appFloderDir, "saved.apk");
        Files.write(apk.toPath(), new byte[] { 1 });
        PackageManager pm = app.getPackageManager();
        PackageInfo own = shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName());
        // The running app gets a signature here so the saved archive can be given the same one
        // below.
        own.signatures = new Signature[] { new Signature("0a0b") };
        PackageInfo saved = new PackageInfo();
        saved.packageName = app.getPackageName();
        saved.versionCode = 2;
        saved.signatures = own.signatures;
        // The archive reports the app's own package at versionCode 2 with matching signatures. The
        // update button then installs this file instead of downloading.
        shadowOf(pm).setPackageArchiveInfo(apk.getPath(), saved);

        clickUpdate(false);
        Intent install = started().get(0);
        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals(APK, install.getType());
        // is_downloading stays 0 because no download was queued.
        assertEquals("no download started", 0, SQLiteUtils.getConfig().is_downloading);
    }

    @Test
    public void updateButtonWhileDownloadingShowsToast() throws Exception {
        checkAppVersion();
        // There is no service() call here, so the download is queued but never runs.
        clickUpdate(false);
        TestSupport.waitFor("queued download", () -> downloads().size() == 1);
        // Status 1 is DownloadManager's pending status, with no local URI yet.
        assertEquals("[1/0/null]", downloads().toString());

        clickUpdate(false);
        assertEquals(app.getString(R.string.downloadint_new_client), ShadowToast.getTextOfLatestToast());
        // A short pause gives any second enqueue time to appear before the row count is checked.
        Thread.sleep(200);
        assertEquals(1, downloads().size());
    }

    @Test
    public void newerHtmlBundleIsUnpackedAndShownSameVersionFetchesNothing() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = (WebView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        service();
        // Publishes bundle version "2", built from the stub server's web folder.
        server.publishBundle("2", "2.0", new File("stubs/server/data/web"));
        DownloadCallback.getInstance(app).checkHtmlVersionbackground();

        // The wait needs both the WebView load and the unpacked cordova.js, so it passes only once
        // the bundle is both extracted and shown.
        TestSupport.waitFor("bundle shown", () -> shadowOf(web).getLastLoadedUrl().endsWith("web/index.html")
                && new File(SQLiteUtils.getConfig().html_address, "cordova.js").isFile());
        ConfigModel config = SQLiteUtils.getConfig();
        assertEquals("2", config.html_version);
        assertEquals("file://" + config.html_address + "index.html", shadowOf(web).getLastLoadedUrl());
        assertEquals(FusionField.appFloderDir + "/web/", config.html_address);
        assertEquals(1, requests("GET /download/bundle-2.zip"));

        // Counting the version checks first lets the wait below expect exactly one more.
        long checks = requests("POST /category/detailV2.do");
        DownloadCallback.getInstance(app).checkHtmlVersionbackground();
        TestSupport.waitFor("second check", () -> requests("POST /category/detailV2.do") == checks + 1);
        // A short pause lets any download the second check might start reach the server. The
        // totals then show the same version fetched nothing more.
        Thread.sleep(200);
        assertEquals(1, requests("GET /download/"));
        assertEquals(1, downloads().size());
    }

    @Test
    public void failedDownloadsReachOnDownloadErrorAndAreRemoved() throws Exception {
        Events events = new Events();
        DownloadController.registerDownloadCallback(events);
        final List<String> errors = events.errors;
        checkAppVersion();
        ConfigModel config = SQLiteUtils.getConfig();
        // Points the stored URL at a file the server lacks, so the download gets a 404.
        config.update_url = FusionCode.Address.DOWNLOAD_SERVER_HOST + "missing.apk";
        SQLiteUtils.updateConfig(config);
        service();

        clickUpdate(true);
        TestSupport.waitFor("404 removed", () -> errors.size() == 1 && providerRows() == 0
                && SQLiteUtils.getConfig().is_downloading == 0);
        assertEquals("[404]", errors.toString());
        // Even a failed forced update ends the app.
        assertTrue("forced update ends the app", started().get(0).getBooleanExtra("isFinish", false));

        // With the server stopped, the same click fails without any HTTP status and gives the
        // second error code.
        TestSupport.stopServer();
        clickUpdate(true);
        TestSupport.waitFor("server down removed", () -> errors.size() == 2 && providerRows() == 0
                && SQLiteUtils.getConfig().is_downloading == 0);
        assertEquals("[404, 1004]", errors.toString());
        // A task that throws is handed to the download pool. The recovery below shows later
        // downloads still run.
        DownloadController.executeDownloadTask(() -> {
            throw new IllegalStateException("a failed enqueue leaves the pool to the next download");
        });

        // the server is back: the next start's version check, then the update button downloads and installs
        server = TestSupport.server();
        // The new check writes the real update_url back over the missing one.
        checkAppVersion();
        // Drains the intents left over from the failed attempts, so the wait below sees only new
        // ones.
        started();
        clickUpdate(true);
        File apk = new File(FusionField.appFloderDir, "app-2.apk");
        // started() drains the queue on each poll, so the installer intent is matched in whichever
        // batch it shows up.
        TestSupport.waitFor("installer", () -> started().stream().anyMatch(i -> Uri.fromFile(apk).equals(i.getData())));
        assertArrayEquals(Files.readAllBytes(server.apkFile().toPath()), Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void withoutNetworkDownloadWaitsAndTheAlarmResumesIt() throws Exception {
        checkAppVersion();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // Runs a version check with no network before the download is queued.
        DownloadCallback.getInstance(app).doCheckApkUpdate(null);
        service();
        DownloadController.loadUrl(app, SQLiteUtils.getConfig().update_url, "2", false);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        TestSupport.waitFor("wake-up alarm", () -> alarms.peekNextScheduledAlarm() != null);
        // Status 4 with reason 2 is DownloadManager's paused-waiting-for-network row, and nothing
        // has been saved yet.
        assertEquals("[4/2/null]", downloads().toString());
        Cursor c = DownloadController.queryAllDownloads();
        c.moveToFirst();
        assertEquals("Download paused", DownloadController.statusMessage(c));
        c.close();
        // The downloading state stays true while the row waits.
        assertTrue(DownloadCallback.getInstance(app).getDownloadingState());
        assertEquals(0, requests("GET /download/"));

        shadowOf(cm).setActiveNetworkInfo(network);
        // Clearing earlier service starts makes sure the start read below comes from the alarm.
        shadowOf(app).clearStartedServices();
        // Firing the alarm with the network restored starts DownloadService, as the next lines
        // check.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        TestSupport.idle();
        Intent wakeUp = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), wakeUp.getComponent().getClassName());

        // The second start command, id 2, is what lets the service resume the paused row.
        service.startCommand(0, 2);
        TestSupport.waitFor("downloaded", () -> downloads().get(0).startsWith("8/0/"));
        assertFalse(DownloadCallback.getInstance(app).getDownloadingState());
        long checks = requests("POST /app/getAppVersion.do"); // the offline check did not block this one
        DownloadCallback.getInstance(app).checkApkUpdate(null);
        TestSupport.waitFor("version check", () -> requests("POST /app/getAppVersion.do") == checks + 1);
    }

    @Test
    public void apkProgressNotificationThenTruncatedBodyFails() throws Exception {
        // A raw socket on a free local port gives the test full control over the response.
        final ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        final CountDownLatch drop = new CountDownLatch(1);
        new Thread(() -> {
            try (Socket s = socket.accept()) {
                BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream()));
                // Reads request header lines up to the blank line that ends them.
                while (!request.readLine().isEmpty()) {
                    // the request headers
                }
                OutputStream out = s.getOutputStream();
                // Declares 20000 bytes but sends only 8192, then holds the connection until drop
                // is released. This keeps the download open with partial progress.
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + APK + "\r\nContent-Length: 20000\r\n\r\n").getBytes());
                out.write(new byte[8192]);
                out.flush();
                drop.await();
            } catch (Exception e) {
                // the test fails on its own waits
            }
        }).start();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        service();
        DownloadController.loadUrl(app, "http://127.0.0.1:" + socket.getLocalPort() + "/d/app.apk", "3", false);

        // Waits for a single notification whose progress extra is above 0.
        TestSupport.waitFor("progress notification", () -> shadowOf(nm).getAllNotifications().size() == 1
                && shadowOf(nm).getAllNotifications().get(0).extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("app.apk", n.extras.getString(Notification.EXTRA_TITLE));
        // The partial file sits under its final name while downloading.
        File part = new File(FusionField.appFloderDir, "app.apk");
        assertTrue(part.exists());
        // a download still sizing itself, listed first, leaves the others' progress reported
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // Nothing ever accepts on the silent socket, so this second download never learns its
        // size.
        DownloadController.loadUrl(app, "http://127.0.0.1:" + silent.getLocalPort() + "/d/b.apk", "3", false);
        TestSupport.waitFor("second row", () -> providerRows() == 2);
        Events events = new Events();
        DownloadController.registerDownloadCallback(events);
        // A change notice on the provider URI makes the controller report progress to registered
        // callbacks. Getting any report shows the sizing row does not block the first row's
        // report.
        app.getContentResolver().notifyChange(Downloads.getAllDownloadsContentUri(), null);
        TestSupport.waitFor("progress", () -> !events.progress.isEmpty());
        DownloadController.unregisterDownloadCallback(events);
        silent.close();

        // Releasing the latch ends the response after 8192 of the declared 20000 bytes, so the
        // download fails.
        drop.countDown();
        // The failed row is deleted, its notification is removed and the partial file is deleted.
        TestSupport.waitFor("failed and removed", () -> providerRows() == 0);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        assertFalse(part.exists());
        socket.close();
    }

    @Test
    public void sameUrlTwiceGetsNumberedFileAndRemoveDeletesIt() throws Exception {
        server.publishApk(4, "4.0", "");
        String url = FusionCode.Address.DOWNLOAD_SERVER_HOST + "app-4.apk";
        service();
        DownloadController.loadUrl(app, url, "4", false);
        // Waits for the first download to finish with status 8 before asking again for the same
        // URL.
        TestSupport.waitFor("first", () -> downloads().size() == 1 && downloads().get(0).startsWith("8/"));
        DownloadController.loadUrl(app, url, "4", false);
        TestSupport.waitFor("second", () -> downloads().size() == 2 && downloads().get(0).startsWith("8/"));

        File first = new File(FusionField.appFloderDir, "app-4.apk");
        // The second download of the same URL gets "-1" before the extension because app-4.apk
        // already exists.
        File second = new File(FusionField.appFloderDir, "app-4-1.apk");
        // The newer download is listed first.
        assertEquals("[8/0/" + Uri.fromFile(second) + ", 8/0/" + Uri.fromFile(first) + "]", downloads().toString());
        assertArrayEquals(Files.readAllBytes(first.toPath()), Files.readAllBytes(second.toPath()));

        Cursor c = DownloadController.queryAllDownloads();
        // The last row is the older download, the one saved as app-4.apk.
        c.moveToLast();
        DownloadController.removeDownloadById(c.getLong(c.getColumnIndex("_id")));
        c.close();
        // Removing by id deletes both the provider row and its file.
        TestSupport.waitFor("removed", () -> providerRows() == 1 && !first.exists());
        assertEquals("[8/0/" + Uri.fromFile(second) + "]", downloads().toString());
    }
}

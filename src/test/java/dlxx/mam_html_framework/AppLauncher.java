package dlxx.mam_html_framework;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import dlxx.mam_html_framework.Acticity.MainActivity;
import dlxx.mam_html_framework.Acticity.StartActivity;
import dlxx.mam_html_framework.suger.activity.ApplicationUpdateDialogActivity;
import dlxx.mam_html_framework.suger.service.DownloadService;
import dlxx.mam_html_framework.testing.AppTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * Starts the app in Robolectric as the launcher does, with the stand-in server publishing
 * stubs/server/data, and prints what a person would see until the version check and the bundle
 * check have settled. Run on its own (see README); it is not part of the test run.
 */
@RunWith(AppTestRunner.class)
public class AppLauncher {

    private static final long QUIET_MS = 8000;
    private static final long MAX_MS = 90000;

    private final List<MainActivity> mains = new ArrayList<MainActivity>();
    private final Map<MainActivity, String> pages = new HashMap<MainActivity, String>();
    private ServiceController<DownloadService> service;
    private int startId;
    private int toasts;
    private int dialogs;
    private boolean ended;

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start(Integer.getInteger("dlxx.server.port", 8765), new File("stubs/server/data"));
        try {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClass(RuntimeEnvironment.getApplication(), StartActivity.class);
            open(launch);
            long start = System.currentTimeMillis();
            long lastEvent = start;
            while (!ended && System.currentTimeMillis() - lastEvent < QUIET_MS
                    && System.currentTimeMillis() - start < MAX_MS) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
                if (follow()) {
                    lastEvent = System.currentTimeMillis();
                }
            }
            System.out.println("[app] settled");
        } finally {
            server.stop();
        }
    }

    private void open(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        if (name.equals(StartActivity.class.getName()) && intent.getBooleanExtra("isFinish", false)) {
            System.out.println("[app] StartActivity with isFinish: the app ends");
            ended = true;
            return;
        }
        System.out.println("[app] screen opens: " + name.substring(name.lastIndexOf('.') + 1));
        Activity activity = (Activity) Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent)
                .setup().get();
        if (activity instanceof MainActivity) {
            mains.add((MainActivity) activity);
        }
        if (activity instanceof ApplicationUpdateDialogActivity) {
            System.out.println("[app]   " + text(activity, R.id.tv_electric_update_dialog_title) + " / "
                    + text(activity, R.id.tv_electic_update_content));
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens what the app started, drives the download service, reports pages, toasts and dialogs. */
    private boolean follow() throws Exception {
        boolean event = false;
        Intent next;
        while (!ended && (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            event = true;
            if (Intent.ACTION_VIEW.equals(next.getAction())) {
                System.out.println("[app] package installer opens " + next.getData() + " (" + next.getType() + ")");
            } else {
                open(next);
            }
        }
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            event = true;
            if (service == null) {
                System.out.println("[app] download service starts");
                service = Robolectric.buildService(DownloadService.class, started).create();
            }
            service.startCommand(0, ++startId);
        }
        for (MainActivity main : mains) {
            WebView webView = (WebView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
            String url = shadowOf(webView).getLastLoadedUrl();
            if (url != null && !url.equals(pages.get(main))) {
                pages.put(main, url);
                System.out.println("[app] MainActivity loads " + url);
                shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
                event = true;
            }
        }
        List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toasts < shown.size(); toasts++) {
            System.out.println("[app] toast: " + ShadowToast.getTextOfLatestToast());
            event = true;
        }
        List<Dialog> open = ShadowDialog.getShownDialogs();
        for (; dialogs < open.size(); dialogs++) {
            System.out.println("[app] dialog shows: " + open.get(dialogs));
            event = true;
        }
        return event;
    }
}

package dlxx.mam_html_framework.testing;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;

import java.util.concurrent.Callable;

import org.apache.cordova.CordovaActivity;
import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.StubServer;

/** Shared test plumbing: the stand-in server, waiting on the app's threads, Cordova's bridge. */
public final class TestSupport {

    private static StubServer server;

    private TestSupport() {
    }

    /** The stand-in server on the port FusionCode points at, started once; it publishes nothing until a test does. */
    public static synchronized StubServer server() {
        if (server == null) {
            // The port comes from the system property dlxx.server.port and defaults to 8765.
            server = StubServer.start(Integer.getInteger("dlxx.server.port", 8765), null);
        }
        return server;
    }

    /** Stops the server; the next server() starts a fresh one. */
    public static synchronized void stopServer() {
        if (server != null) {
            server.stop();
            // Setting the field to null makes the next server() start a new server instead of
            // returning the stopped one.
            server = null;
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper while the app's worker threads run, until the condition holds (10 s at most). */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The deadline is wall-clock time, so the limit counts time spent in idle() and in the
        // condition.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Tasks the workers posted to the main looper run before each check, so conditions
            // that depend on them can become true.
            idle();
            if (condition.call()) {
                return;
            }
            // The pause leaves the worker threads time to progress between polls.
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** A plugin result as the bridge encodes it: success flag, status and payload. */
    public static final class Result {
        public final boolean success;
        public final String payload;

        Result(boolean success, String payload) {
            this.success = success;
            this.payload = payload;
        }

        /** The payload of a JSON object result. */
        public JSONObject json() throws Exception {
            // The payload is the failure message, so an error result fails here even when its
            // payload is JSON.
            assertTrue(payload, success && payload.startsWith("{"));
            return new JSONObject(payload);
        }

        /** The payload of a string result, without its type mark. */
        public String string() {
            // The success flag is not checked here. For example, "sabc" gives "abc".
            assertTrue(payload, payload.startsWith("s"));
            return payload.substring(1);
        }
    }

    /** Calls a plugin the way cordova.js does, through the web view's prompt bridge on a running CordovaActivity. */
    public static final class Bridge {
        private final WebView webView;
        private final String secret;
        private int calls;

        public Bridge(CordovaActivity activity) {
            // The web view is taken to be the first child of the content view.
            ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
            webView = (WebView) content.getChildAt(0);
            // The answer is the bridge secret that every gap: and gap_poll: call must carry.
            // parseInt in call() needs it to be numeric.
            secret = prompt("", "gap_init:0");
        }

        private String prompt(String message, String defaultValue) {
            // answer[0] stays null unless the chrome client completes the result before onJsPrompt
            // returns.
            final String[] answer = new String[1];
            JsPromptResult result = new JsPromptResult(new JsResult.ResultReceiver() {
                @Override
                public void onJsResultComplete(JsResult r) {
                    answer[0] = ((JsPromptResult) r).getStringResult();
                }
            });
            webView.getWebChromeClient().onJsPrompt(webView, "file:///android_asset/news/index.html", message,
                    defaultValue, result);
            return answer[0];
        }

        /** Sends the call, then idles and polls until the plugin answers it (10 s at most). */
        public Result call(String service, String action, JSONArray args) throws Exception {
            // Ids are unique per Bridge, for example "Foo1" and then "Foo2", so answers to earlier
            // calls are not mistaken for this one.
            String callbackId = service + (++calls);
            // The reply to the call itself may already carry the answer when the plugin answered
            // synchronously.
            String pending = prompt(args.toString(), "gap:" + new JSONArray().put(Integer.parseInt(secret))
                    .put(service).put(action).put(callbackId));
            long end = System.currentTimeMillis() + 10000;
            while (true) {
                Result r = find(pending, callbackId);
                if (r != null) {
                    return r;
                }
                if (System.currentTimeMillis() > end) {
                    fail("no answer from " + service + "." + action);
                }
                Thread.sleep(20);
                idle();
                String polled = prompt("", "gap_poll:" + secret);
                // A null poll becomes empty text, which find reads as no messages.
                pending = polled == null ? "" : polled;
            }
        }

        /** Finds the message for callbackId among packed messages "len message len message ...". */
        private static Result find(String packed, String callbackId) {
            int i = 0;
            while (packed != null && i < packed.length()) {
                // Malformed packing, such as a missing space or a length past the end, throws
                // instead of returning null.
                int space = packed.indexOf(' ', i);
                int len = Integer.parseInt(packed.substring(i, space));
                String msg = packed.substring(space + 1, space + 1 + len);
                // Messages for other callback ids are skipped and not kept. For example, "12 S01
                // Foo1 sok" holds msg "S01 Foo1 sok", a success whose payload is "sok".
                i = space + 1 + len;
                String[] parts = msg.split(" ", 3);
                if (parts.length == 3 && parts[1].equals(callbackId)) {
                    return new Result(parts[0].charAt(0) == 'S', parts[2]);
                }
            }
            return null;
        }
    }
}

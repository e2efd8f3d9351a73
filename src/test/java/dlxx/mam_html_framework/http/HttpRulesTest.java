/*
 * Tests the rules the HTTP layer rests on, run against real local servers. It checks that
 * TaskQueue caps how many tasks run at once, that it cancels waiting and running tasks, and that
 * its workers recover after an interrupt or an exception. It checks the callback sequence
 * HttpConnectionTask produces for a redirect, a bad status, an unreachable host and a malformed
 * URL, and the headers and token a data request carries. Blocking tasks share one latch and two
 * counters, so a test can hold workers busy, measure how many ran together and release them all at
 * once. Recorder turns each listener callback into a string, so a whole ordered sequence can be
 * compared in one assertion.
 */
package dlxx.mam_html_framework.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;

import com.sun.net.httpserver.HttpServer;

import dlxx.mam_html_framework.suger.http.https.HttpConnectionTask;
import dlxx.mam_html_framework.suger.http.https.HttpMsg;
import dlxx.mam_html_framework.suger.http.https.IDataHttpListener;
import dlxx.mam_html_framework.suger.http.https.IHttpListener;
import dlxx.mam_html_framework.suger.http.serverinterface.GetAppVersion;
import dlxx.mam_html_framework.suger.util.FusionCode;
import dlxx.mam_html_framework.suger.util.FusionField;
import dlxx.mam_html_framework.suger.util.threadpool.TaskHandle;
import dlxx.mam_html_framework.suger.util.threadpool.TaskObject;
import dlxx.mam_html_framework.suger.util.threadpool.TaskQueue;
import dlxx.mam_html_framework.testing.AppTestRunner;
import dlxx.mam_html_framework.testing.TestSupport;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.Header;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.StubServer;

/** The rules the HTTP layer rests on: the task queue, HttpConnectionTask's answers, HttpDataBase's headers. */
@RunWith(AppTestRunner.class)
public class HttpRulesTest {

    /**
     * Runs after every test, failed ones included, so a server started by one test never stays up
     * into the next.
     */
    @After
    public void stopServer() {
        TestSupport.stopServer();
    }

    /** Runs until released; counts who runs at once and notes interrupts and cancels. */
    private static class Blocking implements TaskObject {
        /**
         * One countDown lets every task waiting on this latch return; a latch built with zero
         * makes the task finish at once.
         */
        final CountDownLatch release;
        /**
         * Shared by all tasks of a test: raised on entry and lowered in the finally block, so it
         * holds how many tasks are inside runTask right now.
         */
        final AtomicInteger running;
        /**
         * Highest value running ever reached; the cancel test passes the same counter as both
         * running and peak, where neither number is checked.
         */
        final AtomicInteger peak;
        /**
         * volatile because a worker thread writes these flags while the test thread polls them
         * through waitFor.
         */
        volatile boolean ran, interrupted, cancelled;

        Blocking(CountDownLatch release, AtomicInteger running, AtomicInteger peak) {
            this.release = release;
            this.running = running;
            this.peak = peak;
        }

        @Override
        public void runTask() throws InterruptedException {
            ran = true;
            // The new count is folded into peak with max, so two tasks that enter together leave
            // peak at 2: running goes 0, 1, 2 and the second task stores max(1, 2).
            peak.accumulateAndGet(running.incrementAndGet(), Math::max);
            try {
                release.await();
            } catch (InterruptedException e) {
                // The interrupt is noted and then rethrown, so the queue still sees the task end
                // by interruption instead of a normal return.
                interrupted = true;
                throw e;
            } finally {
                // In finally so the count drops whether the task was released or interrupted.
                running.decrementAndGet();
            }
        }

        @Override
        public void onCancelTask() {
            // The cancel test checks this flag for both a waiting task and a running one.
            cancelled = true;
        }
    }

    @Test
    public void queueRunsNoMoreThanItsMaximumAtOnce() throws Exception {
        // At most two tasks run at once.
        TaskQueue queue = new TaskQueue(2);
        CountDownLatch release = new CountDownLatch(1);
        AtomicInteger running = new AtomicInteger();
        AtomicInteger peak = new AtomicInteger();
        TaskHandle[] h = new TaskHandle[4];
        Blocking[] tasks = new Blocking[4];
        // All four tasks wait on the same latch, so only the queue's limit decides how many of
        // them start.
        for (int i = 0; i < 4; i++) {
            tasks[i] = new Blocking(release, running, peak);
            h[i] = queue.addTask(tasks[i]);
        }
        TestSupport.waitFor("two running", () -> tasks[0].ran && tasks[1].ran);
        // The pause gives the queue time to start a third task if it would, so the WAITING checks
        // below do not pass merely by running early.
        Thread.sleep(200);
        assertEquals(TaskHandle.TASK_STATE_RUNNING, h[1].getState());
        assertEquals(TaskHandle.TASK_STATE_WAITING, h[2].getState());
        assertEquals(TaskHandle.TASK_STATE_WAITING, h[3].getState());
        // A single countDown releases every task; as the first two end, the last two start and
        // return at once.
        release.countDown();
        TestSupport.waitFor("all finished", () -> Arrays.stream(h).allMatch(x -> x.getState() == TaskHandle.TASK_STATE_FINISHED));
        // A peak of exactly 2 shows the cap held while all four tasks went through.
        assertEquals(2, peak.get());
    }

    @Test
    public void cancelDropsWaitingTaskAndInterruptsRunningOne() throws Exception {
        // A single slot, so b can only wait behind a.
        TaskQueue queue = new TaskQueue(1);
        AtomicInteger count = new AtomicInteger();
        Blocking a = new Blocking(new CountDownLatch(1), count, count);
        Blocking b = new Blocking(new CountDownLatch(1), count, count);
        TaskHandle ha = queue.addTask(a);
        TaskHandle hb = queue.addTask(b);
        TestSupport.waitFor("a running", () -> a.ran);

        // Cancelling a waiting task returns true, sets CANCEL and calls onCancelTask.
        assertTrue(hb.cancel());
        assertEquals(TaskHandle.TASK_STATE_CANCEL, hb.getState());
        assertTrue(b.cancelled);
        // Cancelling the running task interrupts its thread and sets CANCELRUNNING instead of
        // CANCEL.
        assertTrue(ha.cancel());
        TestSupport.waitFor("a interrupted", () -> a.interrupted);
        assertEquals(TaskHandle.TASK_STATE_CANCELRUNNING, ha.getState());
        assertTrue(a.cancelled);

        // the interrupted worker leaves; a new one takes the next task
        TaskHandle hc = queue.addTask(new Blocking(new CountDownLatch(0), count, count));
        // Its latch starts at zero, so c ends as soon as a worker takes it.
        TestSupport.waitFor("c finished", () -> hc.getState() == TaskHandle.TASK_STATE_FINISHED);
        // Even after the queue moved on, b never ran: a cancelled waiting task is dropped for
        // good.
        assertFalse(b.ran);
        // A finished task can no longer be cancelled.
        assertFalse(hc.cancel());

        // a task that throws ends; its worker takes the next task
        TaskHandle hd;
        synchronized (queue) {
            queue.addTask(new TaskObject() {
                // The exception leaves runTask; the test only passes if the queue keeps going
                // afterwards.
                public void runTask() { throw new IllegalStateException(); }
                public void onCancelTask() { }
            });
            hd = queue.addTask(new Blocking(new CountDownLatch(0), count, count));
        }
        // With one slot, d reaching FINISHED shows the slot came free after the exception.
        TestSupport.waitFor("d finished", () -> hd.getState() == TaskHandle.TASK_STATE_FINISHED);
    }

    /** Notes each callback of a connection or data request. */
    private static class Recorder implements IHttpListener, IDataHttpListener {
        /**
         * A copy-on-write list, because the data request's callbacks can arrive on another thread
         * while the test polls this list.
         */
        final List<String> calls = new CopyOnWriteArrayList<String>();

        public void onConnSuccess(Handler h, byte[] data, String charset) { calls.add("success " + new String(data)); }
        /**
         * Errors keep only their type code, so a test can compare them against HttpMsg constants;
         * the data listener's errors use the same format.
         */
        public void onConnError(Handler h, int type, String msg) { calls.add("error " + type); }
        public void onRedirect(Handler h, String url) { calls.add("redirect " + url); }
        public void onReceiveHeaders(Handler h, Header[] headers) { calls.add("headers"); }
        public void onReceiveData(Object data) { calls.add("data"); }
        public void onReceiveError(int code, String msg) { calls.add("error " + code); }
        public void onNetNotConnected(int code, String msg) { calls.add("no network"); }
        public void onReceiveHeaders(Header[] headers) { calls.add("headers"); }
    }

    @Test
    public void redirectIsReportedWithItsLocation() throws Exception {
        // Port 0 lets the system pick a free port, which the absolute redirect target is then
        // built from.
        HttpServer moved = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String target = "http://127.0.0.1:" + moved.getAddress().getPort() + "/new";
        moved.createContext("/", ex -> {
            // "/rel" gets the relative Location "/new" and every other path gets the absolute
            // target, so both cases should report the same URL.
            ex.getResponseHeaders().set("Location", ex.getRequestURI().getPath().equals("/rel") ? "/new" : target);
            // 302 with length -1 sends the status and no body.
            ex.sendResponseHeaders(302, -1);
            ex.close();
        });
        moved.start();
        try {
            Recorder r = new Recorder();
            HttpConnectionTask task = new HttpConnectionTask("127.0.0.1:" + moved.getAddress().getPort() + "/old", r);
            task.setRequestEntity("{}".getBytes());
            // runTask is called straight on the test thread, so every callback is recorded before
            // it returns and no waiting is needed.
            task.runTask();
            // Headers come first, then exactly one redirect, with no success callback after it.
            assertEquals(Arrays.asList("headers", "redirect " + target), r.calls);

            // a relative Location keeps the server's port
            r = new Recorder();
            task = new HttpConnectionTask("127.0.0.1:" + moved.getAddress().getPort() + "/rel", r);
            task.setRequestEntity("{}".getBytes());
            task.runTask();
            // "/new" is resolved against the requested host and port, giving the same string as
            // the absolute target.
            assertEquals(Arrays.asList("headers", "redirect " + target), r.calls);
        } finally {
            moved.stop(0);
        }
    }

    @Test
    public void badStatusAndUnreachableServerReportErrors() throws Exception {
        TestSupport.server();
        Recorder r = new Recorder();
        // A path the server does not know: headers arrive, then a bad-response-code error.
        new HttpConnectionTask(FusionCode.Address.SERVER + "no/such.do", r).runTask();
        assertEquals(Arrays.asList("headers", "error " + HttpMsg.ERROR_BAD_RESPONSE_CODE), r.calls);

        TestSupport.stopServer();
        r = new Recorder();
        new HttpConnectionTask(FusionCode.Address.SERVER + "app/getAppVersion.do", r).runTask();
        // With the server stopped, no headers callback happens at all, only the network error.
        assertEquals(Arrays.asList("error " + HttpMsg.ERROR_NETWORK), r.calls);

        // a URL that is no valid URI is reported, not thrown
        r = new Recorder();
        // The space in the path makes the URL invalid as a URI.
        new HttpConnectionTask(FusionCode.Address.SERVER + "app/get version.do", r).runTask();
        assertEquals(Arrays.asList("error " + HttpMsg.ERROR_BAD_PARA), r.calls);
    }

    @Test
    public void dataRequestCarriesSignedHeadersAndToken() throws Exception {
        StubServer server = TestSupport.server();
        Recorder r = new Recorder();
        GetAppVersion request = new GetAppVersion();
        // The APPCODE check below shows that this flag selects FusionCode.Address.appcodeIM.
        request.setIM(true);
        request.setToken("t-1");
        request.sendJsonRequest(r);
        // sendJsonRequest returns before the answer arrives, so the test waits for the data
        // callback.
        TestSupport.waitFor("answer", () -> r.calls.contains("data"));
        Map<String, String> h = server.lastHeaders("/app/getAppVersion.do");
        assertEquals("APPSTORE", h.get("APPSERVERCODE"));
        assertEquals(FusionCode.Address.appcodeIM, h.get("APPCODE"));
        assertEquals(FusionField.appcode, h.get("APPCLIENTCODE"));
        assertEquals("t-1", h.get("token"));
        // The server logs both the hash and the hashdata as verified for this request.
        assertTrue(server.logLines().contains("POST /app/getAppVersion.do hash ok hashdata ok"));
    }
}

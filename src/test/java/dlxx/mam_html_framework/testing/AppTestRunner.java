/*
 * Robolectric runner that adds two after-test steps. ScreenLifecycle runs inside the sandbox: it
 * records each activity as it is created and destroys the ones still open when the test ends. The
 * runner's own afterTest then walks RESETS in order and sets each static field by reflection,
 * through the sandbox class loader, before handing over to Robolectric's teardown.
 */
package dlxx.mam_html_framework.testing;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.app.Activity;
import android.app.Application.ActivityLifecycleCallbacks;
import android.os.Bundle;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.DefaultTestLifecycle;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.TestLifecycle;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * Leaves org.apache.http to httpclient's jars (android-all carries a trimmed copy), and after
 * each test clears the app's singletons, which the reused sandbox would otherwise hand on to the
 * next test's Application, and destroys the screens each test left open.
 */
public class AppTestRunner extends RobolectricTestRunner {

    /**
     * Package prefix shared by every RESETS class name.
     */
    private static final String P = "dlxx.mam_html_framework.";

    /** class, static field, value to reset to ("null", "false", an int, or "pool"/"clear"). */
    private static final String[][] RESETS = {
            {P + "suger.manager.DBManager", "sSingleton", "null"},
            {P + "suger.manager.DBManager", "mContext", "null"},
            {P + "suger.manager.DownloadCallback", "downloadCallback", "null"},
            {P + "suger.manager.DownloadController", "mDownloadManager", "null"},
            {P + "suger.manager.DownloadController", "mContext", "null"},
            {P + "suger.manager.DownloadController", "mDownloadCallbacks", "clear"},
            {P + "suger.manager.DownloadController", "executorService", "pool"},
            {P + "suger.manager.login.AccountsManager", "instance", "null"},
            {P + "suger.manager.login.RegisterManager", "registerManager", "null"},
            {P + "suger.util.DecompressZip", "instance", "null"},
            {P + "suger.http.https.HttpConnectionManager", "instance", "null"},
            {P + "suger.util.CustomProgressDialog", "IS_SHOWING_DIALOG", "false"},
            {P + "suger.util.Logger", "WRITE_SDCARD_LOG", "false"},
            {P + "suger.util.FusionField", "mProgrameDetailResponse", "null"},
            {P + "Acticity.LoginActivity", "mThridPartyLogin", "null"},
            {P + "Acticity.LoginActivity", "smsGetTime", "60"},
            {P + "Acticity.LoginMobileRegActivity", "mThridPartyLogin", "null"},
            {P + "Acticity.LoginMobileSmsActivity", "smsGetTime", "10"},
            {P + "suger.mode.WeiXinLogin", "APP_CODE", "null"},
    };

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Starts from the default configuration, so every other setting stays as Robolectric would
        // have it.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .build();
    }

    @Override
    protected Class<? extends TestLifecycle> getTestLifecycleClass() {
        // Robolectric calls this class's beforeTest and afterTest around each test.
        return ScreenLifecycle.class;
    }

    /**
     * Destroys after each test the activities it created and did not destroy: a Cordova screen's
     * page-load timeout would otherwise post its error dialog into a later test.
     */
    public static class ScreenLifecycle extends DefaultTestLifecycle implements ActivityLifecycleCallbacks {
        /**
         * Activities created and not yet destroyed, in the order they were created.
         */
        private final List<Activity> open = new ArrayList<>();

        @Override
        public void beforeTest(Method method) {
            super.beforeTest(method);
            // Registered again for each test, on that test's Application.
            RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(this);
        }

        @Override
        public void afterTest(Method method) {
            // Iterates over a copy: callActivityOnDestroy fires onActivityDestroyed, which removes
            // from open, and removing from the list being iterated would throw
            // ConcurrentModificationException.
            for (Activity activity : new ArrayList<>(open)) {
                ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(activity);
            }
            // Runs after the destroys, so the screens are torn down while the test's environment
            // still exists.
            super.afterTest(method);
        }

        @Override public void onActivityCreated(Activity activity, Bundle state) { open.add(activity); }
        /**
         * An activity the test destroyed itself leaves the list here, so afterTest does not
         * destroy it twice. The remaining callbacks are empty because only creation and
         * destruction matter.
         */
        @Override public void onActivityDestroyed(Activity activity) { open.remove(activity); }
        @Override public void onActivityStarted(Activity activity) { }
        @Override public void onActivityResumed(Activity activity) { }
        @Override public void onActivityPaused(Activity activity) { }
        @Override public void onActivityStopped(Activity activity) { }
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
    }

    /** Resets after each test, while the sandbox is still set up, so that no class is initialized outside it. */
    @Override
    protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
        // The declaring class of the bootstrapped method comes from the sandbox loader, so the
        // fields reset are the copies the test used, not classes seen by the runner's own loader.
        ClassLoader loader = bootstrappedMethod.getDeclaringClass().getClassLoader();
        try {
            for (String[] r : RESETS) {
                reset(loader, r[0], r[1], r[2]);
            }
        } catch (Exception e) {
            // Any reflection failure other than a missing class or field fails the run.
            throw new IllegalStateException(e);
        } finally {
            // In finally, so Robolectric's teardown still runs when a reset throws.
            super.afterTest(method, bootstrappedMethod);
        }
    }

    /**
     * Applies one RESETS row. A row whose class or field does not exist is skipped without error,
     * so the table may name classes a build lacks.
     */
    private static void reset(ClassLoader loader, String className, String fieldName, String value) throws Exception {
        Class<?> c;
        try {
            // False defers the static initializer to the field access below, which happens while
            // the sandbox is set up.
            c = Class.forName(className, false, loader);
        } catch (ClassNotFoundException e) {
            return;
        }
        Field f;
        try {
            f = c.getDeclaredField(fieldName);
        } catch (NoSuchFieldException e) {
            return;
        }
        // Lets private static fields be read and written.
        f.setAccessible(true);
        // "clear" empties the collection in place and keeps the same object.
        if ("clear".equals(value)) {
            ((Collection<?>) f.get(null)).clear();
        } else if ("pool".equals(value)) {
            ExecutorService pool = (ExecutorService) f.get(null);
            // A pool that is still running is kept; only a shut-down pool is replaced with a new
            // cached pool.
            if (pool.isShutdown()) {
                f.set(null, Executors.newCachedThreadPool());
            }
        } else if ("null".equals(value)) {
            f.set(null, null);
        } else if ("false".equals(value)) {
            // setBoolean, so the field must be a boolean.
            f.setBoolean(null, false);
        } else {
            // Any other value is parsed as an int, e.g. "60" sets LoginActivity.smsGetTime to 60;
            // a non-numeric value throws NumberFormatException, which afterTest wraps.
            f.setInt(null, Integer.parseInt(value));
        }
    }
}

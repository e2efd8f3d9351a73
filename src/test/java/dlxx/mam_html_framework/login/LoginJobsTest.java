/*
 * Exercises the login, registration and account-plugin flows against the StubServer, through both
 * the manager classes and the real screens. The SMS codes and captcha codes the server issues are
 * read back from its log through AccountHandler.loggedCode, so a test can enter the right value.
 * Replies captures the messages the managers post to a Handler; register and login chain those
 * manager calls into helpers that the screen and plugin tests reuse. Each test takes a number from
 * newPhone, which is usually one the server has not seen before.
 */
package dlxx.mam_html_framework.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import dlxx.mam_html_framework.Acticity.AboutActivity;
import dlxx.mam_html_framework.Acticity.LoginActivity;
import dlxx.mam_html_framework.Acticity.LoginMobileRegActivity;
import dlxx.mam_html_framework.Acticity.LoginMobileSmsActivity;
import dlxx.mam_html_framework.Acticity.MainActivity;
import dlxx.mam_html_framework.R;
import dlxx.mam_html_framework.suger.http.login.ImageResponse;
import dlxx.mam_html_framework.suger.manager.login.AccountsManager;
import dlxx.mam_html_framework.suger.manager.login.RegisterManager;
import dlxx.mam_html_framework.suger.mode.AccountModel;
import dlxx.mam_html_framework.suger.util.AES;
import dlxx.mam_html_framework.suger.util.DeviceUtil;
import dlxx.mam_html_framework.suger.util.SQLiteUtils;
import dlxx.mam_html_framework.testing.AppTestRunner;
import dlxx.mam_html_framework.testing.TestSupport;
import dlxx.mam_html_framework.testing.TestSupport.Bridge;
import dlxx.mam_html_framework.testing.TestSupport.Result;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaWebViewEngine;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubserver.AccountHandler;

@RunWith(AppTestRunner.class)
public class LoginJobsTest {

    /**
     * Used by every registration and login, so the helpers and the screens agree on the password.
     */
    static final String PWD = "Secret#123";

    /** Records what the managers send to their caller's Handler. */
    static final class Replies extends Handler {
        private final List<Message> got = new ArrayList<>();

        Replies() {
            // Bound to the main looper, so the managers' replies are handled as that looper runs.
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            // The message is copied because Android recycles the original once handleMessage
            // returns.
            got.add(Message.obtain(msg));
        }

        Message next() throws Exception {
            TestSupport.waitFor("a reply", () -> !got.isEmpty());
            // Removes the oldest reply, so replies come back in the order they arrived.
            return got.remove(0);
        }
    }

    static String newPhone() {
        // "139" followed by eight random digits padded with zeros; for example 0.00042 times 1e8
        // gives 42000, which becomes "13900042000".
        return String.format("139%08d", (long) (Math.random() * 1e8));
    }

    static String code(String key) {
        return AccountHandler.loggedCode(TestSupport.server(), key);
    }

    static void toast(String text) throws Exception {
        TestSupport.waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Registers a number through RegisterManager with the SMS code the server logged. */
    static void register(String phone) throws Exception {
        Replies replies = new Replies();
        RegisterManager manager = RegisterManager.getInstance(RuntimeEnvironment.getApplication());
        manager.sendGetRegisterSmsRequest(phone, 0, "", replies);
        // 65541 is the reply the test expects after the SMS request; any other value stops the
        // helper at this point.
        assertEquals(65541, replies.next().what);
        // The SMS code is looked up under the key "sms to " followed by the number.
        manager.sendPhoneRegisterRequest(phone, PWD, code("sms to " + phone), "0", "", replies);
        // 65543 is the reply the test expects after registration.
        assertEquals(65543, replies.next().what);
    }

    /** Logs in through AccountsManager with a fresh captcha; returns the message it sends. */
    static Message login(String name, String pwd) throws Exception {
        Replies replies = new Replies();
        AccountsManager manager = AccountsManager.getInstance(RuntimeEnvironment.getApplication());
        manager.sendCaptcha2Request(replies);
        // The login needs a guid, so a captcha is fetched first and its guid is taken from the
        // ImageResponse in the reply.
        String guid = ((ImageResponse) replies.next().obj).guid;
        manager.sendLoginRequest(name, pwd, 0, code("captcha " + guid), guid, 1, replies);
        // The raw message is returned so the caller can check its what code, such as 65537 after a
        // good login.
        return replies.next();
    }

    /** Waits for the captcha image a request put on the screen and returns the code it shows. */
    private static String shownCaptcha(TextView captcha) throws Exception {
        // An enabled view with empty text means the image was drawn as its background and not
        // replaced by a text label.
        TestSupport.waitFor("captcha image", () -> captcha.isEnabled() && captcha.getText().length() == 0);
        assertEquals(100, ((BitmapDrawable) captcha.getBackground()).getBitmap().getWidth());
        // Looked up with the bare "captcha " prefix, with no guid appended.
        return code("captcha ");
    }

    @Test
    public void accountLoginWithCaptchaSavesTheAccountAndTheScreenRestoresIt() throws Exception {
        TestSupport.server();
        String phone = newPhone();
        register(phone);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText name = activity.findViewById(R.id.et_internal_login_name);
        EditText pwd = activity.findViewById(R.id.et_internal_login_pwd);
        EditText typed = activity.findViewById(R.id.et_internal_login_identifycode);
        TextView captcha = activity.findViewById(R.id.img_internal_login_identify);
        View login = activity.findViewById(R.id.btn_internal_login);

        // For both fields, a character appended after 20 is dropped, so each field holds at most
        // 20 characters.
        for (EditText field : new EditText[] {name, pwd}) { // a 21st character typed is cut off
            field.setText("12345678901234567890");
            field.setSelection(20);
            field.getText().append("x");
            assertEquals("12345678901234567890", field.getText().toString());
            field.setText("");
        }
        // The checks come in order: empty name, empty password, missing captcha, then a wrong
        // password with the right captcha.
        login.performClick();
        toast("用户名不能为空");
        name.setText(phone);
        login.performClick();
        toast("密码不能为空");
        pwd.setText("Wrong#123");
        login.performClick(); // no captcha yet: one is fetched
        toast("请输入验证码");
        typed.setText(shownCaptcha(captcha));
        login.performClick();
        toast("用户名或密码错误");
        // A failed login clears the typed captcha.
        assertEquals("", typed.getText().toString());

        pwd.setText(PWD);
        // A click on the captcha view fetches a new one, because the earlier one was already used.
        captcha.performClick();
        typed.setText(shownCaptcha(captcha));
        login.performClick();
        TestSupport.waitFor("login", activity::isFinishing);
        assertEquals("用户登录成功!", ShadowToast.getTextOfLatestToast());
        // On success the screen finishes with result 1000002 and saves the account with loginType
        // "0".
        assertEquals(1000002, shadowOf(activity).getResultCode());
        AccountModel saved = SQLiteUtils.getLastLoginAccounts();
        assertEquals(phone, saved.nameCode);
        assertEquals("0", saved.loginType);

        // A new LoginActivity fills in the name and password from the saved account.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(phone, ((EditText) again.findViewById(R.id.et_internal_login_name)).getText().toString());
        assertEquals(PWD, ((EditText) again.findViewById(R.id.et_internal_login_pwd)).getText().toString());

        TestSupport.stopServer();
        TextView captcha2 = again.findViewById(R.id.img_internal_login_identify);
        // With the server stopped, the captcha request fails and the view shows the retry label.
        captcha2.performClick();
        TestSupport.waitFor("failed captcha", () -> "再次获取验证码".equals(captcha2.getText().toString()));
    }

    @Test
    public void phoneRegistrationWithSmsCodeThenLogsIn() throws Exception {
        TestSupport.server();
        String phone = newPhone();
        LoginMobileRegActivity reg = Robolectric.buildActivity(LoginMobileRegActivity.class).setup().get();
        EditText number = reg.findViewById(R.id.et_phone);
        View next = reg.findViewById(R.id.btn_sms_acquire);
        // The checks come in order: agreement not ticked, empty number, a 7-digit number, then a
        // valid number.
        next.performClick();
        toast("您必须同意XX用户协议才能进行注册!");
        ((CheckBox) reg.findViewById(R.id.cb_agree)).setChecked(true);
        next.performClick();
        toast("请输入手机号码");
        number.setText("1234567");
        next.performClick();
        toast("手机号码格式不正确");
        number.setText(phone);
        next.performClick();
        // A valid number opens LoginMobileSmsActivity with the number in the "phonenum" extra and
        // finishes this screen.
        Intent intent = shadowOf(reg).getNextStartedActivity();
        assertEquals(LoginMobileSmsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(phone, intent.getStringExtra("phonenum"));
        assertTrue(reg.isFinishing());

        // Built from that intent, so the screen sends the SMS for that number when it starts.
        LoginMobileSmsActivity sms = Robolectric.buildActivity(LoginMobileSmsActivity.class, intent).setup().get();
        TextView sent = sms.findViewById(R.id.tvPhoneNumber);
        TextView resend = sms.findViewById(R.id.img_internal_login_identify);
        EditText pwd = sms.findViewById(R.id.et_internal_login_pwd);
        EditText pwd2 = sms.findViewById(R.id.et_internal_login_pwd2);
        EditText typed = sms.findViewById(R.id.et_internal_login_identifycode);
        View submit = sms.findViewById(R.id.btn_internal_submit);
        TestSupport.waitFor("sms sent", () -> ("已向手机" + phone + "发送验证码,请查收!").equals(sent.getText().toString()));
        // During the countdown the label ends in the seconds suffix and cannot be clicked.
        TestSupport.waitFor("countdown", () -> resend.getText().toString().endsWith("秒") && !resend.isClickable());

        pwd.setText(PWD);
        pwd2.setText("Other#123");
        // The checks come in order: passwords that differ, empty passwords, missing code, wrong
        // code, then the code the server logged.
        submit.performClick();
        toast("您两次输入的密码不一致!");
        pwd.setText("");
        pwd2.setText("");
        submit.performClick();
        toast("密码不能为空");
        pwd.setText(PWD);
        pwd2.setText(PWD);
        submit.performClick();
        toast("请输入验证码");
        typed.setText("wrong");
        submit.performClick();
        toast("短信验证码错误");
        typed.setText(code("sms to " + phone));
        submit.performClick();
        toast("注册成功！");

        // Waiting through "4秒" and then the reset label shows that the countdown runs to its end
        // and makes the button clickable again.
        TestSupport.waitFor("countdown half", () -> "4秒".equals(resend.getText().toString()));
        TestSupport.waitFor("resend", () -> "获取验证码".equals(resend.getText().toString()) && resend.isClickable());
        // The newly registered account logs in through AccountsManager.
        assertEquals(65537, login(phone, PWD).what);
    }

    @Test
    public void pluginsAnswerFromTheSavedAccount() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bridge bridge = new Bridge(main);
        JSONArray none = new JSONArray();
        // Before any login in this test, the session reports that no account is bound.
        assertEquals("无帐号绑定！", bridge.call("LoadConfig", "loginsession", none).json().getString("result"));
        JSONObject number = bridge.call("LoadConfig", "getAccountNumber", none).json();
        assertFalse(number.getBoolean("login"));
        // Without a login, accountID falls back to the device id.
        assertEquals(DeviceUtil.getDeviceId(), number.getString("accountID"));
        assertFalse(startLogin(main, bridge).success);

        View engine = ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        ((CordovaWebViewEngine.EngineView) engine).getCordovaWebView().getPluginManager()
                .exec("LoadConfig", "launchSetting", "LoadConfig0", "[]");
        // launchSetting starts AboutActivity through the application context, which is where the
        // shadow looks for it.
        assertEquals(AboutActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        String phone = newPhone();
        TestSupport.server();
        register(phone);
        // The manager login saves the account that the plugins then report.
        login(phone, PWD);
        AccountModel saved = SQLiteUtils.getLastLoginAccounts();
        JSONObject session = bridge.call("LoadConfig", "loginsession", none).json();
        assertEquals(saved.id, session.getString("id"));
        assertEquals(phone, session.getString("name"));
        number = bridge.call("LoadConfig", "getAccountNumber", none).json();
        assertTrue(number.getBoolean("login"));
        assertEquals(saved.id, number.getString("accountID"));
        JSONObject answer = startLogin(main, bridge).json();
        assertEquals(saved.id, answer.getString("nameId"));
        assertEquals(phone, answer.getString("nameCode"));
    }

    /** SugerStartLoginPlugin opens LoginActivity; the screen's result comes back while the bridge waits. */
    private static Result startLogin(MainActivity main, Bridge bridge) throws Exception {
        final ShadowActivity shadow = shadowOf(main);
        // The posted runnable runs on the main looper during bridge.call, after the plugin has
        // asked for LoginActivity; it checks that intent and feeds back result 1000002 with no
        // data.
        new Handler(Looper.getMainLooper()).post(() -> {
            ShadowActivity.IntentForResult opened = shadow.getNextStartedActivityForResult();
            assertEquals(LoginActivity.class.getName(), opened.intent.getComponent().getClassName());
            shadow.receiveResult(opened.intent, 1000002, null);
        });
        Result result = bridge.call("SugerStartLoginPlugin", "login", new JSONArray());
        // When the plugin reports failure, its message must be the fixed failure text; on success
        // the JSON is returned for the caller to check.
        if (!result.success) {
            assertEquals("登录失败", result.string());
        }
        return result;
    }
}

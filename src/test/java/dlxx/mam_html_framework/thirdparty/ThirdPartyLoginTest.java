/*
 * Drives LoginActivity's WeChat, QQ and Weibo buttons against the SDK stubs and the test server,
 * then checks the toast, the login flag, the saved AccountModel and the server's log lines.
 * StandInUser picks which user the SDKs answer for. setUp gives each test a random user so its
 * union ids are new to the long-lived server, and tearDown restores the static defaults. The QQ
 * and Weibo stubs post their answers to the main looper, which TestSupport.waitFor idles. For
 * WeChat the test delivers the WXEntryActivity intent itself and then pauses and resumes the login
 * screen. Login types are "1" for WeChat, "2" for QQ and "3" for Weibo.
 */
package dlxx.mam_html_framework.thirdparty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.tencent.mm.sdk.modelbase.BaseResp;

import dlxx.mam_html_framework.Acticity.LoginActivity;
import dlxx.mam_html_framework.Acticity.LoginMobileRegActivity;
import dlxx.mam_html_framework.Acticity.LoginMobileSmsActivity;
import dlxx.mam_html_framework.R;
import dlxx.mam_html_framework.suger.mode.AccountModel;
import dlxx.mam_html_framework.suger.util.SQLiteUtils;
import dlxx.mam_html_framework.testing.AppTestRunner;
import dlxx.mam_html_framework.testing.TestSupport;
import dlxx.mam_html_framework.wxapi.WXEntryActivity;

import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.AccountHandler;
import stubserver.StubServer;
import stubsdk.StandInUser;

/**
 * The runner resets LoginActivity.mThridPartyLogin between tests, so each test starts with no
 * login state.
 */
@RunWith(AppTestRunner.class)
public class ThirdPartyLoginTest {

    /**
     * The server is shared across tests and keeps its accounts and log between them.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = TestSupport.server();
        // A random user, so union ids from earlier tests cannot match this test's.
        StandInUser.user = "u-" + UUID.randomUUID();
    }

    @After
    public void tearDown() {
        // StandInUser's fields are static and would otherwise carry into the next test.
        StandInUser.user = "user1";
        StandInUser.wxErrCode = BaseResp.ErrCode.ERR_OK;
    }

    private ActivityController<LoginActivity> clickOnLogin(int button) {
        // setup() takes the screen to resumed before the click.
        ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
        c.get().findViewById(button).performClick();
        return c;
    }

    /** WeChat's reply reaches WXEntryActivity, then the login screen comes back to the front. */
    private WXEntryActivity answer(ActivityController<LoginActivity> c, Intent reply) {
        // The activity is only created, which is the point where it receives the reply intent.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, reply).create().get();
        c.pause().resume();
        return entry;
    }

    /** Logs in with one of LoginActivity's buttons and checks the login the server answered and the saved account. */
    private AccountModel login(int button, String loginType) throws Exception {
        final ActivityController<LoginActivity> c = clickOnLogin(button);
        if (button == R.id.wx_login_button) {
            // Only WeChat answers through a started activity; QQ and Weibo answer by a post to the
            // main looper.
            answer(c, shadowOf(c.get()).getNextStartedActivity());
        }
        // The login screen finishing marks a completed login.
        TestSupport.waitFor("login", () -> c.get().isFinishing());
        assertEquals("用户登录成功!", ShadowToast.getTextOfLatestToast());
        assertFalse(LoginActivity.mThridPartyLogin.isLogining);
        String unionId = LoginActivity.mThridPartyLogin.mUnionId;
        AccountModel saved = SQLiteUtils.getLastLoginAccounts();
        assertEquals(loginType, saved.loginType);
        assertEquals(unionId, saved.unionId);
        // Rules out an empty or very short union id.
        assertTrue(unionId.length() > 8);
        return saved;
    }

    /**
     * Counts the server's account creations for one key "<loginType>:<unionId>", e.g. "1:" plus
     * the WeChat union id.
     */
    private int accountsCreatedFor(String key) {
        int n = 0;
        for (String line : server.logLines()) {
            n += line.endsWith("created for union id " + key) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void eachButtonLogsInWithItsUnionIdAndTheServerKeepsOneAccountPerUnionId() throws Exception {
        AccountModel wx = login(R.id.wx_login_button, "1");
        AccountModel again = login(R.id.wx_login_button, "1");
        assertEquals(wx.unionId, again.unionId);
        // A second login by the same user reuses its account: same id and one creation line.
        assertEquals(wx.id, again.id);
        assertEquals(1, accountsCreatedFor("1:" + wx.unionId));

        // A new user must get a different union id and a new account.
        StandInUser.user = "u-" + UUID.randomUUID();
        AccountModel other = login(R.id.wx_login_button, "1");
        assertNotEquals(wx.unionId, other.unionId);
        assertNotEquals(wx.id, other.id);

        AccountModel qq = login(R.id.qq_login_button, "2");
        AccountModel wb = login(R.id.wb_login_button, "3");
        assertEquals(1, accountsCreatedFor("2:" + qq.unionId));
        assertEquals(1, accountsCreatedFor("3:" + wb.unionId));
    }

    @Test
    public void aDeniedOrCancelledWeChatReplySendsNoLogin() throws Exception {
        // Parallel arrays: answers[i] must produce toasts[i].
        int[] answers = {BaseResp.ErrCode.ERR_AUTH_DENIED, BaseResp.ErrCode.ERR_USER_CANCEL};
        String[] toasts = {"被拒绝", "取消!"};
        // Only lines logged after this point are checked below.
        int logged = server.logLines().size();
        for (int i = 0; i < answers.length; i++) {
            StandInUser.wxErrCode = answers[i];
            ActivityController<LoginActivity> c = clickOnLogin(R.id.wx_login_button);
            // The click sets the flag before any reply arrives.
            assertTrue(LoginActivity.mThridPartyLogin.isLogining);
            WXEntryActivity entry = answer(c, shadowOf(c.get()).getNextStartedActivity());
            // Gives worker threads a fixed 200 ms, then runs what they posted to the main looper.
            Thread.sleep(200);
            TestSupport.idle();

            assertTrue(entry.isFinishing());
            assertFalse(LoginActivity.mThridPartyLogin.isLogining);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            // A refused reply leaves the login screen open.
            assertFalse(c.get().isFinishing());
        }
        assertNull(ShadowDialog.getLatestDialog());
        for (String line : server.logLines().subList(logged, server.logLines().size())) {
            // No code exchange and no union-id login reached the server.
            assertFalse(line, line.startsWith("sns") || line.contains("union id"));
        }
        assertNull(SQLiteUtils.getLastLoginAccounts());
    }

    @Test
    public void aWeChatReplyWhoseCodeWasUsedFailsTheLogin() throws Exception {
        ActivityController<LoginActivity> first = clickOnLogin(R.id.wx_login_button);
        // The reply is kept so the same code can be delivered a second time.
        Intent reply = shadowOf(first.get()).getNextStartedActivity();
        answer(first, reply);
        TestSupport.waitFor("first login", () -> first.get().isFinishing());
        AccountModel account = SQLiteUtils.getLastLoginAccounts();

        // The same reply delivered again: the exchange refuses the code a second time.
        ActivityController<LoginActivity> c = clickOnLogin(R.id.wx_login_button);
        answer(c, reply);
        // First waits for the attempt to end, then for the latest dialog to be hidden.
        TestSupport.waitFor("failed exchange", () -> !LoginActivity.mThridPartyLogin.isLogining);
        TestSupport.waitFor("dialog hidden", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(c.get().isFinishing());
        assertNull(LoginActivity.mThridPartyLogin.mUnionId);
        // The last login is still the account from the first reply.
        assertEquals(account._id, SQLiteUtils.getLastLoginAccounts()._id);
    }

    @Test
    public void phoneRegistrationAfterAThirdPartyLoginJoinsThatUnionId() throws Exception {
        AccountModel qq = login(R.id.qq_login_button, "2");

        // An 11-digit phone: "13" plus nine zero-padded random digits, e.g. a random 0.0123 gives
        // 12300000 and "13012300000".
        String phone = String.format("13%09d", (long) (Math.random() * 1e9));
        LoginMobileRegActivity reg = Robolectric.buildActivity(LoginMobileRegActivity.class).setup().get();
        ((EditText) reg.findViewById(R.id.et_phone)).setText(phone);
        ((CheckBox) reg.findViewById(R.id.cb_agree)).setChecked(true);
        // The click starts LoginMobileSmsActivity, whose intent is read back and used to build it
        // by hand.
        reg.findViewById(R.id.btn_sms_acquire).performClick();
        final LoginMobileSmsActivity sms = Robolectric.buildActivity(LoginMobileSmsActivity.class,
                shadowOf(reg).getNextStartedActivity()).setup().get();
        // The SMS code is taken from the server's log line for this phone.
        TestSupport.waitFor("sms code", () -> AccountHandler.loggedCode(server, "sms to " + phone) != null);

        ((EditText) sms.findViewById(R.id.et_internal_login_pwd)).setText("Secret#123");
        ((EditText) sms.findViewById(R.id.et_internal_login_pwd2)).setText("Secret#123");
        ((EditText) sms.findViewById(R.id.et_internal_login_identifycode))
                .setText(AccountHandler.loggedCode(server, "sms to " + phone));
        sms.findViewById(R.id.btn_internal_submit).performClick();
        TestSupport.waitFor("registration", () -> "注册成功！".equals(ShadowToast.getTextOfLatestToast()));
        // The server joins the phone to the QQ login's account instead of creating a new one.
        assertTrue(server.logLines().contains("account " + qq.id + " registered for " + phone));
    }
}

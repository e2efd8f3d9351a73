/*
 * Checks how the account and register managers report failures, and two local rules: password
 * complexity and the AES round trip. Each server-backed test hands a manager a Replies collector
 * and reads the next Message it posts. The registration test depends on its order: the phone is
 * registered first so the server refuses it, and only then is the server stopped so that the next
 * request cannot connect.
 */
package dlxx.mam_html_framework.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import dlxx.mam_html_framework.login.LoginJobsTest.Replies;
import dlxx.mam_html_framework.suger.http.login.ImageResponse;
import dlxx.mam_html_framework.suger.manager.login.AccountsManager;
import dlxx.mam_html_framework.suger.manager.login.RegisterManager;
import dlxx.mam_html_framework.suger.util.AES;
import dlxx.mam_html_framework.testing.AppTestRunner;
import dlxx.mam_html_framework.testing.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * AppTestRunner clears the managers' singletons after each test, so each getInstance here builds a
 * fresh manager on the current Application.
 */
@RunWith(AppTestRunner.class)
public class LoginRulesTest {

    /**
     * Compares with equals, so msg.obj must be a String equal to the text, not merely print the
     * same.
     */
    private static void assertReply(int what, String text, Message msg) {
        assertEquals(what, msg.what);
        assertEquals(text, msg.obj);
    }

    @Test
    public void loginFailuresPassKnownServerMessagesAndHideUnknownCodes() throws Exception {
        // Starts the server if a test before this one stopped it.
        TestSupport.server();
        Replies replies = new Replies();
        AccountsManager manager = AccountsManager.getInstance(RuntimeEnvironment.getApplication());
        manager.sendCaptcha2Request(replies);
        // The captcha reply carries an ImageResponse, and its guid ties the login below to that
        // captcha.
        String guid = ((ImageResponse) replies.next().obj).guid;
        manager.sendLoginRequest("13900000000", LoginJobsTest.PWD, 0, "0000", guid, 1, replies);
        // The reply text is the server's own message for this failure, passed through unchanged.
        assertReply(65538, "验证码错误", replies.next());

        manager.send3PartLoginRequest(5, "someone", replies); // the server refuses the type with 1000005
        assertReply(65538, "未知错误!", replies.next());
    }

    @Test
    public void registerFailuresCarryTheServerMessageOrTheConnectionText() throws Exception {
        String phone = LoginJobsTest.newPhone();
        LoginJobsTest.register(phone);
        Replies replies = new Replies();
        RegisterManager manager = RegisterManager.getInstance(RuntimeEnvironment.getApplication());
        manager.sendGetRegisterSmsRequest(phone, 0, "", replies);
        assertReply(65542, "该手机号已注册", replies.next());

        // With the server gone, the request below can only fail to connect, so the reply carries
        // the app's connection text rather than a server message.
        TestSupport.stopServer();
        // A phone not yet registered, so a refusal can only come from the failed connection.
        manager.sendGetRegisterSmsRequest(LoginJobsTest.newPhone(), 0, "", replies);
        assertReply(65542, "连接服务器失败，请稍后重试", replies.next());
    }

    @Test
    public void complexPasswordNeedsEightCharsWithLetterDigitAndSymbol() {
        RegisterManager manager = RegisterManager.getInstance(RuntimeEnvironment.getApplication());
        // Eight characters with a letter, a digit and a symbol; the next two drop the symbol, and
        // then the length.
        assertTrue(manager.isPwmmComplex("Abcdef1!"));
        assertFalse(manager.isPwmmComplex("Abcdefg1"));
        assertFalse(manager.isPwmmComplex("Ab1!"));
    }

    @Test
    public void storedPasswordDecryptsOnlyWithItsKey() {
        String stored = AES.encrypt("AES_KEY_PLACEHOLDER", LoginJobsTest.PWD);
        assertEquals(LoginJobsTest.PWD, AES.decrypt("AES_KEY_PLACEHOLDER", stored));
        // A different key string gives null rather than garbage text or an exception.
        assertNull(AES.decrypt("YOUR_AES_KEY", stored));
    }
}

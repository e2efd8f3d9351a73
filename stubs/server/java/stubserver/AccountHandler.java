// Stands in for the app server's account service (/user/...): the captcha image, account login
// (own accounts and third-party union ids), the SMS code for phone registration (the log stands in
// for the SMS gateway), registration and logout. Accounts live in memory while the server runs.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class AccountHandler implements HttpHandler {

    /** The key the app encrypts passwords with before sending them. */
    private static final String AES_KEY = "YOUR_AES_KEY";
    private static final String CAPTCHA_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private static class Account {
        String id, nameCode, password;
    }

    private final StubServer server;
    private final Random random = new Random();
    private final Map<String, String> captchas = new HashMap<>();   // guid -> code
    private final Map<String, String> smsCodes = new HashMap<>();   // phone -> code
    private final Map<String, Account> byName = new HashMap<>();
    private final Map<String, Account> byUnionId = new HashMap<>(); // "loginType:unionId" -> account
    private final Set<String> signedIn = new HashSet<>();
    private int nextId = 100001;

    public AccountHandler(StubServer server) {
        this.server = server;
    }

    /** The code of the newest log line containing key ("sms to <phone>" or "captcha"), or null. */
    public static String loggedCode(StubServer server, String key) {
        List<String> lines = server.logLines();
        for (int i = lines.size() - 1; i >= 0; i--) {
            String line = lines.get(i);
            if (line.contains(key)) {
                return line.substring(line.lastIndexOf(": ") + 2);
            }
        }
        return null;
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        @SuppressWarnings("unchecked")
        Map<String, Object> body = StubServer.GSON.fromJson(StubServer.readBody(exchange), Map.class);
        String reply;
        if (path.endsWith("/getCaptcha2.do")) {
            reply = captcha();
        } else if (path.endsWith("/login.do")) {
            reply = login(body);
        } else if (path.endsWith("/getSmsCodeRegister.do")) {
            reply = smsCode(str(body, "phoneNum"));
        } else if (path.endsWith("/register.do")) {
            reply = register(body);
        } else if (path.endsWith("/logout.do")) {
            reply = signedIn.remove(str(body, "username"))
                    ? StubServer.result("000000", "注销成功", null)
                    : StubServer.result("000001", "用户未登录", null);
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        StubServer.sendJson(exchange, reply);
    }

    private String captcha() throws IOException {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            code.append(CAPTCHA_CHARS.charAt(random.nextInt(CAPTCHA_CHARS.length())));
        }
        BufferedImage image = new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 100, 40);
        for (int i = 0; i < 6; i++) {
            g.setColor(new Color(random.nextInt(200), random.nextInt(200), random.nextInt(200)));
            g.drawLine(random.nextInt(100), random.nextInt(40), random.nextInt(100), random.nextInt(40));
        }
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 26));
        for (int i = 0; i < code.length(); i++) {
            g.setColor(new Color(random.nextInt(150), random.nextInt(150), random.nextInt(150)));
            g.drawString(String.valueOf(code.charAt(i)), 8 + i * 22, 28 + random.nextInt(8));
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);

        String guid = UUID.randomUUID().toString();
        captchas.put(guid, code.toString());
        server.log("captcha " + guid + ": " + code);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("guid", guid);
        data.put("imageData", Base64.getEncoder().encodeToString(png.toByteArray()));
        return StubServer.result("000000", "获取验证码成功", data);
    }

    private String login(Map<String, Object> body) {
        String loginType = str(body, "loginType");
        Account account;
        if (loginType.equals("0")) {
            // A captcha answers one login attempt only.
            String code = captchas.remove(str(body, "guid"));
            if (code == null || !code.equalsIgnoreCase(str(body, "checkCode"))) {
                return StubServer.result("1000037", "验证码错误", null);
            }
            account = byName.get(str(body, "username"));
            String password = decrypt(str(body, "pwmm"));
            if (account == null || !account.password.equals(password)) {
                return StubServer.result("000001", "用户名或密码错误", null);
            }
        } else if (loginType.equals("1") || loginType.equals("2") || loginType.equals("3")) {
            String unionId = str(body, "unionId");
            if (unionId.isEmpty()) {
                return StubServer.result("999999", "缺少第三方账号标识", null);
            }
            account = byUnionId.get(loginType + ":" + unionId);
            if (account == null) {
                account = newAccount();
                account.nameCode = "u" + account.id;
                byUnionId.put(loginType + ":" + unionId, account);
                server.log("account " + account.id + " created for union id " + loginType + ":" + unionId);
            }
        } else {
            return StubServer.result("1000005", "不支持的登录方式", null);
        }
        signedIn.add(account.nameCode);
        return StubServer.result("000000", "登录成功", userData(account));
    }

    private String smsCode(String phone) {
        if (byName.containsKey(phone)) {
            return StubServer.result("000002", "该手机号已注册", null);
        }
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(phone, code);
        server.log("sms to " + phone + ": " + code);
        return StubServer.result("000000", "验证码已发送", null);
    }

    private String register(Map<String, Object> body) {
        String phone = str(body, "phoneNum");
        String code = smsCodes.get(phone);
        if (code == null || !code.equals(str(body, "checkCode"))) {
            return StubServer.result("1000038", "短信验证码错误", null);
        }
        if (byName.containsKey(phone)) {
            return StubServer.result("000002", "该手机号已注册", null);
        }
        String password = decrypt(str(body, "pwmm"));
        if (password == null || password.isEmpty()) {
            return StubServer.result("999999", "密码无效", null);
        }
        smsCodes.remove(phone);
        // After a third-party login the phone joins the account of that union id.
        String unionKey = str(body, "regType") + ":" + str(body, "unionId");
        Account account = byUnionId.get(unionKey);
        if (account == null) {
            account = newAccount();
            if (!str(body, "unionId").isEmpty()) {
                byUnionId.put(unionKey, account);
            }
        }
        account.nameCode = phone;
        account.password = password;
        byName.put(phone, account);
        server.log("account " + account.id + " registered for " + phone);
        return StubServer.result("000000", "注册成功", userData(account));
    }

    private Account newAccount() {
        Account account = new Account();
        account.id = String.valueOf(nextId++);
        return account;
    }

    private static Map<String, Object> userData(Account account) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("id", account.id);
        data.put("nameCode", account.nameCode);
        return data;
    }

    private static String str(Map<String, Object> body, String key) {
        Object value = body.get(key);
        return value == null ? "" : String.valueOf(value);
    }

    /** AES/ECB/PKCS5Padding with the MD5 of the key string, as the app's AES; null when it fails. */
    static String decrypt(String base64) {
        try {
            byte[] key = MessageDigest.getInstance("MD5").digest(AES_KEY.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            return new String(cipher.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}

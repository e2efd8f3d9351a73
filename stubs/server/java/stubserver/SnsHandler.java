// Stand-in for WeChat's OAuth server (api.weixin.qq.com/sns/): GET /sns/oauth2/access_token
// exchanges the code from a WeChat auth reply for an access token, the openid and the unionid.
// The stand-in WeChat app (stubs/sdk WXAPIFactory) issues codes as "<user>.<nonce>"; the unionid is
// stable for that user, the openid for that user and appid, and each code is accepted once.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class SnsHandler implements HttpHandler {

    private final StubServer server;

    private final Set<String> usedCodes = new HashSet<>();

    public SnsHandler(StubServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!"/sns/oauth2/access_token".equals(exchange.getRequestURI().getPath())) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String code = query.get("code");
        String appId = query.get("appid");
        int dot = code == null ? -1 : code.lastIndexOf('.');
        Map<String, Object> answer = new LinkedHashMap<>();
        if (dot <= 0) {
            answer.put("errcode", 40029L);
            answer.put("errmsg", "invalid code");
        } else if (!markUsed(code)) {
            answer.put("errcode", 40163L);
            answer.put("errmsg", "code been used");
        } else {
            String user = code.substring(0, dot);
            answer.put("access_token", UUID.randomUUID().toString().replace("-", ""));
            answer.put("expires_in", 7200L);
            answer.put("openid", "o" + id(appId + ":" + user));
            answer.put("scope", "snsapi_userinfo");
            answer.put("unionid", "u" + id("union:" + user));
        }
        server.log("sns access_token code=" + code + " -> " + StubServer.GSON.toJson(answer));
        StubServer.sendJson(exchange, StubServer.GSON.toJson(answer));
    }

    private synchronized boolean markUsed(String code) {
        return usedCodes.add(code);
    }

    private static String id(String seed) {
        return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }

    private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> map = new HashMap<>();
        if (raw == null) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }
}

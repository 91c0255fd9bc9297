// Stand-in for WeChat's OAuth API (a sign-in service that can't be had here): answers
// /sns/oauth2/access_token for a code, once, and /sns/userinfo for the token and openid that it gave, over HTTPS
// with the certificate for api.weixin.qq.com in server.p12 (trusted by trust.p12, password changeit).
// Run: java stubs/wechat/WechatApi.java [port 443], with api.weixin.qq.com resolving to this machine.
package wechat;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WechatApi {
    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 443);
    }

    public static HttpsServer start(int port) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get("stubs/wechat/server.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        Set<String> used = ConcurrentHashMap.newKeySet();
        server.createContext("/sns/oauth2/access_token", exchange -> {
            // Only code is read, so appid, secret and grant_type, which WeChat's endpoint requires
            // and checks, are ignored here.
            String code = parameter(exchange, "code");
            send(exchange, code == null || !used.add(code) ? "{\"errcode\":40029,\"errmsg\":\"invalid code\"}"
                    : String.format("{\"access_token\":\"token-%s\",\"expires_in\":7200,\"refresh_token\":\"refresh-%s\","
                    + "\"openid\":\"openid-%s\",\"scope\":\"snsapi_userinfo\"}", code, code, code));
        });
        server.createContext("/sns/userinfo", exchange -> {
            String token = parameter(exchange, "access_token");
            String openid = parameter(exchange, "openid");
            // The user is whatever follows the first hyphen, so any token whose suffix matches the
            // openid passes, even one never issued here, unlike WeChat.
            String user = token == null ? null : token.substring(token.indexOf('-') + 1);
            send(exchange, user == null || !("openid-" + user).equals(openid)
                    ? "{\"errcode\":40001,\"errmsg\":\"invalid credential\"}"
                    : String.format("{\"openid\":\"%s\",\"nickname\":\"user %s\",\"sex\":1,\"province\":\"Guangdong\","
                    + "\"city\":\"Shenzhen\",\"country\":\"CN\",\"headimgurl\":\"https://api.weixin.qq.com/%s.png\","
                    + "\"privilege\":[],\"unionid\":\"union-%s\"}", openid, user, user, user));
        });
        server.start();
        return server;
    }

    private static String parameter(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

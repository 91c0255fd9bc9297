// Stand-in for the app's backend (not to be had here): serves the config at /config (AppConfig.SERVER_URL),
// the version API at /api/download/checkAppVersion and the files of one folder at /files/.
// Run: java stubs/backend/Backend.java [port 8090] [latest version 1.1.6] [folder .] [upgrade_type 2]
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class Backend {
    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090,
                args.length > 1 ? args[1] : "1.1.6", Paths.get(args.length > 2 ? args[2] : "."),
                args.length > 3 ? Integer.parseInt(args[3]) : 2);
        System.out.println("backend on http://localhost:" + server.getAddress().getPort());
    }

    /** Starts the backend on port (0: any free port) with the latest version that it offers. */
    public static HttpServer start(int port, String latest, Path folder, int upgradeType) throws IOException {
        Path root = folder.toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/config", exchange -> {
            String base = base(exchange);
            send(exchange, 200, String.format("{\"serverUrl\":\"%s/\",\"paySuccessUrl\":\"%s/files/paySuccess.html\","
                    + "\"updateApiUrl\":\"%s/api/download/checkAppVersion\",\"ApiUrl\":\"%s\"}",
                    base, base, base, base).getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/api/download/checkAppVersion", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            String version = query == null ? "" : query.replaceAll(".*(^|&)version=([^&]*).*", "$2");
            int current = version.matches("\\d+") ? Integer.parseInt(version) : 0;
            boolean newer = Integer.parseInt(latest.replace(".", "")) > current;
            String base = base(exchange);
            send(exchange, 200, String.format("{\"code\":1,\"data\":{\"is_need_upgrade\":%d,\"upgrade_type\":%d,"
                    + "\"download_url\":\"%s/files/ralsario-%s.apk\",\"upgrade_point\":\"%s\","
                    + "\"latest_version_code\":\"%s\"}}", newer ? 1 : 0, upgradeType, base, latest,
                    newer ? "升级到 " + latest : "已是最新版本", latest).getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/files/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(7)).normalize();
            if (file.startsWith(root) && Files.isRegularFile(file)) {
                send(exchange, 200, Files.readAllBytes(file));
            } else {
                send(exchange, 404, new byte[0]);
            }
        });
        server.start();
        return server;
    }

    /** This server's address as the request named it, for the URLs that point back at it. */
    private static String base(HttpExchange exchange) {
        return "http://" + exchange.getRequestHeaders().getFirst("Host");
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

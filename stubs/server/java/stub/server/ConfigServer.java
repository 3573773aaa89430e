package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the config and report server, on this machine at the address of the app's
 * server setting. A GET answers a config fetch from the data file named after the app id and
 * param code that it asks for ({@code <appId>-<code>.json} in the data folder); an unknown app
 * id or code gets a non-zero code. Every POST is kept as a report that a run can read.
 */
public class ConfigServer {

    public static final String APP_ID_KEY = "=..U:";
    public static final String CODE_KEY = ".=,=1[/:9+";

    private final HttpServer server;
    private final List<String> reports = new CopyOnWriteArrayList<>();
    private volatile File dataDir;

    public ConfigServer(String serverUrl, File dataDir) throws IOException {
        URI uri = URI.create(serverUrl);
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String answer = "POST".equals(exchange.getRequestMethod())
                        ? report(read(exchange.getRequestBody())) : config(query(exchange.getRequestURI().getRawQuery()));
                byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
        });
        server.start();
    }

    public void setDataDir(File dataDir) {
        this.dataDir = dataDir;
    }

    public List<String> getReports() {
        return reports;
    }

    public void stop() {
        server.stop(0);
    }

    private String report(String body) {
        reports.add(body);
        return "{\"code\":0,\"message\":\"ok\"}";
    }

    private String config(Map<String, String> query) throws IOException {
        String appId = query.get(APP_ID_KEY);
        String code = query.get(CODE_KEY);
        File file = new File(dataDir, appId + "-" + code + ".json");
        if (appId == null || code == null || !file.isFile()) {
            return "{\"code\":404,\"message\":\"unknown app id or param code\"}";
        }
        String value = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        return "{\"code\":0,\"message\":\"ok\",\"data\":{\"" + code + "\":[{\"value\":" + value + "}]}}";
    }

    // Splits the raw query on '&' and the first '=' before decoding, as keys may hold '=' too.
    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> pairs = new HashMap<>();
        if (raw == null) return pairs;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            pairs.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return pairs;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}

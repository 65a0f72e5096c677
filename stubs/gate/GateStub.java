/*
 * Stand-in for the update gate's server (the real one can't be reached here), on loopback.
 * Run: java stubs/gate/GateStub.java [--port 8787] [--enabled true] [--latest 1] [--warn-gap 1]
 *        [--block-gap 3] [--link URL] [--app scanner] [--log gate-installs.log]
 * GET  /functions/v1/gate  -> {"ok":true,"enabled":..,"server_time_ms":<now>,"apps":{"<app>":{latest,warn_gap,block_gap,apk_url}}}
 * POST /functions/v1/gate  -> records the install report (one JSON line appended to the log file)
 * GET  /installs           -> the recorded reports, one per line
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.HashMap;
import java.util.Map;

public class GateStub {
    public static void main(String[] args) throws Exception {
        Map<String, String> o = new HashMap<>(Map.of("port", "8787", "enabled", "true", "latest", "1", "warn-gap", "1",
                "block-gap", "3", "link", "", "app", "scanner", "log", "gate-installs.log"));
        for (int i = 0; i + 1 < args.length; i += 2) o.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        Path log = Paths.get(o.get("log"));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(o.get("port"))), 0);
        server.createContext("/functions/v1/gate", ex -> {
            if ("POST".equals(ex.getRequestMethod())) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).replace('\n', ' ');
                Files.writeString(log, body + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                System.out.println("install report: " + body);
                send(ex, 200, "{\"ok\":true}");
            } else {
                send(ex, 200, String.format("{\"ok\":true,\"enabled\":%s,\"server_time_ms\":%d,\"apps\":{\"%s\":"
                        + "{\"latest\":%d,\"warn_gap\":%d,\"block_gap\":%d,\"apk_url\":\"%s\"}}}",
                        Boolean.parseBoolean(o.get("enabled")), System.currentTimeMillis(), o.get("app"),
                        Integer.parseInt(o.get("latest")), Integer.parseInt(o.get("warn-gap")),
                        Integer.parseInt(o.get("block-gap")), o.get("link").replace("\"", "\\\"")));
            }
        });
        server.createContext("/installs", ex -> send(ex, 200, Files.exists(log) ? Files.readString(log) : ""));
        server.start();
        System.out.println("gate stand-in on http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort()
                + "/functions/v1/gate " + o);
    }

    static void send(HttpExchange ex, int code, String body) throws java.io.IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }
}

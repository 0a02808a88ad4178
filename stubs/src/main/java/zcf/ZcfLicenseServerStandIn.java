// Stand-in for the ZCF license server, which cannot be had here. It listens on loopback, answers
// the health checks and refuses every other request with HTTP 403: it grants no license, token,
// signing key or pool.
package zcf;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

public class ZcfLicenseServerStandIn {
    private static final Gson gson = new Gson();

    // port 0 takes a free one; getAddress() of the result tells which
    public static HttpServer start(int port) throws IOException {
        long startedAt = System.nanoTime();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Map<String, Object> body = new LinkedHashMap<>();
            int status = 200;
            if ("GET".equals(method) && "/healthz".equals(path)) {
                body.put("status", "ok");
                body.put("db", "ok");
                body.put("version", "stand-in");
                body.put("uptime_seconds", (System.nanoTime() - startedAt) / 1_000_000_000L);
            } else if ("GET".equals(method) && "/v2/ops/health".equals(path)) {
                body.put("server_now", Instant.now().toString());
            } else {
                status = 403;
                body.put("error", "forbidden");
                body.put("message", String.format("the ZCF license server stand-in refuses %s %s: "
                        + "it grants no license, token, signing key or pool", method, path));
            }
            reply(exchange, status, gson.toJson(body));
        });
        server.start();
        return server;
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            while (in.read() != -1) {
                // the request body is read to its end before the answer
            }
        }
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.printf("ZCF license server stand-in listening on 127.0.0.1:%d%n", server.getAddress().getPort());
    }
}

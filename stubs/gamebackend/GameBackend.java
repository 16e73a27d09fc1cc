/*
 * Stand-in for the game's backend (the URLs in the code): a small HTTP server on loopback. It
 * answers "1" to a purchase that carries a uid, a store id, a product id and a receipt id or
 * purchase token, and to a report that carries a uid, a store id and its history; "0" to what
 * lacks them, 404 to any other path. It records what it granted.
 */
package gamebackend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameBackend {

    /** The params of each request that it answered "1", with "api" naming the endpoint. */
    public final List<Map<String, String>> granted = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private final HttpServer server;

    public GameBackend() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/rewrite/index.php", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String api = String.valueOf(exchange.getRequestURI().getQuery()).replace("rewrite=api/", "");
        params.put("api", api);
        boolean grant = has(params, "uid") && has(params, "store_id");
        if (api.equals("purchase_platinum_android.php")) {
            grant &= has(params, "product_id") && (has(params, "receipt_id") || has(params, "purchase_token"));
        } else if (api.equals("billing_report_android.php")) {
            grant &= has(params, "history");
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        if (grant) {
            granted.add(params);
        }
        byte[] reply = (grant ? "1" : "0").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private static boolean has(Map<String, String> params, String name) {
        return params.get(name) != null && !params.get(name).isEmpty();
    }
}

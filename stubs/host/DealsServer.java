/*
 * Winning-deals server: stands in for the game's deals server. It keeps in memory the deals that
 * DealRepository.submitNewDeal sends (a won deal's state, given the next id) and counts the wins
 * that submitWin reports for a known id. A fetch answers the deals of the asked game and deck
 * code, one ";ID=<id>;GS=<state>" line each, the text DealParser reads, or an empty answer when it
 * has none. Requests: GET /fetch, POST /deal, POST /win, with form-encoded parameters game, code,
 * size or deck, state, id.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DealsServer {
    private final HttpServer server;
    private final List<Map<String, String>> deals = new ArrayList<>();

    public DealsServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
    }

    /** Starts on a free loopback port and returns the base address. */
    public String start() {
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = params(ex.getRequestURI().getRawQuery());
        p.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String path = ex.getRequestURI().getPath();
        StringBuilder answer = new StringBuilder();
        int status = 200;
        synchronized (deals) {
            if (path.equals("/deal")) {
                p.put("id", "" + (deals.size() + 1));
                p.put("wins", "1");
                deals.add(p);
                answer.append(";ID=").append(deals.size()).append(";NOSEND=0");
            } else if (path.equals("/win")) {
                int id = Integer.parseInt(p.getOrDefault("id", "0"));
                if (id > 0 && id <= deals.size()) {
                    Map<String, String> d = deals.get(id - 1);
                    d.put("wins", "" + (Integer.parseInt(d.get("wins")) + 1));
                }
            } else if (path.equals("/fetch")) {
                for (Map<String, String> d : deals) {
                    if (d.get("game").equals(p.get("game")) && d.get("code").equals(p.get("code"))) {
                        answer.append(";ID=").append(d.get("id")).append(";GS=").append(d.get("state")).append('\n');
                    }
                }
            } else {
                status = 404;
            }
        }
        System.out.println("host: deals " + path + " " + p.get("game") + " " + p.get("code") + " -> " + status);
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> params(String text) {
        Map<String, String> p = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return p;
    }
}

// Stand-in for the title site that the app's URLs name, which can't be reached here: a small HTTP
// server on 127.0.0.1:80 that answers the app's requests from its own data (stubs/site/catalog.json),
// and keeps each linked device's queue. The tests and the start run it in-process; stubs/site/hosts
// points the site's host names at this machine.
package titlesite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TitleSite {
    private static final String DATA = "stubs/site/";
    private static HttpServer server;
    private static JSONObject catalog;
    private static final Map<Integer, JSONObject> titles = new LinkedHashMap<Integer, JSONObject>();
    // The queue of each linked device, by its udid.
    private static final Map<String, List<Integer>> queues = new HashMap<String, List<Integer>>();

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        catalog = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA + "catalog.json")), StandardCharsets.UTF_8));
        JSONArray all = catalog.getJSONArray("titles");
        for (int i = 0; i < all.length(); i++) {
            titles.put(all.getJSONObject(i).getInt("id"), all.getJSONObject(i));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", TitleSite::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
        if ("POST".equals(exchange.getRequestMethod())) {
            params.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        try {
            if (path.startsWith("/images/")) {
                send(exchange, 200, "image/png", Files.readAllBytes(Paths.get(DATA + "box_art.png")));
            } else if (path.startsWith("/titles/") && path.endsWith(".json")) {
                String feed = path.substring("/titles/".length(), path.length() - ".json".length());
                sendJSON(exchange, titlesOf(catalog.getJSONObject("lists").getJSONArray(feed)).toString());
            } else if (path.equals("/iphone/lists/instant_queue")) {
                List<Integer> queue = queueOf(params.get("udid"));
                if (queue == null) {
                    notLinked(exchange);
                } else {
                    synchronized (queues) {
                        sendJSON(exchange, titlesObject(new JSONArray(queue)));
                    }
                }
            } else if (path.startsWith("/iphone/lists/")) {
                sendJSON(exchange, titlesObject(catalog.getJSONObject("lists").getJSONArray(path.substring("/iphone/lists/".length()))));
            } else if (path.startsWith("/iphone/genres/")) {
                sendJSON(exchange, titlesObject(catalog.getJSONObject("genres").getJSONArray(path.substring("/iphone/genres/".length()))));
            } else if (path.equals("/iphone/search")) {
                String term = params.get("query").toLowerCase();
                JSONArray found = new JSONArray();
                for (JSONObject title : titles.values()) {
                    if (title.getString("plain_text_title").toLowerCase().contains(term)) {
                        found.put(title.getInt("id"));
                    }
                }
                sendJSON(exchange, titlesObject(found));
            } else if (path.equals("/iphone/users/obtain_authorization")) {
                link(params.get("udid"));
                send(exchange, 200, "text/html", "<html><body><p>This device is now linked to your account.</p></body></html>".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/iphone/users/unqueue") || path.equals("/iphone/users/move_title")) {
                List<Integer> queue = queueOf(params.get("udid"));
                if (queue == null) {
                    notLinked(exchange);
                    return;
                }
                synchronized (queues) {
                    Integer titleId = Integer.valueOf(params.get("title_id"));
                    queue.remove(titleId);
                    if (path.endsWith("move_title")) {
                        int position = Integer.parseInt(params.get("new_position"));
                        queue.add(Math.max(0, Math.min(position - 1, queue.size())), titleId);
                    }
                }
                sendJSON(exchange, "{\"status\":\"ok\"}");
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException | RuntimeException e) {
            // an unknown list, genre or title id, or a missing field
            send(exchange, 404, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void link(String udid) throws JSONException {
        synchronized (queues) {
            if (!queues.containsKey(udid)) {
                List<Integer> queue = new ArrayList<Integer>();
                JSONArray accountQueue = catalog.getJSONArray("queue");
                for (int i = 0; i < accountQueue.length(); i++) {
                    queue.add(accountQueue.getInt(i));
                }
                queues.put(udid, queue);
            }
        }
    }

    private static List<Integer> queueOf(String udid) {
        synchronized (queues) {
            return queues.get(udid);
        }
    }

    private static String titlesObject(JSONArray ids) throws JSONException {
        return new JSONObject().put("titles", titlesOf(ids)).toString();
    }

    /**
     * The titles of these ids, each with its available date, where it has one, counted back from
     * today.
     */
    private static JSONArray titlesOf(JSONArray ids) throws JSONException {
        JSONArray result = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            JSONObject title = new JSONObject(titles.get(ids.getInt(i)).toString());
            if (title.has("available_days_ago")) {
                int daysAgo = (Integer) title.remove("available_days_ago");
                title.put("instant_available_from", LocalDate.now().minusDays(daysAgo) + "T00:00:00Z");
            }
            result.put(title);
        }
        return result;
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> params = new HashMap<String, String>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static void notLinked(HttpExchange exchange) throws IOException {
        send(exchange, 401, "text/plain", "This device is not linked to an account".getBytes(StandardCharsets.UTF_8));
    }

    private static void sendJSON(HttpExchange exchange, String json) throws IOException {
        send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}

// Plain stand-in for the public web APIs behind the app sources (the hosts can't be reached here): a loopback HTTP server answering from the request.
package org.gardavan.brackets.app.debug;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves each app under its own prefix, in the shape of its API: /alienvault, /censys, /github,
 * /huggingface, /shodan, /tushare (point the settings' baseUrl at http://127.0.0.1:port/app).
 * Every list object holds 23 records; record i (from 0) has "id" i, "name" (the path's last
 * segment, "-", i), "object" (the path) and each query parameter that is not a key or a paging
 * parameter. A single object is one such record with id 0. A path that is none of the app's
 * objects below is 404; a request without the app's key is 401.
 * <p>
 * Run: {@code java -cp "target/classes:target/lib/*" org.gardavan.brackets.app.debug.AppApiStandIn [port]}
 * (52000 by default); it listens on 127.0.0.1 until killed.
 */
public class AppApiStandIn {
    public static final int RECORDS = 23;
    private static final Pattern PAGING = Pattern.compile("page|limit|per_page|offset|length|cursor|key");
    private static final String[][] OBJECTS = {
            // app, list objects, single objects
            {"alienvault", "/pulses/subscribed|/search/pulses|/indicators/[^/]+/[^/]+/(passive_dns|url_list|malware)",
                    "/indicators/[^/]+/[^/]+/general"},
            {"censys", "/(hosts|certificates)/search", "/hosts/[^/]+"},
            {"github", "/repos/[^/]+/[^/]+/(issues|pulls|commits|contributors)|/(users|orgs)/[^/]+/repos|/search/[a-z]+",
                    "/repos/[^/]+/[^/]+|/users/[^/]+"},
            {"huggingface", "/rows", "/info"},
            {"shodan", "/shodan/host/search", "/shodan/host/[^/]+"},
            {"tushare", "daily|weekly|monthly|stock_basic|trade_cal", ""}};

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        for (String[] app : OBJECTS) {
            server.createContext("/" + app[0], exchange -> {
                try {
                    answer(exchange, app);
                } catch (RuntimeException e) {
                    send(exchange, 400, error(String.valueOf(e)));
                }
            });
        }
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 52000);
    }

    protected static void answer(HttpExchange exchange, String[] app) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(app[0].length() + 1);
        Map<String, String> query = new LinkedHashMap<String, String>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        if (app[0].equals("tushare")) {
            tushare(exchange, app);
            return;
        }
        // Any non-empty key passes here, while the real services check the key itself; GitHub also
        // answers its public objects without an Authorization header, where this stub gives 401.
        String key = app[0].equals("alienvault") ? exchange.getRequestHeaders().getFirst("X-OTX-API-KEY")
                : app[0].equals("shodan") ? query.get("key")
                : app[0].equals("huggingface") ? "public" : exchange.getRequestHeaders().getFirst("Authorization");
        if (key == null || key.isEmpty()) {
            send(exchange, 401, error("No valid key given."));
            return;
        }
        boolean list = path.matches(app[1]);
        if (!list && !path.matches(app[2])) {
            send(exchange, 404, error("Not Found: " + path));
            return;
        }
        if (!list) {
            JsonObject record = record(path, query, 0);
            send(exchange, 200, app[0].equals("censys") ? wrap("result", record) : record);
            return;
        }
        int size;
        int from;
        JsonObject body = new JsonObject();
        switch (app[0]) {
            case "alienvault":
            case "github":
            case "shodan":
                size = number(query, app[0].equals("alienvault") ? "limit" : "per_page",
                        app[0].equals("github") ? 30 : app[0].equals("shodan") ? 100 : 10);
                from = (number(query, "page", 1) - 1) * size;
                JsonArray page = records(path, query, from, size);
                if (app[0].equals("github") && !path.startsWith("/search/")) {
                    send(exchange, 200, page);
                    return;
                }
                body.addProperty(app[0].equals("alienvault") ? "count" : app[0].equals("github") ? "total_count" : "total", RECORDS);
                body.add(app[0].equals("alienvault") ? "results" : app[0].equals("github") ? "items" : "matches", page);
                break;
            case "censys":
                size = number(query, "per_page", 50);
                // The cursor here is "c" followed by the start offset and is parsed that way,
                // whereas real Censys cursors are opaque tokens, so a cursor this server did not
                // make ends in a 400 here.
                from = query.containsKey("cursor") ? Integer.parseInt(query.get("cursor").substring(1)) : 0;
                JsonObject result = new JsonObject();
                result.addProperty("total", RECORDS);
                result.add("hits", records(path, query, from, size));
                JsonObject links = new JsonObject();
                links.addProperty("prev", "");
                links.addProperty("next", from + size < RECORDS ? "c" + (from + size) : "");
                result.add("links", links);
                body.addProperty("code", 200);
                body.add("result", result);
                break;
            default:
                size = number(query, "length", 100);
                from = number(query, "offset", 0);
                JsonArray rows = new JsonArray();
                for (JsonElement row : records(path, query, from, size)) {
                    JsonObject entry = new JsonObject();
                    entry.addProperty("row_idx", row.getAsJsonObject().get("id").getAsInt());
                    entry.add("row", row);
                    rows.add(entry);
                }
                body.add("rows", rows);
                body.addProperty("num_rows_total", RECORDS);
        }
        send(exchange, 200, body);
    }

    protected static void tushare(HttpExchange exchange, String[] app) throws IOException {
        JsonObject request = JsonParser.parseString(
                new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject body = new JsonObject();
        String api = request.get("api_name").getAsString();
        Map<String, String> params = new LinkedHashMap<String, String>();
        for (Map.Entry<String, JsonElement> param : request.getAsJsonObject("params").entrySet()) {
            params.put(param.getKey(), param.getValue().getAsString());
        }
        // Only the token's presence is checked here, not its value, unlike the real Tushare API.
        boolean keyed = request.has("token") && !request.get("token").isJsonNull();
        body.addProperty("code", !keyed ? 40101 : api.matches(app[1]) ? 0 : 40102);
        body.addProperty("msg", !keyed ? "token missing" : api.matches(app[1]) ? "" : "unknown api_name " + api);
        if (keyed && api.matches(app[1])) {
            int from = number(params, "offset", 0);
            int size = number(params, "limit", RECORDS);
            JsonArray fields = new JsonArray();
            JsonArray items = new JsonArray();
            for (JsonElement record : records("/" + api, params, from, size)) {
                JsonArray item = new JsonArray();
                for (Map.Entry<String, JsonElement> member : record.getAsJsonObject().entrySet()) {
                    if (items.isEmpty()) {
                        fields.add(member.getKey());
                    }
                    item.add(member.getValue());
                }
                items.add(item);
            }
            JsonObject data = new JsonObject();
            data.add("fields", fields);
            data.add("items", items);
            data.addProperty("has_more", from + size < RECORDS);
            body.add("data", data);
        }
        send(exchange, 200, body);
    }

    protected static JsonArray records(String path, Map<String, String> query, int from, int size) {
        JsonArray records = new JsonArray();
        for (int i = from; i < Math.min(from + size, RECORDS); i++) {
            records.add(record(path, query, i));
        }
        return records;
    }

    protected static JsonObject record(String path, Map<String, String> query, int i) {
        JsonObject record = new JsonObject();
        record.addProperty("id", i);
        record.addProperty("name", path.substring(path.lastIndexOf('/') + 1) + "-" + i);
        record.addProperty("object", path);
        for (Map.Entry<String, String> param : query.entrySet()) {
            if (!PAGING.matcher(param.getKey()).matches()) {
                record.addProperty(param.getKey(), param.getValue());
            }
        }
        return record;
    }

    protected static int number(Map<String, String> query, String name, int defaultValue) {
        return query.containsKey(name) ? Integer.parseInt(query.get(name)) : defaultValue;
    }

    protected static JsonObject error(String message) {
        return wrap("error", new com.google.gson.JsonPrimitive(message));
    }

    protected static JsonObject wrap(String name, JsonElement value) {
        JsonObject object = new JsonObject();
        object.add(name, value);
        return object;
    }

    protected static void send(HttpExchange exchange, int status, JsonElement body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

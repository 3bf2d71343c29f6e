// A stand-in for a vector database server (not the maker's code): the HTTP calls the VectorDB operators make.
package org.gardavan.brackets.vector.debug;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Keeps collections of documents in memory and serves the vector database HTTP API calls that the
 * VectorDB operators make: /collection/describe, /document/upsert, /document/query (by ids and a
 * filter, see RowFilter), /document/search (the nearest documents by the vector index's metric, L2,
 * IP or COSINE, computed from the stored vectors) and /document/delete. Collections are made at the
 * start from specs {@code database.collection=field:fieldType:indexType[:dimension],...}, such as
 * {@code oyez.items=id:string:primaryKey,vector:vector:HNSW:4,category:uint64:filter}.
 *
 * <pre>java -cp "target/classes:target/lib/*" org.gardavan.brackets.vector.debug.TcVectorStandIn 8100 SPEC...</pre>
 */
public class TcVectorStandIn {
    protected static class Coll {
        JsonObject description;
        Map<String, JsonObject> documents = new LinkedHashMap<String, JsonObject>();
    }

    protected final Map<String, Coll> collections = new ConcurrentHashMap<String, Coll>();
    protected HttpServer server;

    public static void main(String[] args) throws Exception {
        TcVectorStandIn standIn = new TcVectorStandIn();
        for (int i = 1; i < args.length; i++) {
            standIn.createCollection(args[i]);
        }
        standIn.start(Integer.parseInt(args[0]));
        System.out.println("Vector database stand-in listening on http://127.0.0.1:" + args[0]);
    }

    public TcVectorStandIn start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** Makes (or empties) a collection from a spec {@code database.collection=field:fieldType:indexType[:dimension],...}. */
    public void createCollection(String spec) {
        String[] nameAndFields = spec.split("=", 2);
        String[] names = nameAndFields[0].split("\\.");
        JsonObject description = new JsonObject();
        description.addProperty("database", names[0]);
        description.addProperty("collection", names[1]);
        description.addProperty("replicaNum", 1);
        description.addProperty("shardNum", 1);
        JsonArray indexes = new JsonArray();
        for (String field : nameAndFields[1].split(",")) {
            String[] parts = field.split(":");
            JsonObject index = new JsonObject();
            index.addProperty("fieldName", parts[0]);
            index.addProperty("fieldType", parts[1]);
            index.addProperty("indexType", parts[2]);
            if (parts.length > 3) {
                index.addProperty("metricType", "L2");
                index.addProperty("dimension", Integer.parseInt(parts[3]));
            }
            indexes.add(index);
        }
        description.add("indexes", indexes);
        Coll coll = new Coll();
        coll.description = description;
        collections.put(nameAndFields[0], coll);
    }

    protected void handle(HttpExchange exchange) throws IOException {
        JsonObject response = new JsonObject();
        try {
            JsonObject request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            String name = request.get("database").getAsString() + "." + request.get("collection").getAsString();
            Coll coll = collections.get(name);
            if (coll == null) {
                throw new IllegalArgumentException(String.format("collection %s not exist", name));
            }
            synchronized (coll) {
                switch (exchange.getRequestURI().getPath()) {
                    case "/collection/describe":
                        response.add("collection", coll.description);
                        break;
                    case "/document/upsert":
                        for (JsonElement document : request.getAsJsonArray("documents")) {
                            coll.documents.put(document.getAsJsonObject().get("id").getAsString(), document.getAsJsonObject());
                        }
                        response.addProperty("affectedCount", request.getAsJsonArray("documents").size());
                        break;
                    case "/document/query":
                        response.add("documents", select(coll, request.getAsJsonObject("query")));
                        break;
                    case "/document/search":
                        response.add("documents", search(coll, request.getAsJsonObject("search")));
                        break;
                    case "/document/delete":
                        int deleted = 0;
                        for (JsonElement document : select(coll, request.getAsJsonObject("query"))) {
                            deleted += coll.documents.remove(document.getAsJsonObject().get("id").getAsString()) == null ? 0 : 1;
                        }
                        response.addProperty("affectedCount", deleted);
                        break;
                    default:
                        throw new IllegalArgumentException("unsupported path " + exchange.getRequestURI().getPath());
                }
            }
            response.addProperty("code", 0);
            response.addProperty("msg", "Operation success");
        } catch (RuntimeException e) {
            response = new JsonObject();
            response.addProperty("code", 15000);
            response.addProperty("msg", String.valueOf(e.getMessage()));
        }
        byte[] body = new Gson().toJson(response).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The documents that the query's ids (if any) and filter (if any) select, up to its limit. */
    protected static JsonArray select(Coll coll, JsonObject query) {
        RowFilter filter = new RowFilter(query.has("filter") ? query.get("filter").getAsString() : null);
        JsonArray ids = query.has("documentIds") && query.getAsJsonArray("documentIds").size() > 0
                ? query.getAsJsonArray("documentIds") : null;
        long limit = query.has("limit") ? query.get("limit").getAsLong() : Long.MAX_VALUE;
        boolean vectors = !query.has("retrieveVector") || query.get("retrieveVector").getAsBoolean();
        JsonArray selected = new JsonArray();
        for (JsonObject document : coll.documents.values()) {
            if (selected.size() < limit && (ids == null || ids.contains(document.get("id")))
                    && filter.matches(asRow(document))) {
                selected.add(copy(document, vectors));
            }
        }
        return selected;
    }

    /** For each of the search's vectors, the nearest documents that its filter selects, with their scores. */
    protected static JsonArray search(Coll coll, JsonObject search) {
        RowFilter filter = new RowFilter(search.has("filter") ? search.get("filter").getAsString() : null);
        int limit = search.has("limit") ? search.get("limit").getAsInt() : 10;
        boolean vectors = search.has("retrieveVector") && search.get("retrieveVector").getAsBoolean();
        String metric = "L2";
        String field = "vector";
        for (JsonElement index : coll.description.getAsJsonArray("indexes")) {
            if (index.getAsJsonObject().has("metricType")) {
                metric = index.getAsJsonObject().get("metricType").getAsString();
                field = index.getAsJsonObject().get("fieldName").getAsString();
            }
        }
        JsonArray results = new JsonArray();
        for (JsonElement target : search.getAsJsonArray("vectors")) {
            List<JsonObject> hits = new ArrayList<JsonObject>();
            for (JsonObject document : coll.documents.values()) {
                if (document.has(field) && filter.matches(asRow(document))) {
                    JsonObject hit = copy(document, vectors);
                    hit.addProperty("score", score(metric, target.getAsJsonArray(), document.getAsJsonArray(field)));
                    hits.add(hit);
                }
            }
            Comparator<JsonObject> byScore = Comparator.comparingDouble(h -> h.get("score").getAsDouble());
            hits.sort(metric.equals("L2") ? byScore : byScore.reversed());
            JsonArray top = new JsonArray();
            hits.stream().limit(limit).forEach(top::add);
            results.add(top);
        }
        return results;
    }

    protected static double score(String metric, JsonArray target, JsonArray vector) {
        double dot = 0, l2 = 0, a = 0, b = 0;
        for (int i = 0; i < target.size() && i < vector.size(); i++) {
            double t = target.get(i).getAsDouble(), v = vector.get(i).getAsDouble();
            dot += t * v;
            l2 += (t - v) * (t - v);
            a += t * t;
            b += v * v;
        }
        return metric.equals("IP") ? dot : metric.equals("COSINE") ? dot / Math.sqrt(a * b) : l2;
    }

    protected static Map<String, Object> asRow(JsonObject document) {
        Map<String, Object> row = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, JsonElement> entry : document.entrySet()) {
            JsonElement value = entry.getValue();
            row.put(entry.getKey(), value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()
                    ? (Object) value.getAsDouble() : value.isJsonPrimitive() ? value.getAsString() : value.toString());
        }
        return row;
    }

    protected static JsonObject copy(JsonObject document, boolean vectors) {
        JsonObject copy = document.deepCopy();
        if (!vectors) {
            copy.remove("vector");
        }
        return copy;
    }
}

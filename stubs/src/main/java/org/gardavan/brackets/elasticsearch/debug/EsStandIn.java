// A plain stand-in for an Elasticsearch server (a host): only the REST calls this project makes.
package org.gardavan.brackets.elasticsearch.debug;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps documents in memory, by index and id, and serves on loopback: cluster health, bulk
 * (index, create, update with doc_as_upsert, delete), search (match_all, term, terms, match,
 * range and bool over the documents' fields; sort, size, from, search_after), scroll, point in
 * time, delete by query, and the SQL endpoint for "SELECT fields|* FROM index [WHERE field = value
 * [AND ...]] [LIMIT n]". Run: {@code java -cp ... org.gardavan.brackets.elasticsearch.debug.EsStandIn [port]}
 * (default 9200).
 */
public class EsStandIn {
    protected final Map<String, Map<String, JsonObject>> indexes = new ConcurrentHashMap<String, Map<String, JsonObject>>();
    protected final Map<String, List<JsonObject>> cursors = new ConcurrentHashMap<String, List<JsonObject>>();
    protected final Map<String, Integer> scrollSizes = new ConcurrentHashMap<String, Integer>();
    protected final Map<String, String> pits = new ConcurrentHashMap<String, String>();
    protected HttpServer server;
    protected long seqNo = 0;

    public static void main(String[] args) throws IOException {
        new EsStandIn().start(args.length > 0 ? Integer.parseInt(args[0]) : 9200);
        System.out.println("Elasticsearch stand-in on 127.0.0.1:" + (args.length > 0 ? args[0] : "9200"));
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    protected void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonObject answer;
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            URI uri = exchange.getRequestURI();
            String[] parts = uri.getPath().replaceAll("^/+|/+$", "").split("/");
            String method = exchange.getRequestMethod();
            answer = route(method, parts, uri.getQuery() == null ? "" : uri.getQuery(), body);
        } catch (NotFound e) {
            status = 404;
            answer = error(e.type, e.getMessage(), status);
        } catch (Exception e) {
            status = 400;
            answer = error("parsing_exception", String.valueOf(e.getMessage()), status);
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    protected synchronized JsonObject route(String method, String[] p, String query, String body) {
        String first = p[0];
        if (first.isEmpty()) {
            return obj("name", "oyez-es-standin", "cluster_name", "oyez", "version", obj("number", "7.10.2"));
        }
        if (first.equals("_cluster") && p.length > 1 && p[1].equals("health")) {
            // The answer is fixed at green with one node and never timed out, unlike
            // Elasticsearch, which reports the cluster's real status (green, yellow or red) and
            // its node count.
            return obj("cluster_name", "oyez", "status", "green", "number_of_nodes", 1, "timed_out", false);
        }
        if (first.equals("_bulk") || (p.length > 1 && p[1].equals("_bulk"))) {
            return bulk(p.length > 1 ? first : null, body);
        }
        if (first.equals("_sql")) {
            return sql(JsonParser.parseString(body).getAsJsonObject().get("query").getAsString());
        }
        if (first.equals("_pit") && method.equals("DELETE")) {
            String id = JsonParser.parseString(body).getAsJsonObject().get("id").getAsString();
            boolean freed = pits.remove(id) != null;
            cursors.remove(id);
            return obj("succeeded", true, "num_freed", freed ? 1 : 0);
        }
        if (first.equals("_search") && p.length > 1 && p[1].equals("scroll")) {
            String id = JsonParser.parseString(body).getAsJsonObject().get("scroll_id").getAsString();
            if (method.equals("DELETE")) {
                boolean freed = cursors.remove(id) != null;
                return obj("succeeded", true, "num_freed", freed ? 1 : 0);
            }
            return scrollPage(id);
        }
        JsonObject request = body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        if (first.equals("_search")) {
            // Elasticsearch searches every index when a search names none; here such a search is
            // refused unless its body names a point in time.
            if (!request.has("pit")) {
                throw new IllegalArgumentException("A search without an index needs a point in time!");
            }
            String pit = request.getAsJsonObject("pit").get("id").getAsString();
            if (!cursors.containsKey(pit)) {
                throw new NotFound("search_context_missing_exception", "No search context found for id [" + pit + "]");
            }
            return search(pits.get(pit), cursors.get(pit), request, null);
        }
        String index = first;
        if (p.length > 1 && p[1].equals("_doc") && !method.equals("GET")) {
            String id = p.length > 2 ? p[2] : UUID.randomUUID().toString();
            return itemResult(index, id, put(index, id, request), "index").getAsJsonObject("index");
        }
        Map<String, JsonObject> docs = indexes.get(index);
        if (docs == null) {
            throw new NotFound("index_not_found_exception", "no such index [" + index + "]");
        }
        if (p.length > 1 && p[1].equals("_pit")) {
            String id = UUID.randomUUID().toString();
            // Any keep_alive of the point in time is ignored: it stays until it is deleted, unlike
            // Elasticsearch, which frees it once the keep-alive runs out.
            pits.put(id, index);
            cursors.put(id, new ArrayList<JsonObject>(docs.values()));
            return obj("id", id);
        }
        if (p.length > 1 && p[1].equals("_search")) {
            // Only the presence of "scroll=" counts: the keep-alive value is ignored and the
            // context stays until it is cleared, unlike Elasticsearch, which frees it once the
            // keep-alive passes without use.
            String scroll = query.contains("scroll=") ? UUID.randomUUID().toString() : null;
            return search(index, new ArrayList<JsonObject>(docs.values()), request, scroll);
        }
        if (p.length > 1 && p[1].equals("_delete_by_query")) {
            int deleted = 0;
            for (JsonObject doc : new ArrayList<JsonObject>(docs.values())) {
                if (matches(request.has("query") ? request.get("query") : null, doc)) {
                    docs.remove(doc.get("_id").getAsString());
                    deleted++;
                }
            }
            return obj("took", 1, "timed_out", false, "total", deleted, "deleted", deleted, "failures", new JsonArray());
        }
        throw new NotFound("invalid_request", "No handler for " + method + " /" + String.join("/", p));
    }

    // ------------------------------------------------------------------ documents

    /** Stores a document; the stored object keeps its id in "_id" and its source in "_source". */
    protected boolean put(String index, String id, JsonObject source) {
        Map<String, JsonObject> docs = indexes.computeIfAbsent(index, k -> new LinkedHashMap<String, JsonObject>());
        JsonObject doc = obj("_id", id, "_index", index, "_seq", ++seqNo);
        doc.add("_source", source);
        return docs.put(id, doc) == null;
    }

    protected JsonObject bulk(String defaultIndex, String body) {
        JsonArray items = new JsonArray();
        boolean errors = false;
        String[] lines = body.split("\n");
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].isBlank()) {
                continue;
            }
            JsonObject action = JsonParser.parseString(lines[i]).getAsJsonObject();
            String op = action.keySet().iterator().next();
            JsonObject meta = action.getAsJsonObject(op);
            String index = meta.has("_index") ? meta.get("_index").getAsString() : defaultIndex;
            // A missing "_id" gets a random one for every operation, unlike Elasticsearch, which
            // rejects an update or delete without an id.
            String id = meta.has("_id") ? meta.get("_id").getAsString() : UUID.randomUUID().toString();
            Map<String, JsonObject> docs = indexes.get(index);
            JsonObject existing = docs == null ? null : docs.get(id);
            if (op.equals("delete")) {
                if (existing != null) {
                    docs.remove(id);
                }
                // A delete of a document that does not exist still reports "deleted" with status
                // 200, unlike Elasticsearch, which answers "not_found" with status 404.
                items.add(itemResult(index, id, false, op));
                continue;
            }
            JsonObject source = JsonParser.parseString(lines[++i]).getAsJsonObject();
            if (op.equals("create") && existing != null) {
                errors = true;
                JsonObject item = obj("_index", index, "_type", "_doc", "_id", id, "status", 409);
                item.add("error", obj("type", "version_conflict_engine_exception",
                        "reason", "[" + id + "]: version conflict, document already exists"));
                items.add(obj(op, item));
                continue;
            }
            if (op.equals("update")) {
                if (existing == null && !source.has("upsert") && !source.has("doc_as_upsert")) {
                    errors = true;
                    JsonObject item = obj("_index", index, "_type", "_doc", "_id", id, "status", 404);
                    item.add("error", obj("type", "document_missing_exception", "reason", "[_doc][" + id + "]: document missing"));
                    items.add(obj(op, item));
                    continue;
                }
                JsonObject merged = existing == null
                        ? (source.has("upsert") ? source.getAsJsonObject("upsert") : source.getAsJsonObject("doc"))
                        : existing.getAsJsonObject("_source").deepCopy();
                if (existing != null && source.has("doc")) {
                    for (Map.Entry<String, JsonElement> e : source.getAsJsonObject("doc").entrySet()) {
                        merged.add(e.getKey(), e.getValue());
                    }
                }
                source = merged;
            }
            items.add(itemResult(index, id, put(index, id, source), op));
        }
        return obj("took", 1, "errors", errors, "items", items);
    }

    protected JsonObject itemResult(String index, String id, boolean created, String op) {
        // The version is always 1 and a rewrite is always "updated", unlike Elasticsearch, which
        // raises the version on each write to the same id and reports "noop" for an update that
        // changes nothing.
        JsonObject item = obj("_index", index, "_type", "_doc", "_id", id, "_version", 1,
                "result", op.equals("delete") ? "deleted" : created ? "created" : "updated",
                "_shards", obj("total", 1, "successful", 1, "failed", 0),
                "_seq_no", seqNo, "_primary_term", 1, "status", created ? 201 : 200);
        return obj(op, item);
    }

    // ------------------------------------------------------------------ search

    /**
     * One page of the matching documents. With a scroll id, the rest stays for scroll requests;
     * with a point in time every hit carries its sort values and a tiebreaker.
     */
    protected JsonObject search(String index, List<JsonObject> docs, JsonObject request, String scroll) {
        List<JsonObject> hits = new ArrayList<JsonObject>();
        for (JsonObject doc : docs) {
            if (matches(request.get("query"), doc)) {
                hits.add(doc);
            }
        }
        List<String[]> sort = sortFields(request.get("sort"));
        Comparator<JsonObject> comparator = (a, b) -> 0;
        for (String[] s : sort) {
            Comparator<JsonObject> c = (a, b) -> compareValues(field(a, s[0]), field(b, s[0]));
            comparator = comparator.thenComparing(s[1].equals("desc") ? c.reversed() : c);
        }
        // Every score is the fixed 1.0, so without a sort the hits keep the order in which they
        // were stored; Elasticsearch instead orders them by descending relevance score.
        comparator = comparator.thenComparingLong(d -> d.get("_seq").getAsLong());
        hits.sort(comparator);
        boolean withSort = !sort.isEmpty() || request.has("pit");
        if (request.has("search_after")) {
            JsonArray after = request.getAsJsonArray("search_after");
            List<JsonObject> rest = new ArrayList<JsonObject>();
            for (JsonObject hit : hits) {
                if (compareArrays(sortValues(hit, sort), after, sort) > 0) {
                    rest.add(hit);
                }
            }
            hits = rest;
        }
        int from = request.has("from") ? request.get("from").getAsInt() : 0;
        int size = request.has("size") ? request.get("size").getAsInt() : 10;
        hits = hits.subList(Math.min(from, hits.size()), hits.size());
        JsonObject answer = page(index, hits, size, sort, withSort);
        if (scroll != null) {
            cursors.put(scroll, new ArrayList<JsonObject>(hits.subList(Math.min(size, hits.size()), hits.size())));
            scrollSizes.put(scroll, size);
            answer.addProperty("_scroll_id", scroll);
        }
        if (request.has("pit")) {
            answer.addProperty("pit_id", request.getAsJsonObject("pit").get("id").getAsString());
        }
        return answer;
    }

    protected JsonObject scrollPage(String id) {
        List<JsonObject> rest = cursors.get(id);
        if (rest == null) {
            throw new NotFound("search_context_missing_exception", "No search context found for id [" + id + "]");
        }
        int size = scrollSizes.get(id);
        JsonObject answer = page(null, rest, size, new ArrayList<String[]>(), false);
        cursors.put(id, new ArrayList<JsonObject>(rest.subList(Math.min(size, rest.size()), rest.size())));
        answer.addProperty("_scroll_id", id);
        return answer;
    }

    protected JsonObject page(String index, List<JsonObject> hits, int size, List<String[]> sort, boolean withSort) {
        JsonArray array = new JsonArray();
        for (JsonObject doc : hits.subList(0, Math.min(size, hits.size()))) {
            JsonObject hit = obj("_index", doc.get("_index").getAsString(), "_type", "_doc",
                    "_id", doc.get("_id").getAsString(), "_score", 1.0);
            hit.add("_source", doc.get("_source"));
            if (withSort) {
                hit.add("sort", sortValues(doc, sort));
            }
            array.add(hit);
        }
        // The total counts only the hits left after "from", "search_after" or earlier scroll
        // pages, unlike Elasticsearch, whose total counts every matching document on every page.
        JsonObject total = obj("value", hits.size(), "relation", "eq");
        return obj("took", 1, "timed_out", false, "hits", obj("total", total, "max_score", 1.0, "hits", array));
    }

    protected static List<String[]> sortFields(JsonElement sort) {
        List<String[]> fields = new ArrayList<String[]>();
        if (sort == null) {
            return fields;
        }
        JsonArray array = sort.isJsonArray() ? sort.getAsJsonArray() : new JsonArray();
        if (!sort.isJsonArray()) {
            array.add(sort);
        }
        for (JsonElement e : array) {
            if (e.isJsonPrimitive()) {
                fields.add(new String[] {e.getAsString(), "asc"});
                continue;
            }
            for (Map.Entry<String, JsonElement> s : e.getAsJsonObject().entrySet()) {
                JsonElement order = s.getValue().isJsonObject() ? s.getValue().getAsJsonObject().get("order") : s.getValue();
                fields.add(new String[] {s.getKey(), order == null ? "asc" : order.getAsString().toLowerCase(Locale.ROOT)});
            }
        }
        return fields;
    }

    protected static JsonArray sortValues(JsonObject doc, List<String[]> sort) {
        JsonArray values = new JsonArray();
        for (String[] s : sort) {
            JsonElement v = field(doc, s[0]);
            values.add(v == null ? JsonNull.INSTANCE : v);
        }
        values.add(doc.get("_seq"));
        return values;
    }

    /** Compares sort values in the sort's order (a descending field counts backwards). */
    protected static int compareArrays(JsonArray a, JsonArray b, List<String[]> sort) {
        for (int i = 0; i < Math.min(a.size(), b.size()); i++) {
            int c = compareValues(a.get(i), b.get(i));
            if (c != 0) {
                return i < sort.size() && sort.get(i)[1].equals("desc") ? -c : c;
            }
        }
        return 0;
    }

    protected static int compareValues(JsonElement a, JsonElement b) {
        boolean an = a == null || a.isJsonNull();
        boolean bn = b == null || b.isJsonNull();
        if (an || bn) {
            return an == bn ? 0 : an ? 1 : -1;
        }
        if (a.isJsonPrimitive() && a.getAsJsonPrimitive().isNumber() && b.isJsonPrimitive()
                && b.getAsJsonPrimitive().isNumber()) {
            return a.getAsBigDecimal().compareTo(b.getAsBigDecimal());
        }
        return (a.isJsonPrimitive() ? a.getAsString() : a.toString())
                .compareTo(b.isJsonPrimitive() ? b.getAsString() : b.toString());
    }

    /** A field of a document's source by its dotted path ("_id" is the id; ".keyword" is ignored). */
    protected static JsonElement field(JsonObject doc, String path) {
        if (path.equals("_id")) {
            return doc.get("_id");
        }
        JsonElement node = doc.get("_source");
        for (String part : path.replaceAll("\\.keyword$", "").split("\\.")) {
            node = node != null && node.isJsonObject() ? node.getAsJsonObject().get(part) : null;
        }
        return node;
    }

    protected static boolean matches(JsonElement query, JsonObject doc) {
        if (query == null || query.isJsonNull()) {
            return true;
        }
        for (Map.Entry<String, JsonElement> q : query.getAsJsonObject().entrySet()) {
            if (!matchesClause(q.getKey(), q.getValue(), doc)) {
                return false;
            }
        }
        return true;
    }

    protected static boolean matchesClause(String type, JsonElement clause, JsonObject doc) {
        switch (type) {
            case "match_all":
                return true;
            case "bool": {
                JsonObject bool = clause.getAsJsonObject();
                for (String must : new String[] {"must", "filter"}) {
                    for (JsonElement c : list(bool.get(must))) {
                        if (!matches(c, doc)) {
                            return false;
                        }
                    }
                }
                for (JsonElement c : list(bool.get("must_not"))) {
                    if (matches(c, doc)) {
                        return false;
                    }
                }
                List<JsonElement> should = list(bool.get("should"));
                // "minimum_should_match" is ignored: should clauses count only when there is no
                // must or filter, and then one match suffices, which is Elasticsearch's default
                // but not a setting that can be changed here.
                if (should.isEmpty() || bool.has("must") || bool.has("filter")) {
                    return true;
                }
                for (JsonElement c : should) {
                    if (matches(c, doc)) {
                        return true;
                    }
                }
                return false;
            }
            default:
                break;
        }
        Map.Entry<String, JsonElement> f = clause.getAsJsonObject().entrySet().iterator().next();
        JsonElement value = field(doc, f.getKey());
        JsonElement arg = f.getValue();
        switch (type) {
            case "term":
                // The whole stored value, or each element of an array, is compared with the term,
                // whereas Elasticsearch compares it with the indexed tokens, so a term on an
                // analyzed text field can match differently there.
                return anyEquals(value, arg.isJsonObject() ? arg.getAsJsonObject().get("value") : arg);
            case "terms":
                for (JsonElement t : arg.getAsJsonArray()) {
                    if (anyEquals(value, t)) {
                        return true;
                    }
                }
                return false;
            case "match": {
                JsonElement text = arg.isJsonObject() ? arg.getAsJsonObject().get("query") : arg;
                List<String> words = words(value == null ? "" : value.isJsonPrimitive() ? value.getAsString() : value.toString());
                for (String word : words(text.getAsString())) {
                    if (words.contains(word)) {
                        return true;
                    }
                }
                return false;
            }
            case "range": {
                if (value == null || value.isJsonNull()) {
                    return false;
                }
                for (Map.Entry<String, JsonElement> r : arg.getAsJsonObject().entrySet()) {
                    int c = compareValues(value, r.getValue());
                    boolean ok = r.getKey().equals("gt") ? c > 0 : r.getKey().equals("gte") ? c >= 0
                            : r.getKey().equals("lt") ? c < 0 : !r.getKey().equals("lte") || c <= 0;
                    if (!ok) {
                        return false;
                    }
                }
                return true;
            }
            default:
                throw new IllegalArgumentException("unknown query [" + type + "]");
        }
    }

    protected static boolean anyEquals(JsonElement value, JsonElement term) {
        if (value != null && value.isJsonArray()) {
            for (JsonElement v : value.getAsJsonArray()) {
                if (anyEquals(v, term)) {
                    return true;
                }
            }
            return false;
        }
        return value != null && !value.isJsonNull() && compareValues(value, term) == 0;
    }

    protected static List<String> words(String text) {
        List<String> words = new ArrayList<String>();
        for (String w : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (!w.isEmpty()) {
                words.add(w);
            }
        }
        return words;
    }

    protected static List<JsonElement> list(JsonElement e) {
        List<JsonElement> list = new ArrayList<JsonElement>();
        if (e != null && e.isJsonArray()) {
            e.getAsJsonArray().forEach(list::add);
        } else if (e != null) {
            list.add(e);
        }
        return list;
    }

    // ------------------------------------------------------------------ SQL

    protected static final Pattern SELECT = Pattern.compile(
            "(?is)\\s*select\\s+(.+?)\\s+from\\s+\"?([\\w.*-]+)\"?(?:\\s+where\\s+(.+?))?(?:\\s+limit\\s+(\\d+))?\\s*;?\\s*");

    protected JsonObject sql(String sql) {
        Matcher m = SELECT.matcher(sql);
        if (!m.matches()) {
            throw new IllegalArgumentException("line 1:1: mismatched input in [" + sql + "]");
        }
        Map<String, JsonObject> docs = indexes.get(m.group(2));
        if (docs == null) {
            throw new NotFound("verification_exception", "Unknown index [" + m.group(2) + "]");
        }
        JsonObject query = new JsonObject();
        if (m.group(3) != null) {
            JsonArray must = new JsonArray();
            for (String c : m.group(3).split("(?i)\\s+and\\s+")) {
                String[] kv = c.split("=", 2);
                String v = kv[1].trim();
                JsonElement value = v.startsWith("'") ? new JsonPrimitive(v.substring(1, v.length() - 1))
                        : JsonParser.parseString(v);
                must.add(obj("term", obj(kv[0].trim(), value)));
            }
            query = obj("bool", obj("must", must));
        }
        List<JsonObject> hits = new ArrayList<JsonObject>();
        for (JsonObject doc : docs.values()) {
            if (matches(query, doc)) {
                hits.add(doc);
            }
        }
        if (m.group(4) != null) {
            hits = hits.subList(0, Math.min(hits.size(), Integer.parseInt(m.group(4))));
        }
        List<String> names = new ArrayList<String>();
        if (m.group(1).trim().equals("*")) {
            for (JsonObject doc : hits) {
                for (String name : doc.getAsJsonObject("_source").keySet()) {
                    if (!names.contains(name)) {
                        names.add(name);
                    }
                }
            }
        } else {
            for (String name : m.group(1).split(",")) {
                names.add(name.trim());
            }
        }
        JsonArray columns = new JsonArray();
        JsonArray rows = new JsonArray();
        for (String name : names) {
            String type = "text";
            for (JsonObject doc : hits) {
                JsonElement v = field(doc, name);
                if (v != null && v.isJsonPrimitive()) {
                    // The type comes from the first primitive value found (whole numbers long,
                    // other numbers double, else text), unlike Elasticsearch SQL, which takes it
                    // from the index mapping, so keyword fields appear here as text.
                    type = v.getAsJsonPrimitive().isBoolean() ? "boolean" : v.getAsJsonPrimitive().isNumber()
                            ? (v.getAsString().matches("-?\\d+") ? "long" : "double") : "text";
                    break;
                }
            }
            columns.add(obj("name", name, "type", type));
        }
        // All matching rows come back in one answer, with no cursor, unlike Elasticsearch SQL,
        // which returns a cursor for the next rows when they exceed its fetch size.
        for (JsonObject doc : hits) {
            JsonArray row = new JsonArray();
            for (String name : names) {
                JsonElement v = field(doc, name);
                row.add(v == null ? JsonNull.INSTANCE : v);
            }
            rows.add(row);
        }
        return obj("columns", columns, "rows", rows);
    }

    // ------------------------------------------------------------------ helpers

    protected static JsonObject error(String type, String reason, int status) {
        JsonObject cause = obj("type", type, "reason", reason);
        JsonArray root = new JsonArray();
        root.add(cause);
        JsonObject error = obj("root_cause", root, "type", type, "reason", reason);
        return obj("error", error, "status", status);
    }

    protected static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v : new Gson().toJsonTree(v));
        }
        return o;
    }

    protected static class NotFound extends RuntimeException {
        private static final long serialVersionUID = 1L;
        protected final String type;

        public NotFound(String type, String message) {
            super(message);
            this.type = type;
        }
    }
}

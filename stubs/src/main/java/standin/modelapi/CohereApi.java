// Part of the model API stand-in: Cohere's routes (api.cohere.ai).
package standin.modelapi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * <ul>
 * <li>POST /v1/embed: each of the "texts" hashed into a unit vector of 1024 dimensions (384 for a
 * "light" model); billed units count words.</li>
 * <li>POST /v1/rerank: each of the "documents" scored by the share of the query's words it holds,
 * best first, at most "top_n".</li>
 * </ul>
 * A key outside the accepted ones is answered 401 with a "message", as are bad requests (400).
 */
public class CohereApi extends ProviderApi {
    public CohereApi(ModelApiAnswers answers) {
        super(answers);
    }

    @Override
    public ModelApiAnswers.Answer answer(ModelApiServer.HttpRequest request, String path) throws IOException {
        if (!host(request).equals("api.cohere.ai")) {
            return null;
        }
        if (bearerKey(request) == null) {
            return message(401, "invalid api token");
        }
        JsonObject req = ModelApiAnswers.body(request);
        switch (path) {
            case "/v1/embed":
                return embed(req);
            case "/v1/rerank":
                return rerank(req);
            default:
                return message(404, "Unknown request path: " + path);
        }
    }

    protected static List<String> strings(JsonObject req, String name) {
        JsonElement je = req.get(name);
        if (je == null || !je.isJsonArray() || je.getAsJsonArray().size() == 0) {
            throw new IllegalArgumentException(name);
        }
        List<String> strings = new ArrayList<String>();
        for (JsonElement e : je.getAsJsonArray()) {
            strings.add(e.getAsString());
        }
        return strings;
    }

    protected static JsonObject meta(int inputTokens) {
        JsonObject billed = new JsonObject();
        billed.addProperty("input_tokens", inputTokens);
        JsonObject meta = new JsonObject();
        meta.add("billed_units", billed);
        return meta;
    }

    protected ModelApiAnswers.Answer embed(JsonObject req) {
        List<String> texts;
        try {
            texts = strings(req, "texts");
        } catch (IllegalArgumentException e) {
            return message(400, "invalid request: list of texts must not be empty");
        }
        // input_type is not checked, though Cohere requires it for its v3 embedding models.
        String model = ModelApiAnswers.string(req, "model", "embed-english-v3.0");
        int dimension = model.contains("light") ? 384 : 1024;
        JsonArray embeddings = new JsonArray();
        int tokens = 0;
        for (String text : texts) {
            embeddings.add(floats(ModelApiAnswers.embed(text, dimension)));
            tokens += ModelApiAnswers.words(text);
        }
        JsonObject jo = new JsonObject();
        jo.addProperty("id", UUID.randomUUID().toString());
        jo.add("texts", req.get("texts"));
        jo.add("embeddings", embeddings);
        jo.add("meta", meta(tokens));
        return ModelApiAnswers.json(200, jo);
    }

    protected static Set<String> wordSet(String text) {
        Set<String> words = new HashSet<String>(Arrays.asList(text.toLowerCase(Locale.ROOT).split("\\W+")));
        words.remove("");
        return words;
    }

    protected ModelApiAnswers.Answer rerank(JsonObject req) {
        String query = ModelApiAnswers.string(req, "query", "");
        if (query.trim().isEmpty()) {
            return message(400, "invalid request: query must not be empty");
        }
        List<String> documents;
        try {
            documents = strings(req, "documents");
        } catch (IllegalArgumentException e) {
            return message(400, "invalid request: list of documents must not be empty");
        }
        Set<String> queryWords = wordSet(query);
        List<double[]> scores = new ArrayList<double[]>();
        for (int i = 0; i < documents.size(); i++) {
            Set<String> shared = wordSet(documents.get(i));
            shared.retainAll(queryWords);
            // The score is the share of distinct query words that the document contains, so a
            // three-word query scores 0, 1/3, 2/3 or 1; Cohere's scores come from a relevance
            // model.
            scores.add(new double[] {i, queryWords.isEmpty() ? 0 : (double) shared.size() / queryWords.size()});
        }
        scores.sort((a, b) -> a[1] != b[1] ? Double.compare(b[1], a[1]) : Double.compare(a[0], b[0]));
        int topN = req.has("top_n") ? req.get("top_n").getAsInt() : documents.size();
        JsonArray results = new JsonArray();
        for (double[] score : scores.subList(0, Math.min(topN, scores.size()))) {
            JsonObject item = new JsonObject();
            item.addProperty("index", (int) score[0]);
            item.addProperty("relevance_score", score[1]);
            results.add(item);
        }
        JsonObject jo = new JsonObject();
        jo.addProperty("id", UUID.randomUUID().toString());
        jo.add("results", results);
        // Billed units count only the query's words, while Cohere bills rerank in search units.
        jo.add("meta", meta(ModelApiAnswers.words(query)));
        return ModelApiAnswers.json(200, jo);
    }
}

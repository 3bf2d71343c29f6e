// Part of the model API stand-in: the routes of one provider family, chosen by the request's host.
package standin.modelapi;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * A provider family's routes; {@link ModelApiAnswers} asks each family in turn.
 */
public abstract class ProviderApi {
    protected final ModelApiAnswers answers;

    protected ProviderApi(ModelApiAnswers answers) {
        this.answers = answers;
    }

    /**
     * The answer to a request for one of this family's hosts; null for any other host.
     */
    public abstract ModelApiAnswers.Answer answer(ModelApiServer.HttpRequest request, String path) throws IOException;

    protected static String host(ModelApiServer.HttpRequest request) {
        String host = request.header("host");
        return host == null ? "" : host.replaceAll(":\\d+$", "").toLowerCase(Locale.ROOT);
    }

    /**
     * The accepted API key of "Authorization: Bearer &lt;key&gt;", or null.
     */
    protected String bearerKey(ModelApiServer.HttpRequest request) {
        String auth = request.header("authorization");
        if (auth == null || !auth.startsWith("Bearer ")) {
            return null;
        }
        String key = auth.substring(7).trim();
        return answers.keys.contains(key) ? key : null;
    }

    /**
     * The query parameters of the request's path, or the parameters of a url-encoded form body.
     */
    protected static Map<String, String> params(String encoded) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (encoded == null || encoded.isEmpty()) {
            return params;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq == -1 ? pair : pair.substring(0, eq);
            String value = eq == -1 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    protected static Map<String, String> query(ModelApiServer.HttpRequest request) {
        int q = request.path.indexOf('?');
        return params(q == -1 ? "" : request.path.substring(q + 1));
    }

    protected static JsonArray floats(float[] values) {
        JsonArray ja = new JsonArray();
        for (float f : values) {
            ja.add(f);
        }
        return ja;
    }

    protected static ModelApiAnswers.Answer message(int status, String message) {
        JsonObject jo = new JsonObject();
        jo.addProperty("message", message);
        return ModelApiAnswers.json(status, jo);
    }
}

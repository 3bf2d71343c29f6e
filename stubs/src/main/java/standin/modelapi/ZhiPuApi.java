// Part of the model API stand-in: ZhiPu (open.bigmodel.cn).
package standin.modelapi;

import java.util.Set;
import java.util.UUID;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import standin.modelapi.ModelApiAnswers.Answer;

/**
 * "Authorization: Bearer &lt;JWT&gt;": an HS256 token whose "api_key" is the id of an accepted key "id.secret",
 * signed with its secret, its "exp" (ms) not passed; else {code: 1002, msg}. POST /api/paas/v3/model-api/&lt;model&gt;/invoke:
 * <ul>
 * <li>"prompt" a list of messages (characterglm): the last one echoed, prefixed "&lt;meta.bot_name&gt;: " when
 * the meta names a bot;</li>
 * <li>"prompt" a text, model "text_embedding": its words hashed into a unit vector of 1024 dimensions;</li>
 * <li>"prompt" a text: echoed.</li>
 * </ul>
 * Answers {code: 200, msg, success, data: {choices [{role, content}] or embedding, usage}}; usage counts words.
 */
public class ZhiPuApi implements ModelApiProvider {
    public static final String HOST = "open.bigmodel.cn";
    public static final String PREFIX = "/api/paas/v3/model-api/";

    @Override
    public Answer answer(ModelApiServer.HttpRequest request, Set<String> keys) {
        if (!ModelApiProvider.host(request).equals(HOST)) {
            return null;
        }
        String auth = request.header("authorization");
        String reason = auth == null || !auth.startsWith("Bearer ") ? "no token" : verify(auth.substring(7).trim(), keys);
        if (reason != null) {
            return error(1002, "Authorization token is invalid: " + reason);
        }
        String path = ModelApiProvider.path(request);
        if (!path.startsWith(PREFIX) || !path.endsWith("/invoke")) {
            return error(1211, "Unknown request path: " + path);
        }
        String model = path.substring(PREFIX.length(), path.length() - "/invoke".length());
        JsonObject req = ModelApiAnswers.body(request);
        JsonElement prompt = req.get("prompt");
        if (prompt == null || prompt.isJsonNull()) {
            return error(1214, "prompt is required");
        }
        JsonObject data = new JsonObject();
        int inputWords = 0;
        String content;
        if (prompt.isJsonArray()) {
            JsonArray messages = prompt.getAsJsonArray();
            if (messages.size() == 0) {
                return error(1214, "prompt must not be empty");
            }
            for (JsonElement m : messages) {
                inputWords += ModelApiAnswers.words(ModelApiAnswers.string(m.getAsJsonObject(), "content", ""));
            }
            content = ModelApiAnswers.string(messages.get(messages.size() - 1).getAsJsonObject(), "content", "");
            JsonObject meta = req.getAsJsonObject("meta");
            String bot = meta == null ? null : ModelApiAnswers.string(meta, "bot_name", null);
            content = bot == null ? content : bot + ": " + content;
        } else if (model.equals("text_embedding")) {
            String text = prompt.getAsString();
            JsonArray embedding = new JsonArray();
            for (float f : ModelApiAnswers.embed(text, 1024)) {
                embedding.add(f);
            }
            data.add("embedding", embedding);
            inputWords = ModelApiAnswers.words(text);
            content = "";
        } else {
            content = prompt.getAsString();
            inputWords = ModelApiAnswers.words(content);
        }
        if (!data.has("embedding")) {
            JsonObject choice = new JsonObject();
            choice.addProperty("role", "assistant");
            choice.addProperty("content", content);
            JsonArray choices = new JsonArray();
            choices.add(choice);
            data.add("choices", choices);
        }
        data.addProperty("request_id", UUID.randomUUID().toString());
        data.addProperty("task_status", "SUCCESS");
        // The counts are whitespace-separated words, while the real ZhiPu service reports model
        // tokens, so the numbers here will not match the real service for the same text.
        data.add("usage", ModelApiAnswers.usage(inputWords, ModelApiAnswers.words(content)));
        JsonObject jo = new JsonObject();
        jo.addProperty("code", 200);
        jo.addProperty("msg", "OK");
        jo.addProperty("success", true);
        jo.add("data", data);
        return ModelApiAnswers.json(200, jo);
    }

    /** Why the token is refused, or null. */
    protected String verify(String token, Set<String> keys) {
        try {
            DecodedJWT jwt = JWT.decode(token);
            String id = jwt.getClaim("api_key").asString();
            String secret = null;
            for (String key : keys) {
                if (id != null && key.startsWith(id + ".")) {
                    secret = key.substring(id.length() + 1);
                }
            }
            if (secret == null) {
                return "unknown api_key " + id;
            }
            Algorithm.HMAC256(secret).verify(jwt);
            Long exp = jwt.getClaim("exp").asLong();
            return exp == null || exp < System.currentTimeMillis() ? "expired" : null;
        } catch (RuntimeException e) {
            return e.getMessage();
        }
    }

    protected static Answer error(int code, String msg) {
        JsonObject jo = new JsonObject();
        jo.addProperty("code", code);
        jo.addProperty("msg", msg);
        jo.addProperty("success", false);
        return ModelApiAnswers.json(200, jo);
    }
}

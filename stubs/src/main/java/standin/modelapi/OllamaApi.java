// Part of the model API stand-in: Ollama's local API (/api/generate, /api/chat), served on loopback over HTTP.
package standin.modelapi;

import java.time.Instant;
import java.util.Set;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import standin.modelapi.ModelApiAnswers.Answer;

/**
 * No key (Ollama has none). POST /api/generate {model, prompt, stream: false}: "response" echoes the prompt;
 * POST /api/chat {model, messages, stream: false}: "message" echoes the last message. A missing model or
 * prompt/messages is answered 400 {error}; a streamed request 400 too (this stand-in answers whole). Counts are words.
 */
public class OllamaApi implements ModelApiProvider {

    @Override
    public Answer answer(ModelApiServer.HttpRequest request, Set<String> keys) {
        String path = ModelApiProvider.path(request);
        if (!path.equals("/api/generate") && !path.equals("/api/chat")) {
            return null;
        }
        JsonObject req = ModelApiAnswers.body(request);
        String model = ModelApiAnswers.string(req, "model", "");
        if (model.isEmpty()) {
            return error(400, "model is required");
        }
        if (!req.has("stream") || req.get("stream").getAsBoolean()) {
            return error(400, "this stand-in answers only \"stream\": false");
        }
        JsonObject jo = new JsonObject();
        jo.addProperty("model", model);
        jo.addProperty("created_at", Instant.now().toString());
        String text;
        int inputWords = 0;
        if (path.equals("/api/generate")) {
            text = ModelApiAnswers.string(req, "prompt", null);
            if (text == null) {
                return error(400, "prompt is required");
            }
            inputWords = ModelApiAnswers.words(text);
            jo.addProperty("response", text);
        } else {
            JsonArray messages = req.getAsJsonArray("messages");
            if (messages == null || messages.size() == 0) {
                return error(400, "messages are required");
            }
            for (JsonElement m : messages) {
                inputWords += ModelApiAnswers.words(ModelApiAnswers.string(m.getAsJsonObject(), "content", ""));
            }
            text = ModelApiAnswers.string(messages.get(messages.size() - 1).getAsJsonObject(), "content", "");
            JsonObject message = new JsonObject();
            message.addProperty("role", "assistant");
            message.addProperty("content", text);
            jo.add("message", message);
        }
        jo.addProperty("done", true);
        jo.addProperty("done_reason", "stop");
        jo.addProperty("prompt_eval_count", inputWords);
        jo.addProperty("eval_count", ModelApiAnswers.words(text));
        return ModelApiAnswers.json(200, jo);
    }

    protected static Answer error(int status, String message) {
        JsonObject jo = new JsonObject();
        jo.addProperty("error", message);
        return ModelApiAnswers.json(status, jo);
    }
}

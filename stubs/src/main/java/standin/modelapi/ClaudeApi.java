// Part of the model API stand-in: Claude (api.anthropic.com).
package standin.modelapi;

import java.util.Set;
import java.util.UUID;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import standin.modelapi.ModelApiAnswers.Answer;

/**
 * "x-api-key" an accepted key (else 401) and an "anthropic-version" header (else 400); errors are
 * {type: "error", error: {type, message}}.
 * <ul>
 * <li>POST /v1/complete {model, prompt, max_tokens_to_sample}: "completion" echoes the prompt.</li>
 * <li>POST /v1/messages {model, messages, max_tokens}: roles must be "user" or "assistant", and the last one
 * "user"; the answer's one text block echoes the last message. Usage counts words.</li>
 * </ul>
 */
public class ClaudeApi implements ModelApiProvider {
    public static final String HOST = "api.anthropic.com";

    @Override
    public Answer answer(ModelApiServer.HttpRequest request, Set<String> keys) {
        if (!ModelApiProvider.host(request).equals(HOST)) {
            return null;
        }
        String key = request.header("x-api-key");
        if (key == null || !keys.contains(key)) {
            return error(401, "authentication_error", "invalid x-api-key");
        }
        if (request.header("anthropic-version") == null) {
            return error(400, "invalid_request_error", "anthropic-version: header is required");
        }
        JsonObject req = ModelApiAnswers.body(request);
        String model = ModelApiAnswers.string(req, "model", null);
        if (model == null) {
            return error(400, "invalid_request_error", "model: field required");
        }
        String path = ModelApiProvider.path(request);
        JsonObject jo = new JsonObject();
        jo.addProperty("id", "msg_" + UUID.randomUUID());
        jo.addProperty("model", model);
        if (path.equals("/v1/complete")) {
            String prompt = ModelApiAnswers.string(req, "prompt", null);
            if (prompt == null || !req.has("max_tokens_to_sample")) {
                return error(400, "invalid_request_error", (prompt == null ? "prompt" : "max_tokens_to_sample")
                        + ": field required");
            }
            jo.addProperty("type", "completion");
            // The completion is the prompt itself, and the prompt's form is not checked;
            // Anthropic's Text Completions route returns generated text and requires the Human and
            // Assistant turn markers.
            jo.addProperty("completion", prompt);
            jo.addProperty("stop_reason", "stop_sequence");
            return ModelApiAnswers.json(200, jo);
        }
        if (!path.equals("/v1/messages")) {
            return error(404, "not_found_error", "Unknown request path: " + path);
        }
        JsonArray messages = req.getAsJsonArray("messages");
        if (messages == null || messages.size() == 0 || !req.has("max_tokens")) {
            return error(400, "invalid_request_error", (req.has("max_tokens") ? "messages" : "max_tokens")
                    + ": field required");
        }
        int inputWords = 0;
        for (int i = 0; i < messages.size(); i++) {
            JsonObject m = messages.get(i).getAsJsonObject();
            String role = ModelApiAnswers.string(m, "role", "");
            if (!role.equals("user") && !role.equals("assistant")) {
                return error(400, "invalid_request_error", String.format(
                        "messages.%d.role: Input should be 'user' or 'assistant', not '%s'", i, role));
            }
            inputWords += ModelApiAnswers.words(ModelApiAnswers.string(m, "content", ""));
        }
        JsonObject last = messages.get(messages.size() - 1).getAsJsonObject();
        // Anthropic accepts a last assistant message as a prefill that the reply continues; here
        // such a request is answered with 400.
        if (!ModelApiAnswers.string(last, "role", "").equals("user")) {
            return error(400, "invalid_request_error", "messages: the last message must have the user role");
        }
        String text = ModelApiAnswers.string(last, "content", "");
        JsonObject block = new JsonObject();
        block.addProperty("type", "text");
        block.addProperty("text", text);
        JsonArray content = new JsonArray();
        content.add(block);
        jo.addProperty("type", "message");
        jo.addProperty("role", "assistant");
        jo.add("content", content);
        jo.addProperty("stop_reason", "end_turn");
        JsonObject usage = new JsonObject();
        // Both counts are words, not the model tokens that Anthropic reports.
        usage.addProperty("input_tokens", inputWords);
        usage.addProperty("output_tokens", ModelApiAnswers.words(text));
        jo.add("usage", usage);
        return ModelApiAnswers.json(200, jo);
    }

    protected static Answer error(int status, String type, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("type", type);
        error.addProperty("message", message);
        JsonObject jo = new JsonObject();
        jo.addProperty("type", "error");
        jo.add("error", error);
        return ModelApiAnswers.json(status, jo);
    }
}

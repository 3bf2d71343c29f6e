// Part of the model API stand-in: Ali DashScope (dashscope.aliyuncs.com).
package standin.modelapi;

import java.util.Set;
import java.util.UUID;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import standin.modelapi.ModelApiAnswers.Answer;

/**
 * "Authorization: Bearer &lt;key&gt;" with an accepted key, else 401 {code, message}.
 * <ul>
 * <li>POST .../aigc/text-generation/generation: {model, input: {prompt} or {messages}, parameters}. The answer
 * echoes the prompt or the last message; result_format "message" gives output.choices[].message, else
 * output.text. With "tools" in the parameters, a user's last message is answered by a call of the first tool
 * whose required parameters all take that message; a last "function" message by a final answer naming the
 * function.</li>
 * <li>POST .../embeddings/text-embedding/text-embedding: {model, input: {texts}}: each text's words hashed into a
 * unit vector (8 dimensions).</li>
 * </ul>
 * Usage counts words.
 */
public class DashScopeApi implements ModelApiProvider {
    public static final String HOST = "dashscope.aliyuncs.com";

    @Override
    public Answer answer(ModelApiServer.HttpRequest request, Set<String> keys) {
        if (!ModelApiProvider.host(request).equals(HOST)) {
            return null;
        }
        String auth = request.header("authorization");
        if (auth == null || !auth.startsWith("Bearer ") || !keys.contains(auth.substring(7).trim())) {
            return error(401, "InvalidApiKey", "Invalid API-key provided.");
        }
        JsonObject req = ModelApiAnswers.body(request);
        JsonObject input = req.getAsJsonObject("input");
        if (input == null || ModelApiAnswers.string(req, "model", "").isEmpty()) {
            return error(400, "InvalidParameter", input == null ? "Field required: input" : "Model not exist.");
        }
        JsonObject parameters = req.has("parameters") ? req.getAsJsonObject("parameters") : new JsonObject();
        String path = ModelApiProvider.path(request);
        if (path.equals("/api/v1/services/embeddings/text-embedding/text-embedding")) {
            return embeddings(input);
        }
        if (!path.equals("/api/v1/services/aigc/text-generation/generation")) {
            return error(404, "NotFound", "Unknown request path: " + path);
        }
        // Replies are built from the request alone: the last message or the prompt comes back
        // unchanged, where DashScope returns text that the model generates.
        JsonObject message = new JsonObject();
        message.addProperty("role", "assistant");
        int inputWords = 0;
        if (input.has("messages")) {
            JsonArray messages = input.getAsJsonArray("messages");
            if (messages.size() == 0) {
                return error(400, "InvalidParameter", "Field required: input.messages");
            }
            for (JsonElement m : messages) {
                inputWords += ModelApiAnswers.words(ModelApiAnswers.string(m.getAsJsonObject(), "content", ""));
            }
            JsonObject last = messages.get(messages.size() - 1).getAsJsonObject();
            String content = ModelApiAnswers.string(last, "content", "");
            if (ModelApiAnswers.string(last, "role", "").equals("function")) {
                // A function result is answered with this fixed sentence naming the function, not
                // with a model's use of the result.
                message.addProperty("content", "Final Answer: the function " + ModelApiAnswers.string(last, "name", "")
                        + " returned " + (content.isEmpty() ? "nothing" : content) + ".");
            } else if (parameters.has("tools") && parameters.getAsJsonArray("tools").size() > 0) {
                message.addProperty("content", "");
                message.add("tool_calls", toolCall(parameters.getAsJsonArray("tools"), content.trim()));
            } else {
                message.addProperty("content", content);
            }
        } else {
            String prompt = ModelApiAnswers.string(input, "prompt", null);
            if (prompt == null) {
                return error(400, "InvalidParameter", "Field required: input.prompt");
            }
            inputWords = ModelApiAnswers.words(prompt);
            message.addProperty("content", prompt);
        }
        String content = message.get("content").getAsString();
        JsonObject output = new JsonObject();
        if ("message".equals(ModelApiAnswers.string(parameters, "result_format", "text"))) {
            JsonObject choice = new JsonObject();
            choice.addProperty("finish_reason", message.has("tool_calls") ? "tool_calls" : "stop");
            choice.add("message", message);
            JsonArray choices = new JsonArray();
            choices.add(choice);
            output.add("choices", choices);
        } else {
            output.addProperty("text", content);
            output.addProperty("finish_reason", "stop");
        }
        return answer(output, inputWords, ModelApiAnswers.words(content));
    }

    /** A call of the first tool, each required parameter given the text. */
    protected JsonArray toolCall(JsonArray tools, String text) {
        JsonObject function = tools.get(0).getAsJsonObject().getAsJsonObject("function");
        JsonObject arguments = new JsonObject();
        JsonObject parameters = function.getAsJsonObject("parameters");
        if (parameters != null && parameters.has("required")) {
            for (JsonElement name : parameters.getAsJsonArray("required")) {
                arguments.addProperty(name.getAsString(), text);
            }
        }
        JsonObject call = new JsonObject();
        call.addProperty("name", function.get("name").getAsString());
        call.addProperty("arguments", arguments.toString());
        JsonObject toolCall = new JsonObject();
        toolCall.addProperty("type", "function");
        toolCall.addProperty("id", "call-" + UUID.randomUUID());
        toolCall.add("function", call);
        JsonArray toolCalls = new JsonArray();
        toolCalls.add(toolCall);
        return toolCalls;
    }

    protected Answer embeddings(JsonObject input) {
        JsonArray texts = input.getAsJsonArray("texts");
        if (texts == null || texts.size() == 0) {
            return error(400, "InvalidParameter", "Field required: input.texts");
        }
        JsonArray embeddings = new JsonArray();
        int words = 0;
        for (int i = 0; i < texts.size(); i++) {
            String text = texts.get(i).getAsString();
            JsonObject item = new JsonObject();
            item.addProperty("text_index", i);
            JsonArray embedding = new JsonArray();
            // Vectors have 8 dimensions, where DashScope's text-embedding-v1 and v2 models return
            // 1536.
            for (float f : ModelApiAnswers.embed(text, 8)) {
                embedding.add(f);
            }
            item.add("embedding", embedding);
            embeddings.add(item);
            words += ModelApiAnswers.words(text);
        }
        JsonObject output = new JsonObject();
        output.add("embeddings", embeddings);
        return answer(output, words, 0);
    }

    /**
     * Usage counts words, not the model tokens that DashScope reports.
     */
    protected Answer answer(JsonObject output, int inputTokens, int outputTokens) {
        JsonObject usage = new JsonObject();
        usage.addProperty("input_tokens", inputTokens);
        usage.addProperty("output_tokens", outputTokens);
        usage.addProperty("total_tokens", inputTokens + outputTokens);
        JsonObject jo = new JsonObject();
        jo.add("output", output);
        jo.add("usage", usage);
        jo.addProperty("request_id", UUID.randomUUID().toString());
        return ModelApiAnswers.json(200, jo);
    }

    protected static Answer error(int status, String code, String message) {
        JsonObject jo = new JsonObject();
        jo.addProperty("code", code);
        jo.addProperty("message", message);
        jo.addProperty("request_id", UUID.randomUUID().toString());
        return ModelApiAnswers.json(status, jo);
    }
}

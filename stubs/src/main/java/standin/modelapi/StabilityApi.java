// Part of the model API stand-in: Stability's routes (api.stability.ai).
package standin.modelapi;

import java.io.IOException;
import java.util.Base64;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * POST /v1/generation/&lt;engine&gt;/text-to-image: "samples" artifacts, each a PNG of "width" x
 * "height" whose stripes are coloured by the words of the "text_prompts" (as the OpenAI image
 * route draws them), in base64. A key outside the accepted ones is answered 401 with a "message".
 */
public class StabilityApi extends ProviderApi {
    public StabilityApi(ModelApiAnswers answers) {
        super(answers);
    }

    @Override
    public ModelApiAnswers.Answer answer(ModelApiServer.HttpRequest request, String path) throws IOException {
        if (!host(request).equals("api.stability.ai")) {
            return null;
        }
        if (bearerKey(request) == null) {
            return message(401, "Incorrect API key provided");
        }
        if (!path.matches("/v1/generation/[^/]+/text-to-image")) {
            return message(404, "Unknown request path: " + path);
        }
        JsonObject req = ModelApiAnswers.body(request);
        StringBuilder prompt = new StringBuilder();
        JsonElement prompts = req.get("text_prompts");
        if (prompts != null && prompts.isJsonArray()) {
            for (JsonElement p : prompts.getAsJsonArray()) {
                prompt.append(' ').append(ModelApiAnswers.string(p.getAsJsonObject(), "text", ""));
            }
        }
        if (prompt.toString().trim().isEmpty()) {
            return message(400, "text_prompts: cannot be blank");
        }
        int width = req.has("width") ? req.get("width").getAsInt() : 512;
        int height = req.has("height") ? req.get("height").getAsInt() : 512;
        int samples = req.has("samples") ? req.get("samples").getAsInt() : 1;
        JsonArray artifacts = new JsonArray();
        for (int i = 0; i < samples; i++) {
            JsonObject artifact = new JsonObject();
            byte[] png = ModelApiAnswers.image(prompt.toString().trim() + (i == 0 ? "" : " " + i), width, height);
            artifact.addProperty("base64", Base64.getEncoder().encodeToString(png));
            artifact.addProperty("seed", i);
            artifact.addProperty("finishReason", "SUCCESS");
            artifacts.add(artifact);
        }
        JsonObject jo = new JsonObject();
        jo.add("artifacts", artifacts);
        return ModelApiAnswers.json(200, jo);
    }
}

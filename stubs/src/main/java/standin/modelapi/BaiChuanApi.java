// Part of the model API stand-in: BaiChuan's routes (api.baichuan-ai.com), in the OpenAI shape.
package standin.modelapi;

import java.io.IOException;

import com.google.gson.JsonObject;

/**
 * POST /v1/chat/completions (the last message echoed, as for OpenAI) and /v1/embeddings (each
 * input's words hashed into a unit vector of 1024 dimensions). A key outside the accepted ones is
 * answered 401 with an error object.
 */
public class BaiChuanApi extends ProviderApi {
    public BaiChuanApi(ModelApiAnswers answers) {
        super(answers);
    }

    @Override
    public ModelApiAnswers.Answer answer(ModelApiServer.HttpRequest request, String path) throws IOException {
        if (!host(request).equals("api.baichuan-ai.com")) {
            return null;
        }
        if (bearerKey(request) == null) {
            return ModelApiAnswers.error(401, "Incorrect API key provided.");
        }
        switch (path) {
            case "/v1/chat/completions":
                return answers.completion(ModelApiAnswers.body(request));
            case "/v1/embeddings":
                JsonObject req = ModelApiAnswers.body(request);
                req.addProperty("dimensions", 1024);
                return answers.embeddings(req);
            default:
                return ModelApiAnswers.error(404, "Unknown request path: " + path);
        }
    }
}

// Part of the model API stand-in: MoonShot's routes (api.moonshot.cn), in the OpenAI shape.
package standin.modelapi;

import java.io.IOException;

/**
 * POST /v1/chat/completions: the last message echoed, usage in words (as for OpenAI). A key
 * outside the accepted ones is answered 401 with an error object.
 */
public class MoonShotApi extends ProviderApi {
    public MoonShotApi(ModelApiAnswers answers) {
        super(answers);
    }

    @Override
    public ModelApiAnswers.Answer answer(ModelApiServer.HttpRequest request, String path) throws IOException {
        if (!host(request).equals("api.moonshot.cn")) {
            return null;
        }
        if (bearerKey(request) == null) {
            return ModelApiAnswers.error(401, "Invalid Authentication");
        }
        if (!path.equals("/v1/chat/completions")) {
            return ModelApiAnswers.error(404, "Unknown request path: " + path);
        }
        return answers.completion(ModelApiAnswers.body(request));
    }
}

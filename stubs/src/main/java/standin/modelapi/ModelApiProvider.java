// Part of the model API stand-in: one provider family's API, registered in ModelApiServer.
package standin.modelapi;

import java.io.IOException;
import java.util.Locale;
import java.util.Set;

/**
 * Answers the requests of one provider family (told apart by host or path), computed from the request.
 */
public interface ModelApiProvider {
    /**
     * The answer when the request is this provider's, else null. keys: the accepted keys (modelapi.properties "keys").
     */
    ModelApiAnswers.Answer answer(ModelApiServer.HttpRequest request, Set<String> keys) throws IOException;

    /** The request's host without its port, lower case ("" without a Host header). */
    static String host(ModelApiServer.HttpRequest request) {
        String host = request.header("host");
        return host == null ? "" : host.replaceAll(":\\d+$", "").toLowerCase(Locale.ROOT);
    }

    /** The request's path without its query. */
    static String path(ModelApiServer.HttpRequest request) {
        int q = request.path.indexOf('?');
        return q == -1 ? request.path : request.path.substring(0, q);
    }

    /** The secret of an access key id: a key "id:secret" among the keys, else null. */
    static String secret(Set<String> keys, String id) {
        for (String key : keys) {
            if (key.startsWith(id + ":")) {
                return key.substring(id.length() + 1);
            }
        }
        return null;
    }
}

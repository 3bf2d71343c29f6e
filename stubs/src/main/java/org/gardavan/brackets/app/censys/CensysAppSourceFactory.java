// Stand-in for the maker's CensysAppSourceFactory: only the members this project calls.
package org.gardavan.brackets.app.censys;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.gardavan.brackets.app.AbstractAppSource;
import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceContext;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Censys Search: "apiId" and "apiKey" (the secret) as basic authorization; the body's "result"
 * holds a search page's "hits" (or is the one record of a lookup), and the next page is the
 * cursor "result.links.next" (none when empty).
 */
public class CensysAppSourceFactory {

    public Object createDataSource(DataSourceConnectionSettings settings, DataSourceContext context) {
        return new CensysAppSource(settings, context);
    }

    public static class CensysAppSource extends AbstractAppSource {
        public CensysAppSource(DataSourceConnectionSettings settings, DataSourceContext context) {
            super(settings, context, "https://search.censys.io/api/v2");
        }

        @Override
        protected void authorize(HttpURLConnection connection) {
            if (setting("apiId") == null || setting("apiKey") == null) {
                return;
            }
            String credentials = setting("apiId") + ":" + setting("apiKey");
            connection.setRequestProperty("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }

        @Override
        protected List<JsonObject> records(JsonElement body) {
            return records(body.getAsJsonObject().get("result"), "hits");
        }

        @Override
        protected boolean nextPage(Map<String, Object> params, JsonElement body, int count) {
            JsonObject result = body.getAsJsonObject().getAsJsonObject("result");
            JsonObject links = result.getAsJsonObject("links");
            if (links == null || !links.has("next") || links.get("next").getAsString().isEmpty()) {
                return false;
            }
            params.put("cursor", links.get("next").getAsString());
            return true;
        }
    }
}

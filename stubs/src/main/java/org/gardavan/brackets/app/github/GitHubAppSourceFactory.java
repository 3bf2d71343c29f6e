// Stand-in for the maker's GitHubAppSourceFactory: only the members this project calls.
package org.gardavan.brackets.app.github;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import org.gardavan.brackets.app.AbstractAppSource;
import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceContext;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * GitHub's REST API: the token as a bearer, a page's records the body's array (or "items" of a
 * search), pages by "page" (and "per_page").
 */
public class GitHubAppSourceFactory {

    public Object createDataSource(DataSourceConnectionSettings settings, DataSourceContext context) {
        return new GitHubAppSource(settings, context);
    }

    public static class GitHubAppSource extends AbstractAppSource {
        public GitHubAppSource(DataSourceConnectionSettings settings, DataSourceContext context) {
            super(settings, context, "https://api.github.com");
        }

        @Override
        protected void authorize(HttpURLConnection connection) {
            connection.setRequestProperty("Accept", "application/vnd.github+json");
            if (setting("apiKey") != null) {
                connection.setRequestProperty("Authorization", "Bearer " + setting("apiKey"));
            }
        }

        @Override
        protected List<JsonObject> records(JsonElement body) {
            return records(body, "items");
        }

        @Override
        protected boolean nextPage(Map<String, Object> params, JsonElement body, int count) {
            return nextPageNumber(params, body, "items");
        }
    }
}

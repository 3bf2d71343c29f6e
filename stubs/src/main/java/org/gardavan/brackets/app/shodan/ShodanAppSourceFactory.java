// Stand-in for the maker's ShodanAppSourceFactory: only the members this project calls.
package org.gardavan.brackets.app.shodan;

import java.util.List;
import java.util.Map;

import org.gardavan.brackets.app.AbstractAppSource;
import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceContext;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Shodan: the key as the query parameter "key", a page's records in "matches", pages by "page".
 */
public class ShodanAppSourceFactory {

    public Object createDataSource(DataSourceConnectionSettings settings, DataSourceContext context) {
        return new ShodanAppSource(settings, context);
    }

    public static class ShodanAppSource extends AbstractAppSource {
        public ShodanAppSource(DataSourceConnectionSettings settings, DataSourceContext context) {
            super(settings, context, "https://api.shodan.io");
        }

        @Override
        protected void authorize(Map<String, Object> query) {
            query.put("key", setting("apiKey"));
        }

        @Override
        protected List<JsonObject> records(JsonElement body) {
            return records(body, "matches");
        }

        @Override
        protected boolean nextPage(Map<String, Object> params, JsonElement body, int count) {
            return nextPageNumber(params, body, "matches");
        }
    }
}

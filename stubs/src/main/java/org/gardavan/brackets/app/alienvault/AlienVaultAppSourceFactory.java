// Stand-in for the maker's AlienVaultAppSourceFactory: only the members this project calls.
package org.gardavan.brackets.app.alienvault;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import org.gardavan.brackets.app.AbstractAppSource;
import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceContext;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * AlienVault OTX: the key in the "X-OTX-API-KEY" header, a page's records in "results", pages by
 * "page" (and "limit").
 */
public class AlienVaultAppSourceFactory {

    public Object createDataSource(DataSourceConnectionSettings settings, DataSourceContext context) {
        return new AlienVaultAppSource(settings, context);
    }

    public static class AlienVaultAppSource extends AbstractAppSource {
        public AlienVaultAppSource(DataSourceConnectionSettings settings, DataSourceContext context) {
            super(settings, context, "https://otx.alienvault.com/api/v1");
        }

        @Override
        protected void authorize(HttpURLConnection connection) {
            if (setting("apiKey") != null) {
                connection.setRequestProperty("X-OTX-API-KEY", setting("apiKey"));
            }
        }

        @Override
        protected List<JsonObject> records(JsonElement body) {
            return records(body, "results");
        }

        @Override
        protected boolean nextPage(Map<String, Object> params, JsonElement body, int count) {
            return nextPageNumber(params, body, "results");
        }
    }
}

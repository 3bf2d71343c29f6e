// Stand-in for the maker's HuggingFaceAppSourceFactory: only the members this project calls.
package org.gardavan.brackets.app.huggingface;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.gardavan.brackets.app.AbstractAppSource;
import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceContext;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The Hugging Face dataset viewer API: the token as a bearer; a page of "/rows" holds "rows",
 * each record the "row" of an entry; pages by "offset" and "length" (100 when absent).
 */
public class HuggingFaceAppSourceFactory {

    public Object createDataSource(DataSourceConnectionSettings settings, DataSourceContext context) {
        return new HuggingFaceAppSource(settings, context);
    }

    public static class HuggingFaceAppSource extends AbstractAppSource {
        public HuggingFaceAppSource(DataSourceConnectionSettings settings, DataSourceContext context) {
            super(settings, context, "https://datasets-server.huggingface.co");
        }

        @Override
        protected void authorize(HttpURLConnection connection) {
            if (setting("apiKey") != null) {
                connection.setRequestProperty("Authorization", "Bearer " + setting("apiKey"));
            }
        }

        @Override
        protected List<JsonObject> records(JsonElement body) {
            List<JsonObject> records = records(body, "rows");
            if (!body.isJsonObject() || !body.getAsJsonObject().has("rows")) {
                return records;
            }
            List<JsonObject> rows = new ArrayList<JsonObject>();
            for (JsonObject record : records) {
                rows.add(record.has("row") ? record.getAsJsonObject("row") : record);
            }
            return rows;
        }

        @Override
        protected boolean nextPage(Map<String, Object> params, JsonElement body, int count) {
            if (!body.isJsonObject() || !body.getAsJsonObject().has("rows")) {
                return false;
            }
            Object offset = params.get("offset");
            params.put("offset", (offset == null ? 0L : Long.parseLong(offset.toString())) + count);
            return true;
        }
    }
}

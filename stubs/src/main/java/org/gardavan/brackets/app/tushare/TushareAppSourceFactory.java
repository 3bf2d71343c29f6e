// Stand-in for the maker's TushareAppSourceFactory: only the members this project calls.
package org.gardavan.brackets.app.tushare;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.gardavan.brackets.app.AbstractAppSource;
import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceContext;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Tushare Pro: one POST to the base URL whose JSON names the object as "api_name", with the
 * "token" (the settings' apiKey), the "params" and the "fields" (the parameter "fields", all when
 * absent). The answer's "code" is 0, else "msg" tells the error; "data" holds "fields" and
 * "items" (one array a record) and "has_more"; pages by "offset" (and "limit").
 */
public class TushareAppSourceFactory {

    public Object createDataSource(DataSourceConnectionSettings settings, DataSourceContext context) {
        return new TushareAppSource(settings, context);
    }

    public static class TushareAppSource extends AbstractAppSource {
        public TushareAppSource(DataSourceConnectionSettings settings, DataSourceContext context) {
            super(settings, context, "http://api.tushare.pro");
        }

        @Override
        protected JsonElement request(String objectUrl, Map<String, Object> params) throws IOException {
            Map<String, Object> apiParams = new LinkedHashMap<String, Object>(params);
            Object fields = apiParams.remove("fields");
            Map<String, Object> request = new LinkedHashMap<String, Object>();
            request.put("api_name", objectUrl.replaceAll("^/+", ""));
            request.put("token", setting("apiKey"));
            request.put("params", apiParams);
            request.put("fields", fields == null ? "" : fields.toString());
            HttpURLConnection connection = connect(baseUrl);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(new Gson().toJson(request).getBytes(StandardCharsets.UTF_8));
            }
            JsonObject body = read(connection, objectUrl).getAsJsonObject();
            if (body.get("code").getAsInt() != 0) {
                throw new IOException(String.format("%s refused the object '%s': %s %s", name, objectUrl,
                        body.get("code"), body.get("msg")));
            }
            return body;
        }

        @Override
        protected List<JsonObject> records(JsonElement body) {
            JsonObject data = body.getAsJsonObject().getAsJsonObject("data");
            JsonArray fields = data.getAsJsonArray("fields");
            List<JsonObject> records = new ArrayList<JsonObject>();
            for (JsonElement item : data.getAsJsonArray("items")) {
                JsonObject record = new JsonObject();
                for (int i = 0; i < fields.size(); i++) {
                    record.add(fields.get(i).getAsString(), item.getAsJsonArray().get(i));
                }
                records.add(record);
            }
            return records;
        }

        @Override
        protected boolean nextPage(Map<String, Object> params, JsonElement body, int count) {
            JsonObject data = body.getAsJsonObject().getAsJsonObject("data");
            if (!data.has("has_more") || !data.get("has_more").getAsBoolean()) {
                return false;
            }
            Object offset = params.get("offset");
            params.put("offset", (offset == null ? 0L : Long.parseLong(offset.toString())) + count);
            return true;
        }
    }
}

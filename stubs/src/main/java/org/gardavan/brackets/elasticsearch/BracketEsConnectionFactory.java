// Stand-in for the maker's BracketEsConnectionFactory: only the members this project calls.
package org.gardavan.brackets.elasticsearch;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;
import org.gardavan.brackets.db.BracketDBConnectionSettings;
import org.gardavan.brackets.util.DBConfigurationUtils;

/**
 * Opens the real Elasticsearch REST client on the settings' URL ("http://%s:%s", filled with the
 * address and the port; basic authentication with the account when there is one) and checks the
 * connection with the cluster's health: a cluster that can't be reached, or is red, is refused.
 */
public abstract class BracketEsConnectionFactory {
    public static RestHighLevelClient createConnection(BracketDBConnectionSettings settings) {
        String url = DBConfigurationUtils.makeUrl(settings.getUrl(), settings.getAddress(), settings.getPort(),
                settings.getDbName(), null, null);
        RestClientBuilder builder = RestClient.builder(HttpHost.create(url));
        if (settings.getAccountName() != null && !settings.getAccountName().isEmpty()) {
            BasicCredentialsProvider credentials = new BasicCredentialsProvider();
            credentials.setCredentials(AuthScope.ANY,
                    new UsernamePasswordCredentials(settings.getAccountName(), settings.getPassword()));
            builder.setHttpClientConfigCallback(b -> b.setDefaultCredentialsProvider(credentials));
        }
        RestHighLevelClient client = new RestHighLevelClient(builder);
        try {
            String health = org.apache.http.util.EntityUtils.toString(client.getLowLevelClient()
                    .performRequest(new Request("GET", "/_cluster/health")).getEntity());
            if (health.contains("\"red\"")) {
                throw new IOException("The cluster's health is red: " + health);
            }
            return client;
        } catch (IOException e) {
            try {
                client.close();
            } catch (IOException ignored) {
            }
            throw new IllegalStateException(String.format("Connect to Elasticsearch '%s' failed! %s", url, e.getMessage()), e);
        }
    }
}

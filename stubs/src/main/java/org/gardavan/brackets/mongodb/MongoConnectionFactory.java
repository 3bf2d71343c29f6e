// Stand-in for the maker's MongoConnectionFactory: only the members this project calls.
package org.gardavan.brackets.mongodb;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import org.gardavan.brackets.db.BracketDBConnectionSettings;
import org.gardavan.brackets.util.DBConfigurationUtils;

/**
 * Opens a client of the real MongoDB driver on the settings' URL ("mongodb://%s:%s", filled with
 * the address and the port; the account goes before the host when there is one).
 */
public abstract class MongoConnectionFactory {
    public static MongoClient createConnection(BracketDBConnectionSettings settings) {
        return MongoClients.create(DBConfigurationUtils.makeUrl(settings.getUrl(), settings.getAddress(),
                settings.getPort(), settings.getDbName(), settings.getAccountName(), settings.getPassword()));
    }
}

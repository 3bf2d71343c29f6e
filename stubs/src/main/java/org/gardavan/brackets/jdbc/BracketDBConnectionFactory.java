// Stand-in for the maker's BracketDBConnectionFactory: only the members this project calls.
package org.gardavan.brackets.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.gardavan.brackets.db.BracketDBConnectionSettings;
import org.gardavan.datax.exception.DataConnectionException;

/**
 * Opens a JDBC connection from the settings: loads the driver class (through the given class
 * loader, when there is one) and connects to the URL, its %s filled with address and port.
 */
public abstract class BracketDBConnectionFactory {
    public static Connection createConnection(BracketDBConnectionSettings settings,
            ClassLoader classLoader) throws DataConnectionException {
        String url = String.format(String.valueOf(settings.getUrl()), settings.getAddress(), settings.getPort());
        try {
            if (settings.getDriver() != null && !settings.getDriver().isEmpty()) {
                Class.forName(settings.getDriver(), true,
                        classLoader == null ? BracketDBConnectionFactory.class.getClassLoader() : classLoader);
            }
            return DriverManager.getConnection(url, settings.getAccountName(), settings.getPassword());
        } catch (SQLException | ClassNotFoundException e) {
            throw new DataConnectionException(String.format("Connect to '%s' failed! %s", url, e.getMessage()), e);
        }
    }
}

// Stand-in for the maker's BracketDBConnectionSettings: only the members this project calls.
package org.gardavan.brackets.db;

/**
 * The settings of one relational data source: the JDBC driver class, the URL (where it holds two
 * %s, they are filled with the address and the port), the account and the database's type and name.
 */
public class BracketDBConnectionSettings {
    protected String dbType;
    protected String dbName;
    protected String driver;
    protected String url;
    protected String address;
    protected String port;
    protected String accountName;
    protected String password;

    public BracketDBConnectionSettings(String dbType, String dbName, String driver, String url,
            String address, String port, String accountName, String password) {
        this.dbType = dbType;
        this.dbName = dbName;
        this.driver = driver;
        this.url = url;
        this.address = address;
        this.port = port;
        this.accountName = accountName;
        this.password = password;
    }

    public String getDbType() {
        return dbType;
    }

    public String getDbName() {
        return dbName;
    }

    public String getDriver() {
        return driver;
    }

    public String getUrl() {
        return url;
    }

    public String getAddress() {
        return address;
    }

    /** The port as a number; 0 when the settings give none. */
    public int getPort() {
        return port == null || port.trim().isEmpty() ? 0 : Integer.parseInt(port.trim());
    }

    public String getAccountName() {
        return accountName;
    }

    public String getPassword() {
        return password;
    }
}

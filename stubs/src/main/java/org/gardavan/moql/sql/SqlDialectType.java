// Stand-in for the maker's SqlDialectType: only the members this project calls.
package org.gardavan.moql.sql;

public enum SqlDialectType {
    POSTGRESQL, ORACLE, SQLSERVER
}

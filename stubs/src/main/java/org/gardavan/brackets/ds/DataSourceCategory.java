// Stand-in for the maker's DataSourceCategory: only the members this project calls.
package org.gardavan.brackets.ds;

/**
 * The kinds of data sources.
 */
public enum DataSourceCategory {
    APPSYSTEM
}

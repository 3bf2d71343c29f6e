// Plain stand-in for the maker's Presto data source class: the operators only take its class loader.
package org.gardavan.brackets.presto;

/**
 * The operators load the Presto JDBC driver through this class's loader; here that is the
 * application's loader, which holds the drivers of target/lib.
 */
public class PrestoSource {
}

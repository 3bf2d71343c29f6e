// Stand-in for the maker's DataSourceContext: only the members this project calls.
package org.gardavan.brackets.ds;

/**
 * What a data source may ask of the program that builds it: its services.
 */
public interface DataSourceContext {
    Object lookupService(Class<?> serviceClass);

    Object lookupNamedService(String name);
}

// Stand-in for the maker's RemoteServiceFinder: only the members this project calls.
package org.gardavan.sengee.service;

/**
 * Finds platform services by type or by registered name, and wraps local callback objects so a
 * remote service can call them (delegate), releasing them again (undelegate).
 */
public interface RemoteServiceFinder {
    /**
     * Null when no service of that type is registered.
     */
    <T> T lookupService(Class<?> serviceClass);

    <T> T lookupNamedService(String serviceName);

    <T> T delegate(Object callbackObject, Class<?> delegatedClass);

    <T> T undelegate(Object delegateObject);
}

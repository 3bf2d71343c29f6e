// Stand-in for the maker's RemoteServiceManager: only the members this project calls.
package org.gardavan.sengee.service;

import org.gardavan.sengee.exception.ServiceRegistrationException;

/**
 * A service finder that can also publish and withdraw named services.
 */
public interface RemoteServiceManager extends RemoteServiceFinder {
    void registNamedService(String name, Class<?> serviceClass, Object service)
            throws ServiceRegistrationException;

    boolean unregistNamedService(String name) throws ServiceRegistrationException;
}

// Stand-in for the maker's ContainerContext: only the members this project calls.
package org.gardavan.morten.mortise;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.gardavan.morten.exception.MortenServiceException;
import org.gardavan.net.telnet.SimpleShellServer;

/**
 * What a node gives its components: the node id, a registry of services by type and by name
 * (shared by all components of the node), and the node shell's commands.
 */
public class ContainerContext {

    protected final String containerId;
    protected final SimpleShellServer shellServer;
    protected final Map<Class<?>, Object> services = new ConcurrentHashMap<Class<?>, Object>();
    protected final Map<String, Object> namedServices = new ConcurrentHashMap<String, Object>();
    protected final Map<String, Class<?>> namedServiceTypes = new ConcurrentHashMap<String, Class<?>>();

    public ContainerContext(String containerId, SimpleShellServer shellServer) {
        this.containerId = containerId;
        this.shellServer = shellServer;
    }

    public String getContainerId() {
        return containerId;
    }

    /** Registers the service under its type; a type can be registered once. */
    public void registService(Class<?> serviceClass, Object service)
            throws MortenServiceException {
        checkService(serviceClass, service);
        if (services.putIfAbsent(serviceClass, service) != null) {
            throw new MortenServiceException(String.format(
                    "Service '%s' has been registered!", serviceClass.getName()));
        }
    }

    public boolean unregistService(Class<?> serviceClass) {
        return services.remove(serviceClass) != null;
    }

    /** The service registered under the type, or null when there is none. */
    public Object lookup(Class<?> serviceClass) throws MortenServiceException {
        if (serviceClass == null) {
            throw new MortenServiceException("The service class is null!");
        }
        return services.get(serviceClass);
    }

    /** Registers the service under a name; a name can be registered once. */
    public void registNamedService(String name, Class<?> serviceClass, Object service)
            throws MortenServiceException {
        if (name == null) {
            throw new MortenServiceException("The service name is null!");
        }
        checkService(serviceClass, service);
        if (namedServices.putIfAbsent(name, service) != null) {
            throw new MortenServiceException(String.format(
                    "Service named '%s' has been registered!", name));
        }
        namedServiceTypes.put(name, serviceClass);
    }

    /** Returns whether a service was registered under the name. */
    public boolean unregistNamedService(String name) throws MortenServiceException {
        if (name == null) {
            throw new MortenServiceException("The service name is null!");
        }
        namedServiceTypes.remove(name);
        return namedServices.remove(name) != null;
    }

    /** The service registered under the name, or null when there is none. */
    public Object lookupNamedService(String name) throws MortenServiceException {
        if (name == null) {
            throw new MortenServiceException("The service name is null!");
        }
        return namedServices.get(name);
    }

    /** The type a named service was registered as (its methods are the ones callers reach). */
    public Class<?> lookupNamedServiceType(String name) {
        return name == null ? null : namedServiceTypes.get(name);
    }

    /** Services here are local, so the object itself serves as its delegate. */
    public Object delegate(Object object, Class<?> delegatedClass) {
        return object;
    }

    public Object undelegate(Object object) {
        return object;
    }

    /** Makes the command available in the node's shell. */
    public void registerCommand(String name, SimpleShellServer.Command command) {
        shellServer.registerCommand(name, command);
    }

    public void unregisterCommand(String name) {
        shellServer.unregisterCommand(name);
    }

    protected void checkService(Class<?> serviceClass, Object service)
            throws MortenServiceException {
        if (serviceClass == null || service == null) {
            throw new MortenServiceException("The service class or the service is null!");
        }
        if (!serviceClass.isInstance(service)) {
            throw new MortenServiceException(String.format("'%s' is not a '%s'!",
                    service.getClass().getName(), serviceClass.getName()));
        }
    }
}

// Stand-in for the maker's ServiceRegistrationException: only the members this project calls.
package org.gardavan.sengee.exception;

/**
 * Checked failure to register or unregister a named service.
 */
public class ServiceRegistrationException extends SengeeException {
    private static final long serialVersionUID = 1L;

    public ServiceRegistrationException(String message) {
        super(message);
    }

    public ServiceRegistrationException(String message, Throwable cause) {
        super(message, cause);
    }
}

// Stand-in for the maker's SyncDispatchRequestGeer: only the members this project calls.
package org.gardavan.sengee.geer;

/**
 * A job dispatch request whose result the caller waits for.
 */
public class SyncDispatchRequestGeer extends JobDispatchRequestGeer {
    private static final long serialVersionUID = 1L;
}

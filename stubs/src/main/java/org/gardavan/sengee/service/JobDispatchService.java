// Stand-in for the maker's JobDispatchService: only the members this project calls.
package org.gardavan.sengee.service;

import org.gardavan.sengee.geer.JobDispatchRequestGeer;
import org.gardavan.sengee.geer.TaskStateListener;

/**
 * Dispatches a new job for a stored graph and tells the listener each state change of its task.
 */
public interface JobDispatchService {
    void dispatch(JobDispatchRequestGeer requestGeer, TaskStateListener taskStateListener);
}

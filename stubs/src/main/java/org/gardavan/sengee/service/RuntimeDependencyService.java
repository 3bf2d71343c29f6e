// Stand-in for the maker's RuntimeDependencyService: only the members this project calls.
package org.gardavan.sengee.service;

import org.gardavan.datax.sd.RowSet;

/**
 * Receives sampled rows an operator reports for a task.
 */
public interface RuntimeDependencyService {
    void reportResult(String jobId, String taskId, String operatorId, RowSet rowSet);
}

// Plain stand-in for the platform's runtime dependency service (writes the reported samples to the node's log).
package org.gardavan.sengee.debug;

import java.io.Serializable;
import java.util.Arrays;

import org.gardavan.datax.sd.RowSet;
import org.gardavan.sengee.service.RuntimeDependencyService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs each report as "Samples reported: job=.., task=.., operator=.., rows=N" followed by one
 * line per row (its values in column order).
 */
public class RuntimeDependencyServiceMockup implements RuntimeDependencyService {
    protected static final Logger logger = LoggerFactory
            .getLogger(RuntimeDependencyServiceMockup.class);

    @Override
    public void reportResult(String jobId, String taskId, String operatorId, RowSet rowSet) {
        StringBuilder rows = new StringBuilder();
        for (Serializable[] row : rowSet.getRows()) {
            rows.append("\n  ").append(Arrays.toString(row));
        }
        logger.info("Samples reported: job={}, task={}, operator={}, rows={}{}", jobId, taskId,
                operatorId, rowSet.getRowsCount(), rows);
    }
}

// Stand-in for the maker's ReferenceExecutionService: only the members this project calls.
package org.gardavan.sengee.service;

import java.util.Map;

/**
 * Gives the graph a referencing operator runs, with the given variables applied.
 */
public interface ReferenceExecutionService {
    ProcessGraph getProcessGraph(String operatorId, String taskId, Map<String, Object> variables);
}

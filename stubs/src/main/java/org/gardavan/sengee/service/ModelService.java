// Stand-in for the maker's ModelService: only the members this project calls.
package org.gardavan.sengee.service;

import org.gardavan.sengee.model.ModelDescriptor;

/**
 * The platform's model repository.
 */
public interface ModelService {
    /**
     * Adds a new version of the model that an operator of a task built.
     */
    void addModel(String processGraphId, String jobId, String taskId, String operatorId, ModelDescriptor modelDescriptor);

    /**
     * A version of a model (the latest for an empty or null version); an unknown model or version
     * throws.
     */
    ModelDescriptor getModel(String modelId, String version);
}

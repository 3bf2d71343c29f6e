// Stand-in for the maker's ModelServiceParameter: only the members this project calls.
package org.gardavan.sengee.opa;

import org.gardavan.configx.parameter.GroupParameter;

/**
 * The model an operator reads from the model repository: parameter "modelId" (required) and
 * "modelVersion" (empty for the latest version).
 */
public class ModelServiceParameter {
    protected final String modelId;
    protected final String modelVersion;

    public ModelServiceParameter(GroupParameter groupParameter) {
        String id = groupParameter.getParameterValue("modelId", "").trim();
        if (id.isEmpty()) {
            throw new IllegalArgumentException(String.format("Parameter '%s' has no modelId!", groupParameter.getName()));
        }
        this.modelId = id;
        this.modelVersion = groupParameter.getParameterValue("modelVersion", "").trim();
    }

    public String getModelId() {
        return modelId;
    }

    public String getModelVersion() {
        return modelVersion;
    }
}

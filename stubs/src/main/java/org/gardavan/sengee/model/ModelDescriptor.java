// Stand-in for the maker's ModelDescriptor: only the members this project calls.
package org.gardavan.sengee.model;

import java.io.Serializable;

/**
 * A model as the model repository keeps it: its id and version (given by the repository), name,
 * type, algorithm, features and the model's own content (its serialized form).
 */
public class ModelDescriptor implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String modelId;
    protected String version;
    protected String name;
    protected String modelType;
    protected String algor;
    protected String[] featureNames;
    protected String modelClass;
    protected byte[] content;

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    public String getAlgor() {
        return algor;
    }

    public void setAlgor(String algor) {
        this.algor = algor;
    }

    public String[] getFeatureNames() {
        return featureNames;
    }

    public void setFeatureNames(String[] featureNames) {
        this.featureNames = featureNames;
    }

    public String getModelClass() {
        return modelClass;
    }

    public void setModelClass(String modelClass) {
        this.modelClass = modelClass;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }
}

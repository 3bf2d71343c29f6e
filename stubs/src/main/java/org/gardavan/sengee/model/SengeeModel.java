// Stand-in for the maker's SengeeModel: only the members this project calls.
package org.gardavan.sengee.model;

import java.io.Serializable;

/**
 * A model built by an operator: its name (the operator's alias), its type ("transformer",
 * "estimator", "timeSeries"), the algorithm that built it and the feature columns it reads.
 */
public abstract class SengeeModel implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String name;
    protected String algor;
    protected String[] featureNames;

    protected SengeeModel(String name) {
        this.name = name;
    }

    public abstract String getModelType();

    public String getName() {
        return name;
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

    /**
     * The model's class, name, algorithm and features, then what describeParameters adds.
     */
    @Override
    public String toString() {
        return String.format("%s{name:%s, algor:%s, features:%s%s}", getClass().getSimpleName(), name, algor,
                java.util.Arrays.toString(featureNames), describeParameters());
    }

    protected String describeParameters() {
        return "";
    }
}

// Stand-in for the maker's AbstractEstimatorModel: only the members this project calls.
package org.gardavan.sengee.model;

import org.gardavan.base.types.DataTypeName;

/**
 * An estimator whose labels and predict type are set by its trainer; with labels it is a
 * classification model, without a regression model.
 */
public abstract class AbstractEstimatorModel extends SengeeEstimatorModel {
    private static final long serialVersionUID = 1L;

    protected String[] labels;
    protected DataTypeName predictType = DataTypeName.Double;

    protected AbstractEstimatorModel(String name) {
        super(name);
    }

    public ModelCategory getModelCategory() {
        return labels == null ? ModelCategory.REGRESSION : ModelCategory.CLASSIFICATION;
    }

    public String[] getLabels() {
        return labels;
    }

    public void setLabels(String[] labels) {
        this.labels = labels;
    }

    public DataTypeName getPredictType() {
        return predictType;
    }

    public void setPredictType(DataTypeName predictType) {
        this.predictType = predictType;
    }
}

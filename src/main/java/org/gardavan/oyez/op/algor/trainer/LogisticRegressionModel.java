package org.gardavan.oyez.op.algor.trainer;

import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.sengee.model.AbstractEstimatorModel;

import smile.classification.LogisticRegression;

/**
 * The model of LogisticRegressionTrainer: class i of the fitted regression is labels[i], and a
 * prediction is that label in the predict type (the label column's type).
 */
public class LogisticRegressionModel extends AbstractEstimatorModel {
	private static final long serialVersionUID = 1L;

	protected LogisticRegression logit;

	public LogisticRegressionModel(String name, LogisticRegression logit) {
		super(name);
		this.logit = logit;
	}

	@Override
	protected Object predict(double[] x, double[] posteriori) {
		int k = posteriori == null ? logit.predict(x) : logit.predict(x, posteriori);
		return DataTypeUtils.convertTo(labels[k], predictType, null);
	}
}

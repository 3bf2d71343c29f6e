/*
 * Trains Smile's logistic regression on the train set's feature vectors and label vector. It wraps
 * the result in a LogisticRegressionModel that maps class indexes back to labels. presetAttributes
 * lets the base class read its parameters before it reads lambda, and fit then builds and labels
 * the model.
 */
package org.gardavan.oyez.op.algor.trainer;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.sd.TrainSet;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.model.SengeeModel;

import smile.classification.LogisticRegression;

/**
 * Fits a logistic regression (Smile's) of labelColumn on the featureSet columns; the model goes to
 * modelOut, and the operator itself to pazOut for a cross validator. lambda is the L2 penalty.
 */
@OpDefiner(name = "LogisticRegressionTrainer", type = "Analysis", version = "1.0", computionFramework = "oyez", inputPorts = {
		@Port(name = "dataIn", flowDataType = "/", option = false) }, outputPorts = {
				@Port(name = "pazOut", flowDataType = "/pazo/trainer", option = true),
				@Port(name = "modelOut", flowDataType = "/model/estimator", option = true) }, parameters = "<parameters></parameters>", compoxes = {})
public class LogisticRegressionTrainer extends AbstractTrainSetClassificationTrainer {
	protected double lambda;

	public LogisticRegressionTrainer(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
		super(operatorMetadata, parent, engineContext);
	}

	@Override
	protected void presetAttributes(GroupParameter groupParameter) {
		super.presetAttributes(groupParameter);
		// lambda defaults to 0.1; a value that is not a number makes parseDouble throw
		// NumberFormatException.
		lambda = Double.parseDouble(parameters.getParameterValue("lambda", "0.1"));
	}

	@Override
	protected SengeeModel fit(TrainSet trainSet) {
		// 1E-5 is the convergence tolerance and 500 the iteration cap passed to Smile's fit.
		LogisticRegression logit = LogisticRegression.fit(trainSet.getFeatureVectors(), trainSet.getLabelVector(), lambda,
				1E-5, 500);
		LogisticRegressionModel model = new LogisticRegressionModel(alias, logit);
		model.setAlgor(getClass().getSimpleName());
		model.setFeatureNames(featureColumns);
		// Pairs class index i with labels[i], the identity mapping. For example, labels {"no",
		// "yes"} give classes {0, 1}, so the model turns Smile's class 1 into "yes".
		int[] classes = new int[labels.length];
		for (int i = 0; i < classes.length; i++) {
			classes[i] = i;
		}
		map2Labels(model, classes);
		return model;
	}
}

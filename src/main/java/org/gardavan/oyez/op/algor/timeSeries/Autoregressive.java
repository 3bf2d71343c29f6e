/*
 * Trains an autoregressive time-series model for one flow node. presetAttributes reads the column
 * names, the order p, the estimation method and the cache size from the node parameters. fit picks
 * a Smile AR estimator by that method. toARModel copies the order, intercept, coefficients and
 * cached labels and values into an ARModel. Unlike the ARMA trainer, it stores no residuals or
 * moving-average terms.
 */
package org.gardavan.oyez.op.algor.timeSeries;

import java.util.Date;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.op.algor.trainer.AbstractTimeSeriesTrainer;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.model.SengeeModel;
import org.gardavan.sengee.op.model.timeSeries.ARModel;

import smile.timeseries.AR;

@OpDefiner(name = "Autoregressive", type = "Analysis", version = "1.0", computionFramework = "oyez", replica = -1, inputPorts = {
        @Port(name = "dataIn", flowDataType = "/", option = false) }, outputPorts = {
        @Port(name = "modelOut", flowDataType = "/model/timeSeries") }, parameters = {
        "<parameters/>" }, compoxes = {})
public class Autoregressive extends AbstractTimeSeriesTrainer {
	// Number of lagged values the model regresses on, passed straight to the Smile estimator.
	protected int p;

	// Name of the estimator; only the exact string "OLS" selects AR.ols.
	protected String method;

	public Autoregressive(FlowNodeMetadata operatorMetadata, FlowNode parent,
			EngineContext engineContext) {
		super(operatorMetadata, parent, engineContext);
	}

	// Reads from the inherited parameters field rather than the groupParameter argument; cacheSize
	// uses 100 as the supplied default.
	@Override
	protected void presetAttributes(GroupParameter groupParameter) {
		featureColumn = parameters.getParameterValue("featureColumn");
		labelColumn = parameters.getParameterValue("labelColumn");
		p = parameters.getParameterValueAsInt("p");
		method = parameters.getParameterValue("method");
		cacheSize = parameters.getParameterValueAsInt("cacheSize", 100);
	}

	@Override
	protected SengeeModel fit(Date[] labels, double[] vector) {
		AR ar = null;
		// The comparison is case-sensitive, so "ols" or any other value falls through to AR.fit.
		if (method.equals("OLS")) {
			ar = AR.ols(vector, p);
		} else {
			ar = AR.fit(vector, p);
		}
		return toARModel(ar, labels);
	}

	protected ARModel toARModel(AR ar, Date[] labels) {
		ARModel arModel = new ARModel(alias);
		// The label column comes first, then the feature column, the same order the ARMA trainer
		// uses.
		arModel.setFeatureNames(new String[] { labelColumn, featureColumn });
		arModel.setAlgor(this.getClass().getSimpleName());
		arModel.setTimeLabels(getCacheLabels(labels));
		arModel.setTimeInterval(timeInterval);
		arModel.setTimeSeries(getCacheVector(ar.x()));
		arModel.setP(ar.p());
		arModel.setB(ar.intercept());
		arModel.setAr(ar.ar());
		return arModel;
	}

	// Does nothing, because this trainer keeps no per-feature state.
	@Override
	protected void buildFeatureStates() {
	}
}

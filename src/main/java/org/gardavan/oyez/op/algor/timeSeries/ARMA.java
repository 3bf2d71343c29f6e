/*
 * Trains an ARMA time-series model for one flow node. presetAttributes reads the column names, the
 * orders p and q and the cache size from the node parameters. fit passes the series to Smile's
 * ARMA.fit. toARMAModel then copies the fitted intercept, coefficients, residuals and the cached
 * labels and values into an ARModel-style ARMAModel. fit depends on p and q having been set by
 * presetAttributes first.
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
import org.gardavan.sengee.op.model.timeSeries.ARMAModel;

@OpDefiner(name = "ARMA", type = "Analysis", version = "1.0", computionFramework = "oyez", replica = -1, inputPorts = {
        @Port(name = "dataIn", flowDataType = "/", option = false) }, outputPorts = {
        @Port(name = "modelOut", flowDataType = "/model/timeSeries") }, parameters = {
        "<parameters/>" }, compoxes = {})
public class ARMA extends AbstractTimeSeriesTrainer {
	// Autoregressive order, passed as the second argument to ARMA.fit.
	protected int p;

	// Moving-average order, passed as the third argument to ARMA.fit.
	protected int q;

	public ARMA(FlowNodeMetadata operatorMetadata, FlowNode parent,
			EngineContext engineContext) {
		super(operatorMetadata, parent, engineContext);
	}

	// Values come from the inherited parameters field, not from the groupParameter argument, and
	// cacheSize uses 100 as the supplied default.
	@Override
	protected void presetAttributes(GroupParameter groupParameter) {
		featureColumn = parameters.getParameterValue("featureColumn");
		labelColumn = parameters.getParameterValue("labelColumn");
		p = parameters.getParameterValueAsInt("p");
		q = parameters.getParameterValueAsInt("q");
		cacheSize = parameters.getParameterValueAsInt("cacheSize", 100);
	}

	@Override
	protected SengeeModel fit(Date[] labels, double[] vector) {
		smile.timeseries.ARMA arma = smile.timeseries.ARMA.fit(vector, p, q);
		return toARMAModel(arma, labels);
	}

	protected ARMAModel toARMAModel(smile.timeseries.ARMA arma, Date[] labels) {
		ARMAModel armaModel = new ARMAModel(alias);
		// The label column comes first, then the feature column.
		armaModel.setFeatureNames(new String[] { labelColumn, featureColumn });
		armaModel.setAlgor(this.getClass().getSimpleName());
		armaModel.setTimeLabels(getCacheLabels(labels));
		armaModel.setTimeInterval(timeInterval);
		// The series Smile kept goes through getCacheVector, just as the labels go through
		// getCacheLabels.
		armaModel.setTimeSeries(getCacheVector(arma.x()));
		armaModel.setP(arma.p());
		armaModel.setQ(arma.q());
		armaModel.setB(arma.intercept());
		armaModel.setAr(arma.ar());
		armaModel.setMa(arma.ma());
		armaModel.setResiduals(arma.residuals());
		return armaModel;
	}

	// Does nothing, because this trainer keeps no per-feature state.
	@Override
	protected void buildFeatureStates() {
	}
}

/*
 * Trains a time-series model from one date column and one numeric column. innerOperate reads all
 * rows, pulls labelColumn into a Date array and featureColumn into a double array, and infers the
 * regular gap between the dates. It then calls the subclass fit and writes a non-null model out.
 * The inferred gap is stored in timeInterval with a leading plus. The getCache helpers let fit
 * keep only the last cacheSize points.
 */
package org.gardavan.oyez.op.algor.trainer;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.gardavan.base.biztypes.TposExpression;
import org.gardavan.base.lang.IntWrapper;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.port.OyezInputPort;
import org.gardavan.oyez.port.OyezOutputPort;
import org.gardavan.oyez.util.OyezRowSetUtils;
import org.gardavan.sengee.exception.SengeeRuntimeException;
import org.gardavan.sengee.model.SengeeModel;

public abstract class AbstractTimeSeriesTrainer extends AbstractTrainerOperator {
	protected String featureColumn;
	protected String timeInterval;
	protected int cacheSize;

	public AbstractTimeSeriesTrainer(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
		super(operatorMetadata, parent, engineContext);
	}

	/**
	 * This trainer has just one output port, so pazOut is never set here, and writeOutPazo is
	 * overridden to do nothing.
	 */
	@Override
	protected void checkPorts() {
		if (inputPorts.size() != 1) {
			throw new IllegalArgumentException(String.format("Operator '%s' should have 1 input ports!", alias));
		}
		inputPort = (OyezInputPort) inputPorts.iterator().next();
		if (outputPorts.size() != 1) {
			throw new IllegalArgumentException(String.format("Operator '%s' should has only 1 output port!", alias));
		}
		outputPort = (OyezOutputPort) outputPorts.iterator().next();
	}

	protected void innerOperate() {
		PlRowSet rowSet = readAll(inputPort);
		Date[] labels = new Date[rowSet.getRowsCount()];
		labels = OyezRowSetUtils.toVector(rowSet, labelColumn, labels);
		calcTimeInterval(labels);
		Double[] vector = new Double[rowSet.getRowsCount()];
		vector = OyezRowSetUtils.toVector(rowSet, featureColumn, vector);
		// ArrayUtils.toPrimitive throws a NullPointerException if any value read from
		// featureColumn is null.
		SengeeModel sengeeModel = fit(labels, ArrayUtils.toPrimitive(vector));
		if (sengeeModel == null) {
			return;
		}
		writeTo(outputPort, sengeeModel, inputPort.getWaterMark());
	}

	/**
	 * Returns the last cacheSize labels, or all of them when cacheSize is zero or negative; e.g.
	 * 10 labels with cacheSize 3 gives labels 7 to 9. A cacheSize above labels.length makes
	 * arraycopy throw.
	 */
	protected Date[] getCacheLabels(Date[] labels) {
		if (cacheSize <= 0) {
			return labels;
		}
		Date[] cache = new Date[cacheSize];
		System.arraycopy(labels, labels.length - cacheSize, cache, 0, cacheSize);
		return cache;
	}

	/**
	 * Takes the same tail slice as getCacheLabels, applied to the values, so dates and values stay
	 * aligned.
	 */
	protected double[] getCacheVector(double[] vector) {
		if (cacheSize <= 0) {
			return vector;
		}
		double[] cache = new double[cacheSize];
		System.arraycopy(vector, vector.length - cacheSize, cache, 0, cacheSize);
		return cache;
	}

	/**
	 * Counts how often each gap between consecutive dates occurs, as rendered by
	 * TposExpression.distance, then keeps the dominant one. At least one label is required because
	 * labels[0] is read. With a single label the map stays empty and the uneven-interval exception
	 * is thrown.
	 */
	protected void calcTimeInterval(Date[] labels) {
		Map<String, IntWrapper> timeIntervalMap = new HashMap<String, IntWrapper>();
		Date offset = labels[0];
		for (int i = 1; i < labels.length; i++) {
			String l = TposExpression.distance(labels[i], offset);
			IntWrapper iw = timeIntervalMap.get(l);
			if (iw == null) {
				iw = new IntWrapper(0);
				timeIntervalMap.put(l, iw);
			}
			iw.setValue(iw.getValue() + 1);
			offset = labels[i];
		}
		timeInterval = "+" + calcTimeInterval(timeIntervalMap, labels.length - 1);
	}

	/**
	 * Returns a gap seen in more than 90% of count. Count is the number of gaps, one less than
	 * the number of labels. An evenly spaced series gives a ratio of 1 and passes.
	 */
	protected String calcTimeInterval(Map<String, IntWrapper> timeIntervalMap, double count) {
		for (Map.Entry<String, IntWrapper> entry : timeIntervalMap.entrySet()) {
			// With 10 gaps, 9 of one kind gives exactly 0.9, which is not above the threshold, so
			// the series is rejected.
			if (entry.getValue().getValue() / count > 0.9) {
				return entry.getKey();
			}
		}
		throw new SengeeRuntimeException("The time interval is uneven");
	}

	protected abstract SengeeModel fit(Date[] labels, double[] vector);

	/**
	 * Only one output port exists, so no pazo row is sent at initialization.
	 */
	@Override
	protected void writeOutPazo() {
	}
}

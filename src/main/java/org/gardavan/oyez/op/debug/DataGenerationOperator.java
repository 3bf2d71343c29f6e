/*
 * Debug source that writes generated row sets to its output port until a configured row count is
 * reached, pausing between batches. presetAttributes reads size, interval and an optional
 * generator class name. operatorInitialize then creates either the built-in generator or the named
 * class, and buildFeatureStates registers a state tracking how many rows have been produced.
 * innerOperate uses both the generator and that state, so it must run after these steps.
 */
package org.gardavan.oyez.op.debug;

import java.io.Serializable;

import org.gardavan.base.types.DataType;
import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnMetadata;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralColumnMetadata;
import org.gardavan.datax.sd.GeneralColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.BaseInputOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.state.GeneralFeatureState;

@OpDefiner(name = "DataGenerator", type = "Debug",
		version = "1.0", computionFramework = "oyez", inputPorts = {}, outputPorts = { @Port(name = "outport", flowDataType = "/") })
public class DataGenerationOperator extends BaseInputOperator {
	protected int size = 10000;
	protected long interval = 500;
	protected String generatorClazz;
	protected DataGenerator dataGenerator;
	protected GeneralFeatureState generatedDataState = null;
	protected int generatedDataSize = 0;

	public DataGenerationOperator(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
		super(operatorMetadata, parent, engineContext);
	}

	@Override
	protected void presetAttributes(GroupParameter groupParameter) {
		size = groupParameter.getParameterValueAsInt("size", 10000);
		// The value is read as an int and widened to the long field. It is used as the sleep time
		// in milliseconds.
		interval = groupParameter.getParameterValueAsInt("interval", 500);
		this.generatorClazz = groupParameter.getParameterValue("generator", "");
	}

	@Override
	protected void buildFeatureStates() {
		generatedDataState = new GeneralFeatureState("Generated Data Size", DataTypeUtils.LONG_TYPE);
		generatedDataState.setValue(generatedDataSize);
		operatorTracker.getFeatureStates().add(generatedDataState);
	}

	@Override
	protected void innerOperate() {
		// The count is checked before each batch, so the last batch can overshoot. With size 10000
		// and a batch size of 3000, the loop writes four batches and stops at 12000 rows. An
		// interrupt during the pause ends generation early.
		while (generatedDataSize < size) {
			PlRowSet rowSet = dataGenerator.generate(getEngineContext().getRowBatchSize());
			generatedDataSize += rowSet.getRowsCount();
			generatedDataState.setValue(generatedDataSize);
			outputPort.write(rowSet);
			try {
				Thread.sleep(interval);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	@Override
	protected void operatorInitialize() {
		if (this.generatorClazz.isEmpty()) {
			dataGenerator = new InnerDataGenerator();
		} else {
			try {
				// The named class must implement DataGenerator and have an accessible no-argument
				// constructor. Any failure here is wrapped in OperationRuntimeException.
				Class clazz = Class.forName(generatorClazz);
				dataGenerator = (DataGenerator) clazz.newInstance();
			} catch (Exception e) {
				throw new OperationRuntimeException(e);
			}
		}
	}

	@Override
	protected void operatorDestroy() {
	}

	// Built-in generator with an integer column and a string column. count carries over between
	// calls, so col1 keeps rising from batch to batch.
	protected class InnerDataGenerator implements DataGenerator {
		protected ColumnSetMetadata columnSetMetadata;
		protected int count = 0;

		public InnerDataGenerator() {
			this.columnSetMetadata = new GeneralColumnSetMetadata("/");
			this.columnSetMetadata.addColumn(createColumn("col1", DataTypeUtils.INTEGER_TYPE));
			this.columnSetMetadata.addColumn(createColumn("col2", DataTypeUtils.STRING_TYPE));
		}

		protected ColumnMetadata createColumn(String name, DataType dataType) {
			GeneralColumnMetadata columnMetadata = new GeneralColumnMetadata(name);
			columnMetadata.setType(dataType);
			return columnMetadata;
		}

		@Override
		public PlRowSet generate(int size) {
			PlRowSet rowSet = createRowSet(columnSetMetadata);
			for (int i = 0; i < size; i++) {
				// col1 continues from count, but col2 restarts on each call. A second call of size
				// 3 yields rows 3/data0, 4/data1 and 5/data2.
				Serializable[] row = new Serializable[] { count + i, "data" + i };
				rowSet.addRow(row);
			}
			count += size;
			return rowSet;
		}
	}

	public static interface DataGenerator {
		PlRowSet generate(int size);
	}
}

/*
 * Emits the rows of the "dataSet" table parameter once, on the single "dataOut" output port, since
 * the operator has no input ports. isReady reports true until innerOperate has run once, and the
 * sended flag then blocks any later run. A table smaller than the engine's row batch size is
 * written as one row set; larger tables are passed to the port one row at a time, with the batch
 * size, for it to group.
 */
package org.gardavan.oyez.op.input.generator;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.TableParameter;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralPlRowSet;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.AbstractOyezOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.port.OyezOutputPort;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.util.SengeeRowSetUtils;

@OpDefiner(name = "InteractionGenerator", type = "Input", version = "1.0", portrait = "", computionFramework = "oyez", inputPorts = {
}, outputPorts = {
		@Port(name = "dataOut", flowDataType = "/", option = true) }, parameters = "<parameters></parameters>", compoxes = {
		})
public class InteractionGenerator extends AbstractOyezOperator {

	protected OyezOutputPort outputPort;

	protected boolean sended = false;

	public InteractionGenerator(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
		super(operatorMetadata, parent, engineContext);
		outputPort = (OyezOutputPort) getOutputPortByName("dataOut");
	}

	@Override
	protected void presetAttributes(GroupParameter groupParameter) {

	}

	@Override
	protected void buildFeatureStates() {

	}

	@Override
	protected void operatorInitialize() {

	}

	@Override
	protected void operatorDestroy() {

	}

	@Override
	protected boolean isReady() {
		// Ready only until the first innerOperate call finishes or throws.
		return !sended;
	}

	@Override
	protected void innerOperate() {
		if (sended) {
			return;
		}
		TableParameter tableParameter = (TableParameter) parameters.getParameter("dataSet");
		PlRowSet plRowSet = SengeeRowSetUtils.loadTableParameterRowSet(tableParameter);
		try {
			// With a batch size of 1000, a 999-row table goes out in one write, while 1000 rows
			// take the per-row path.
			if (plRowSet.getRowsCount() < getEngineContext().getRowBatchSize()) {
				outputPort.write(plRowSet);
			} else {
				// larger data sets are handed to the port row by row so it can batch them
				ColumnSetMetadata columnSetMetadata = plRowSet.getColumnSetMetadata();
				int rowBatchSize = getEngineContext().getRowBatchSize();
				for (Object[] row : plRowSet.getRows()) {
					// Each single-row set is named after the port and shares the table's column
					// metadata.
					PlRowSet rowBatch = new GeneralPlRowSet(outputPort.getName(), columnSetMetadata);
					rowBatch.addRow(row);
					outputPort.writeWithRowBatch(rowBatch, null, rowBatchSize);
				}
			}
		} finally {
			// Set in finally, so a failed write also ends the operator's readiness and the rows
			// are not resent.
			sended = true;
		}
	}

}

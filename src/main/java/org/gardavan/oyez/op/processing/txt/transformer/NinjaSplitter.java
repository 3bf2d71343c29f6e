/*
 * Rewrites chosen string columns in place by passing each non-null value through a
 * NinjaTermBreaker. When no dictionary file is configured, operatorInitialize builds the breaker
 * with its default constructor. Otherwise setup goes to the superclass, and loadDict builds the
 * breaker from localDictFile.
 */
package org.gardavan.oyez.op.processing.txt.transformer;

import java.io.IOException;

import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.op.processing.AbstractDictDependencyOperator;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.txtx.term.NinjaTermBreaker;

@OpDefiner(name = "MungedWordsSplitter", type = "Processing", version = "1.0", portrait = "", computionFramework = "oyez", inputPorts = {@Port(name = "dataIn", flowDataType = "/", option = true)}, outputPorts = {@Port(name = "dataOut", flowDataType = "/", option = true)}, parameters = "<parameters/>", compoxes = {})
public class NinjaSplitter extends AbstractDictDependencyOperator {

	protected NinjaTermBreaker termBreaker;

	public NinjaSplitter(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
		super(operatorMetadata, parent, engineContext);
	}

	// Hands back the input metadata itself, so the output keeps the same columns as the input.
	protected ColumnSetMetadata createOutputColumnSetMetadata(ColumnSetMetadata columnSetMetadata) {
		return columnSetMetadata;
	}

	@Override
	protected void operatorInitialize() {
		if (dictFile.isEmpty()) {
			try {
				termBreaker = new NinjaTermBreaker();
			} catch (IOException e) {
				// The checked IOException is wrapped so initialization can fail without declaring
				// it.
				throw new OperationRuntimeException(e);
			}
		} else {
			super.operatorInitialize();
		}
	}

	protected void loadDict() throws IOException {
		termBreaker = new NinjaTermBreaker(localDictFile);
	}

	// Changes the given array in place and returns it. Null cells stay null, and any non-String
	// value in a selected column throws ClassCastException.
	protected Object[] innerOperate(ColumnSetMetadata columnSetMetadata, int rowIndex, Object[] values) {
		for (int columnIndex : columnIndexes) {
			String data = (String) values[columnIndex];
			if (data != null) {
				values[columnIndex] = termBreaker.termBreak(data);
			}
		}
		return values;
	}

}

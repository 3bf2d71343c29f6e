/*
 * Debug sink that prints incoming rows to standard output as pairs of column name and JSON value.
 * The batch-level innerOperate counts and prints each call before passing to the base operator.
 * The per-row innerOperate turns each row into one printed line through output.
 */
package org.gardavan.oyez.op.debug;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.InputStream;
import java.util.List;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnMetadata;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.datax.util.json.InputStreamAdapter;
import org.gardavan.datax.util.json.SpecialFloatingPointAdapter;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.BaseOutputOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;

@OpDefiner(name = "ConsoleOutput", type = "Debug", version = "1.0", computionFramework = "oyez", inputPorts = { @Port(name = "inport", flowDataType = "/", option = false) }, outputPorts = {})
public class ConsoleOutputOperator extends BaseOutputOperator {
	// The custom adapters handle special double values and InputStream subtypes. Pretty printing
	// can spread nested values over several lines.
	protected Gson gson = new GsonBuilder()
			.registerTypeAdapter(Double.class, new SpecialFloatingPointAdapter())
			.registerTypeHierarchyAdapter(InputStream.class, new InputStreamAdapter()).setPrettyPrinting().create();
	// Counts batch-level calls on this instance and is printed starting from 1.
	private int times = 0;

	public ConsoleOutputOperator(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
		super(operatorMetadata, parent, engineContext);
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
	protected void innerOperate() {
		System.out.println(String.format("Read times: ==> %d", ++times));
		super.innerOperate();
	}

	@Override
	protected void innerOperate(String fromOpId, PlRowSet rowSet, int rowOffset, Object[] row) {
		ColumnSetMetadata metadata = rowSet.getColumnSetMetadata();
		// The printed row is taken from the row set at rowOffset, not from the row argument.
		output(metadata.getColumns(), rowSet.getRow(rowOffset));
	}

	// Prints the alias followed by comma-separated name:json pairs. For example, alias out with
	// columns col1 and col2 and row {3, "x"} prints out: col1:3,col2:"x". The row needs at least
	// as many entries as there are columns.
	protected void output(List<ColumnMetadata> columns, Object[] row) {
		int i = 0;
		StringBuffer sbuf = new StringBuffer();
		sbuf.append(alias);
		sbuf.append(": ");
		for (ColumnMetadata column : columns) {
			if (i != 0) {
				sbuf.append(',');
			}
			sbuf.append(column.getName());
			sbuf.append(':');
			sbuf.append(gson.toJson(row[i++]));
		}
		System.out.println(sbuf.toString());
	}

}

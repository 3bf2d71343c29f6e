/*
 * Splits each row set written to it across its outgoing connections by hashing chosen column
 * values, so rows with equal values in those columns reach the same destination while the
 * connections stay unchanged. addToConnection registers connections and fixes the hash column
 * names; write builds one empty row set per connection, fills them in hashData and writes them in
 * connection order.
 */
package org.gardavan.oyez.flow;

import java.util.ArrayList;
import java.util.List;

import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralPlRowSet;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.node.AbstractFlowChannel;
import org.gardavan.flowx.node.FlowConnection;

public class HashFlowChannel extends AbstractFlowChannel<PlRowSet> {

	public static final String FLOW_CHANNEL_TYPE = "hashFlow";

	public static final String ATTR_HASH_FIELDS = "flowHashFields";

	protected String name;

	protected String[] hashFields;

	protected List<FlowConnection<PlRowSet>> toConnections = new ArrayList<FlowConnection<PlRowSet>>();

	public HashFlowChannel(String name) {
		super(name);
	}

	@Override
	public void write(PlRowSet data) {
		if (toConnections.size() == 0) {
			return;
		}

		// A single destination gets the original row set as is, so hash columns are neither
		// resolved nor checked.
		if (toConnections.size() == 1) {
			toConnections.get(0).getDestinationPort().write(data);
			return;
		}

		PlRowSet[] rowSets = buildRowSets(data);
		hashData(data, rowSets);

		int i = 0;
		for (FlowConnection<PlRowSet> flowConnection : toConnections) {
			flowConnection.getDestinationPort().write(rowSets[i++]);
		}
	}

	protected PlRowSet[] buildRowSets(PlRowSet data) {
		PlRowSet[] rowSets = new PlRowSet[toConnections.size()];
		for (int i = 0; i < toConnections.size(); i++) {
			rowSets[i] = new GeneralPlRowSet(data.getName(),
					data.getColumnSetMetadata());
		}
		return rowSets;
	}

	protected void hashData(PlRowSet data, PlRowSet[] rowSets) {
		int[] hashFieldIndexes = getHashFieldIndexes(data
				.getColumnSetMetadata());

		for (Object[] row : data.getRows()) {
			int hash = 0;
			for (int i = 0; i < hashFieldIndexes.length; i++) {
				hash += row[hashFieldIndexes[i]].hashCode();
			}

			// Masking the sign bit keeps the index non-negative when the summed hash overflows or
			// is negative; with no hash fields every sum is 0 and all rows go to the first
			// connection, while a sum of 7 over three connections picks rowSets[1].
			rowSets[(hash & Integer.MAX_VALUE) % rowSets.length].addRow(row);
		}
	}

	protected int[] getHashFieldIndexes(ColumnSetMetadata columnSetMetadata) {
		int[] hashFieldIndexes = new int[hashFields.length];
		for (int i = 0; i < hashFields.length; i++) {
			int index = columnSetMetadata.getColumnIndex(hashFields[i]);
			if (index == -1) {
				throw new IllegalStateException(String.format(
						"There is no column named '%s' in rowset!",
						hashFields[i]));
			}
			hashFieldIndexes[i] = index;
		}

		return hashFieldIndexes;
	}

	public boolean addToConnection(FlowConnection flowConnection) {
		// A connection already in the list is rejected with false.
		if (toConnections.indexOf(flowConnection) != -1) {
			return false;
		}

		// Only the first accepted connection's tag sets the hash columns; later tags are ignored,
		// and a missing tag means no columns.
		if (hashFields == null) {
			String hashFieldsValue = (String) flowConnection
					.getTag(ATTR_HASH_FIELDS);
			if (hashFieldsValue == null) {
				hashFields = new String[0];
			} else {
				hashFields = hashFieldsValue.split(",");
			}
		}

		return toConnections.add(flowConnection);
	}
}

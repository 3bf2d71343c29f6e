/*
 * Adds phone numbers found in one configured text column to each record as an extra trailing
 * column. presetAttributes reads the column name, createOutputColumnSetMetadata uses it to
 * describe the widened output, and innerOperate then handles each record by copying it and
 * appending the extracted matches.
 */
package org.gardavan.oyez.op.processing.txt.phnum;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralColumnSetMetadata;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.BaseProcessOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.op.processing.txt.phnum.PhnumExtractorDescriptor;
import org.gardavan.txtx.phnum.PhoneNumberExtractor;
import org.gardavan.txtx.phnum.PhoneNumberSegment;

@OpDefiner(name = "PhnumExtractor", type = "Processing", version = "1.0", portrait = "", computionFramework = "oyez", inputPorts = @Port(name = "dataIn", flowDataType = "/", option = true), outputPorts = @Port(name = "dataOut", flowDataType = "/", option = true), parameters = "")
public class PhnumExtractor extends BaseProcessOperator {

	/**
	 * Must be set by presetAttributes before the metadata or record methods run.
	 */
	public String columnName;

	/**
	 * Stays at -1 until the first record resolves it, then is reused, so every record must share
	 * that first record's column layout.
	 */
	public int columnNameIndex = -1;

	public PhnumExtractor(FlowNodeMetadata operatorMetadata, FlowNode parent,
			EngineContext engineContext) {
		super(operatorMetadata, parent, engineContext);
	}

	@Override
	protected ColumnSetMetadata createOutputColumnSetMetadata(
			ColumnSetMetadata columnSetMetadata) {
		ColumnSetMetadata output = new GeneralColumnSetMetadata(
				columnSetMetadata);
		return PhnumExtractorDescriptor.createOutputColumnSetMetadata(output,
				columnName);
	}

	@Override
	protected Object[] innerOperate(ColumnSetMetadata columnSetMetadata,
			int recordId, Object[] objects) {
		if (columnNameIndex == -1) {
			columnNameIndex = columnSetMetadata.getColumnIndex(columnName);
		}
		// the extracted phone numbers go into one extra trailing column
		Object[] result = new Object[objects.length + 1];
		System.arraycopy(objects, 0, result, 0, objects.length);
		Object object = objects[columnNameIndex];
		// A null or empty cell leaves the trailing column null rather than holding an empty array.
		if (object == null) {
			return result;
		}

		// A non-string value in the column throws ClassCastException.
		String value = (String) object;
		if (value.isEmpty()) {
			return result;
		}
		List<PhoneNumberSegment> segments = PhoneNumberExtractor
				.extract(value);
		result[objects.length] = toArray(segments, value);
		return result;
	}

	/**
	 * Builds one map per segment, in list order; an empty list yields an empty array. For example,
	 * text "call 555-1234" with a segment from 5 to 13 gives phoneText "555-1234" and offset 5.
	 */
	protected Object[] toArray(List<PhoneNumberSegment> segments, String text) {
		Object[] ary = new Object[segments.size()];
		int i = 0;
		for (PhoneNumberSegment phoneNumberSegment : segments) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("phoneText", text.substring(phoneNumberSegment.getStart(),
					phoneNumberSegment.getEnd()));
			// The stored number is the segment's parsed value as a string, which can differ from
			// the raw phoneText.
			map.put("phoneNumber", phoneNumberSegment.getPhoneNumber()
					.toString());
			map.put("offset", phoneNumberSegment.getStart());
			ary[i++] = map;
		}
		return ary;
	}

	@Override
	protected void presetAttributes(GroupParameter groupParameter) {
		this.columnName = groupParameter
				.getParameterValue("columnName");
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

}

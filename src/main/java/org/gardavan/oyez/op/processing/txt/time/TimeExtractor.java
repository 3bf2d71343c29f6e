/*
 * Adds a field to each row that holds the time expressions found in one configured text column.
 * presetAttributes reads the column name. createOutputColumnSetMetadata passes that name to the
 * descriptor to build the output schema. innerOperate copies each row into an array one slot
 * longer and fills the new slot with the segments returned by the library extractor. The column's
 * index is looked up on the first row and cached in a field.
 */
package org.gardavan.oyez.op.processing.txt.time;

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
import org.gardavan.sengee.op.processing.txt.time.TimeExtractorDescriptor;
import org.gardavan.txtx.time.TimeSegment;

@OpDefiner(
        name = "TimeExtractor",
        type = "Processing",
        version = "1.0",
        portrait = "",
        computionFramework = "oyez",
        replica = 1,
        inputPorts = {@Port(name = "dataIn", flowDataType="/", option = true)},
        outputPorts = {@Port(name = "dataOut",
                flowDataType="/",
                option = true)},
        parameters = "")
public class TimeExtractor extends BaseProcessOperator {

    public String columnName;

    // A value of -1 means the index is not yet resolved. After the first row it keeps the index
    // found then, so later rows are read at that same position.
    public int columnNameIndex = -1;

    public TimeExtractor(FlowNodeMetadata operatorMetadata, FlowNode parent,
                         EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected ColumnSetMetadata createOutputColumnSetMetadata(
            ColumnSetMetadata columnSetMetadata) {
        ColumnSetMetadata output=new GeneralColumnSetMetadata(columnSetMetadata);
        return TimeExtractorDescriptor.createColumnSetMetadata(output, columnName);
    }

    @Override
    protected void operatorInitialize() {

    }

    /**
     * Copies the row and appends the time segments extracted from the configured column.
     */
    @Override
    protected Object[] innerOperate(ColumnSetMetadata columnSetMetadata, int i, Object[] objects) {
        if (columnNameIndex == -1) {
            columnNameIndex = columnSetMetadata.getColumnIndex(columnName);
        }

        // The extra last slot stays null when the source value is null or empty. A row of three
        // values always becomes four.
        Object[] result = new Object[objects.length + 1];
        System.arraycopy(objects, 0, result, 0, objects.length);

        Object object = objects[columnNameIndex];
        if (object == null) {
            return result;
        }

        // A non-string value in the column makes this cast throw ClassCastException.
        String value = (String) object;
        if (value.isEmpty()) {
            return result;
        }

        List<TimeSegment> segments = org.gardavan.txtx.time.TimeExtractor.extract(value);
        result[objects.length] = toArray(segments);

        return result;
    }

    // Keeps the list order. An empty list gives an empty array. Each map's timeSimilarity entry
    // holds the enum's string form.
    protected Object[] toArray(List<TimeSegment> segments) {
        Object[] ary = new Object[segments.size()];

        int i = 0;
        for (TimeSegment timeSegment : segments) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("timeSimilarity",timeSegment.getTimeSimilarity().toString());
            map.put("timeText",timeSegment.getSegment());
            map.put("time",timeSegment.getTime());
            map.put("offset",timeSegment.getOffset());
            ary[i++] = map;
        }

        return ary;
    }

    @Override
    protected void operatorDestroy() {

    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        // Both createOutputColumnSetMetadata and innerOperate read the columnName set here.
        columnName = groupParameter.getParameterValue("columnName");
    }

    @Override
    protected void buildFeatureStates() {

    }
}

/*
 * Adds one column to each row holding the indicators of compromise found in one text column.
 * presetAttributes reads the column name. createOutputColumnSetMetadata passes that name, with
 * metadata built from the input, to the descriptor to describe the output. innerOperate then
 * resolves the column's position once, copies the row into a longer array, and runs the text IOC
 * extractor on the cell. toArray turns each result into a map of type name, value and start
 * offset.
 */
package org.gardavan.oyez.op.processing.txt.ioc;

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
import org.gardavan.sengee.op.processing.txt.ioc.IocExtractorDescriptor;
import org.gardavan.txtx.ioc.metadata.IocMetadata;

@OpDefiner(name = "IocExtractor", type = "Processing", version = "1.0", portrait = "", //
        computionFramework = "oyez", //
        inputPorts = {
                @Port(name = "dataIn", flowDataType = "/", option = true)
        }, //
        outputPorts = {
                @Port(name = "dataOut", flowDataType = "/", option = true)
        }, //
        parameters = "")
public class IocExtractor extends BaseProcessOperator {
    public String columnName;
    // The value -1 means the index is not resolved yet. The first innerOperate call looks it up by
    // name and later rows reuse it, so every row is expected to share that column layout.
    public int columnIndex = -1;

    public IocExtractor(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected ColumnSetMetadata createOutputColumnSetMetadata(ColumnSetMetadata columnSetMetadata) {
        ColumnSetMetadata output = new GeneralColumnSetMetadata(columnSetMetadata);
        return IocExtractorDescriptor.createOutputColumnSetMetadata(output, columnName);
    }

    @Override
    protected Object[] innerOperate(ColumnSetMetadata columnSetMetadata, int operateSequence, Object[] objects) {
        if (columnIndex < 0) {
            columnIndex = columnSetMetadata.getColumnIndex(columnName);
        }

        // one extra slot at the end holds the extracted IOCs
        Object[] result = new Object[objects.length + 1];
        System.arraycopy(objects, 0, result, 0, objects.length);

        Object object = result[columnIndex];
        // A null or empty cell leaves the extra slot null. The row still grows by one, so every
        // output row has the same length.
        if (object == null) {
            return result;
        }

        // The cast expects the chosen column to hold strings; any other type throws
        // ClassCastException here.
        String value = (String) object;
        if (value.isEmpty()) {
            return result;
        }

        org.gardavan.txtx.ioc.extractor.IocExtractor iocExtractor = new org.gardavan.txtx.ioc.extractor.IocExtractor();
        List<IocMetadata> iocs = iocExtractor.extract(value);
        // For example, text with two IOCs yields a two-element array of maps in the slot at index
        // objects.length.
        result[objects.length] = toArray(iocs);

        return result;
    }

    protected Object[] toArray(List<IocMetadata> iocs) {
        Object[] ary = new Object[iocs.size()];
        int i = 0;
        for (IocMetadata iocMetadata : iocs) {
            Map<String, Object> map = new HashMap<String, Object>();
            // The type is stored as its enum constant name, not the enum itself.
            map.put("iocType", iocMetadata.getIocType().name());
            map.put("ioc", iocMetadata.getValue());
            map.put("offset", iocMetadata.getStart());
            ary[i++] = map;
        }

        return ary;
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        // This must run before innerOperate, since the column lookup there depends on columnName.
        columnName = groupParameter.getParameterValue("columnName");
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

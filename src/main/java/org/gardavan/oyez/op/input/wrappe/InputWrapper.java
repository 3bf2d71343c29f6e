/*
 * Turns rows of arbitrary columns into data-stream rows holding a configured name column, a
 * configured data column converted to an InputStream, its byte count, and a map of selected column
 * values. presetAttributes reads the column names and the streamMetas table first. Column
 * positions are resolved lazily by bind on the first row and cached in the index fields, so later
 * rows are read with the first row's layout. Byte counts come from ByteArrayInputStream's internal
 * count field, read by reflection.
 */
package org.gardavan.oyez.op.input.wrappe;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.RowParameter;
import org.gardavan.configx.parameter.TableParameter;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.lang.util.ReflectionUtils;
import org.gardavan.oyez.op.BaseProcessOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.op.util.ColumnSetMetadataLibrary;
import org.gardavan.sengee.op.util.OperatorsI18nMessageResource;
import org.gardavan.util.io.InputStreamUtils;

@OpDefiner(name = "InputWrapper", type = "Input", version = "1.0", portrait = "", computionFramework = "oyez", inputPorts = {
        @Port(name = "dataIn", flowDataType = "/", connectionLimit = 1, option = true)}, outputPorts = {
        @Port(name = "streamOut", flowDataType = "/dataStream", option = true)}, parameters = "", compoxes = {})
public class InputWrapper extends BaseProcessOperator {
    // A reflective handle on ByteArrayInputStream's non-public count field, opened once for all
    // instances so getCount can report a stream's length without reading it.
    protected static Field baisCount;

    static {
        baisCount = ReflectionUtils.getField(ByteArrayInputStream.class,
                "count");
        baisCount.setAccessible(true);
    }

    protected String streamName;

    // -1 means not yet bound, and innerOperate uses that value as its trigger to call bind.
    protected int streamNameInx = -1;

    protected String dataStream;

    protected int dataStreamInx = -1;

    // Maps each metaName to a column name from the streamMetas table; if a metaName repeats, the
    // last row wins.
    protected Map<String, String> streamMetaColumns;

    // Maps each column name to its input position; bind fills it only for columns named in
    // streamMetaColumns.
    protected Map<String, Integer> columnIndexes;

    public InputWrapper(FlowNodeMetadata operatorMetadata, FlowNode parent,
            EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
        streamMetaColumns = new HashMap<String, String>();
        columnIndexes = new HashMap<String, Integer>();
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        streamName = parameters.getParameterValue("streamName", "");
        dataStream = parameters.getParameterValue("dataStream", "");
        TableParameter tableParameter = (TableParameter) parameters
                .getParameter("streamMetas");
        for (RowParameter parameter : tableParameter.getParameters()) {
            streamMetaColumns.put(
                    parameter.getParameterValue("metaName"),
                    parameter.getParameterValue("columnName"));
        }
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

    // Every streamMetas column must exist, or an IllegalArgumentException carrying a localized
    // message with the operator alias and the column name is thrown. Two metaNames that point to
    // one column give a single entry.
    protected void bind(ColumnSetMetadata columnSetMetadata) {
        streamNameInx = columnSetMetadata.getColumnIndex(streamName);
        dataStreamInx = columnSetMetadata.getColumnIndex(dataStream);
        if (!streamMetaColumns.isEmpty()) {
            for (String column : streamMetaColumns.values()) {
                int inx = columnSetMetadata.getColumnIndex(column);
                if (inx == -1) {
                    throw new IllegalArgumentException(
                            OperatorsI18nMessageResource.format("01001112.msg",
                                    alias, new Object[] { column }));
                } else {
                    columnIndexes.put(column, inx);
                }
            }
        }
    }

    @Override
    protected ColumnSetMetadata createOutputColumnSetMetadata(
            ColumnSetMetadata columnSetMetadata) {
        return ColumnSetMetadataLibrary.createDataStreamMetadata();
    }

    @Override
    protected Object[] innerOperate(ColumnSetMetadata columnSetMetadata,
            int rowIndex, Object[] objects) {
        if (streamNameInx == -1) {
            bind(columnSetMetadata);
        }
        // A fresh map is built per row and keyed by column name; for example, a streamMetas row
        // (size, fileSize) with fileSize at index 2 yields {fileSize=objects[2]}.
        Map<String, Object> streamMetas = new HashMap<String, Object>();
        for (Map.Entry<String, Integer> entry : columnIndexes.entrySet()) {
            streamMetas.put(entry.getKey(), objects[entry.getValue()]);
        }
        InputStream bais = buildInputStream(objects[dataStreamInx]);
        // The output layout is name, stream, byte count, two empty slots, then the metadata map; a
        // five-byte array in the data column gives a count of 5.
        return new Object[] { objects[streamNameInx], bais,
                getCount(bais), null, null, streamMetas };
    }

    // Returns -1 when the stream is not a ByteArrayInputStream or the reflective read fails,
    // because every Throwable is caught.
    protected long getCount(InputStream inputStream) {
        try {
            return ((Integer) baisCount.get(inputStream)).longValue();
        } catch (Throwable e) {
            return -1;
        }
    }

    @Override
    protected boolean isReady() {
        return inputPort.isReady();
    }

    protected InputStream buildInputStream(Object obj) {
        // A null data value becomes an empty stream, so getCount reports 0 rather than -1.
        if (obj == null) {
            return new ByteArrayInputStream(new byte[0]);
        }
        return InputStreamUtils.toInputStream(obj);
    }

}

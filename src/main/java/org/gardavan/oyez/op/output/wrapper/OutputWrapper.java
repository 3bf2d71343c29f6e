/*
 * Turns one configured column of each incoming row into an in-memory byte array for the byte-data
 * output port. The column name is read from the "columnName" parameter in presetAttributes.
 * innerOperate resolves that column's index on the first row and reads its value fully, either as
 * an InputStream or after converting it through InputStreamUtils. It then returns the source
 * column's type name, the bytes, and the one-column metadata built by
 * getWriteOutColumnSetMetadata. The lifecycle hooks do nothing.
 */
package org.gardavan.oyez.op.output.wrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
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
import org.gardavan.sengee.op.util.ColumnSetMetadataLibrary;
import org.gardavan.util.io.InputStreamUtils;

@OpDefiner(name = "OutputWrapper",
        type = "Output",
        version = "1.0",
        portrait = "",
        computionFramework = "oyez",
        inputPorts = {
                @Port(name = "dataIn", flowDataType = "/", connectionLimit = 1, option = true)
        },
        outputPorts = {
                @Port(name = "bytesOut", flowDataType = "/dataBytes", option = true)
        },
        parameters = "",
        compoxes = {}
)
public class OutputWrapper extends BaseProcessOperator {
    // Name of the input column to extract, shared by innerOperate and
    // getWriteOutColumnSetMetadata.
    protected String dataStream;

    // -1 means the index has not been looked up yet; after the first row it is reused without
    // another lookup.
    protected int dataStreamInx = -1;

    protected Map<String, String> streamMetaColumns = new HashMap<>();

    protected Map<String, Integer> columnIndexes = new HashMap<>();

    public OutputWrapper(FlowNodeMetadata operatorMetadata, FlowNode parent,
                   EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        // Falls back to an empty string when the parameter is unset.
        dataStream = parameters.getParameterValue("columnName", "");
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
    protected ColumnSetMetadata createOutputColumnSetMetadata(ColumnSetMetadata columnSetMetadata) {
        return ColumnSetMetadataLibrary.createDataBytesMetadata();
    }

    @Override
    protected Object[] innerOperate(ColumnSetMetadata columnSetMetadata, int rowIndex,
                                    Object[] objects) {

        if (dataStreamInx == -1) {
            dataStreamInx = columnSetMetadata.getColumnIndex(dataStream);
        }
        Object object = objects[dataStreamInx];
        // This runs for every row before the null check, so a row set is created even when the
        // value is null.
        createRowSet(createOutputColumnSetMetadata(columnSetMetadata));
        ColumnSetMetadata outColumnsMetadata = getWriteOutColumnSetMetadata(columnSetMetadata);

        // A null value still produces a row, with null in the bytes slot, so the type name and
        // metadata are kept.
        if (object == null) {
            return new Object[] {
                    columnSetMetadata.getColumn(dataStream).getType().getName().name(), null,
                    outColumnsMetadata, 1};
        }

        InputStream inputStream;
        if (object instanceof InputStream) {
            inputStream = (InputStream) object;
        } else {
            inputStream = InputStreamUtils.toInputStream(object);
        }
        // read the whole stream into a byte array
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Copies the stream in 4096-byte chunks until read returns -1, so a 10000-byte stream
        // takes reads of 4096, 4096 and 1808 bytes. The whole content is held in memory.
        byte[] buffer = new byte[4096];
        int length = 0;
        while (true) {
            try {
                if (-1 == (length = inputStream.read(buffer))) {
                    break;
                }
            } catch (IOException e) {
                // The method declares no checked exceptions, so read failures are rethrown
                // unchecked.
                throw new RuntimeException(e);
            }
            output.write(buffer, 0, length);
        }
        // Uses the same four-slot layout as the null case.
        return new Object[] {
                columnSetMetadata.getColumn(dataStream).getType().getName().name(), output.toByteArray(),
                outColumnsMetadata, 1};
    }

    @Override
    protected boolean isReady() {
        // Readiness depends only on the input port.
        return inputPort.isReady();
    }

    @Override
    protected ColumnSetMetadata getWriteOutColumnSetMetadata(ColumnSetMetadata columnSetMetadata) {
        // Holds just the selected column, taken from the input metadata, under the name "/".
        ColumnSetMetadata outColumnSetMetadata =
                new GeneralColumnSetMetadata("/");
        outColumnSetMetadata.addColumn(columnSetMetadata.getColumn(dataStream));
        return outColumnSetMetadata;
    }
}

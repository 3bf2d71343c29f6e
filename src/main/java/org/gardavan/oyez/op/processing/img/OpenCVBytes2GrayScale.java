/*
 * Turns raw one-byte-per-pixel data from a single input column into OpenCV grayscale matrices and
 * sends them out as image rows, encoded stream rows, or both. presetAttributes supplies the column
 * name and row width, and checkPorts binds the one input port and the two output ports.
 * operatorInitialize then creates an output row set only for outputs that have downstream
 * connections. innerOperate reads the input row set once; for each row it fills whichever output
 * sets exist, writes them, and swaps in fresh sets, so each written set carries at most one row.
 * The loop stops early once the engine context reports termination.
 */
package org.gardavan.oyez.op.processing.img;

import java.io.IOException;
import java.io.InputStream;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.annotation.TagPair;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.flowx.node.FlowPort;
import org.gardavan.imgx.util.OpenCVUtils;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.port.OyezInputPort;
import org.gardavan.oyez.port.OyezOutputPort;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.op.util.ColumnSetMetadataLibrary;
import org.gardavan.util.io.InputStreamUtils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

@OpDefiner(name = "OpenCVBytes2GrayScale", type = "Processing", version = "1.0", portrait = "", computionFramework = "oyez", tags = @TagPair(name = "envDeps", value = "opencv"), inputPorts = {
                @Port(name = "dataIn", flowDataType = "/", option = true) }, outputPorts = {
                                @Port(name = "streamOut", flowDataType = "/dataStream", option = true),
                                @Port(name = "imgOut", flowDataType = "/image") }, parameters = "<parameters/>")
public class OpenCVBytes2GrayScale extends AbstractOpenCVImgProcessOperator {
    protected String columnName;
    protected int width;
    // A value of -1 means the column has not been looked up yet. It is resolved from the first
    // row's metadata and then cached for every later row.
    protected int columnIndex = -1;
    protected OyezInputPort inputPort;
    PlRowSet imgOutSet = null;

    PlRowSet streamOutSet = null;

    static {
        // Loads the OpenCV native library once, when the class loads, before any Mat can be built.
        System.loadLibrary("opencv_java470");
    }

    public OpenCVBytes2GrayScale(FlowNodeMetadata operatorMetadata,
                                 FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected boolean isReady() {
        return inputPort.isReady();
    }

    @Override
    protected void checkPorts() {
        if (inputPorts.size() != 1) {
            throw new IllegalArgumentException(
                            String.format("Operator '%s' should has only 1 input port!", alias));
        }
        inputPort = (OyezInputPort) inputPorts.iterator().next();
        if (outputPorts.size() != 2) {
            throw new IllegalArgumentException(String.format(
                            "Operator '%s' should has only 2 output port!", alias));
        }
        // Any output port not named imgOut is bound as streamOut.
        for (FlowPort op : outputPorts) {
            if (op.getName().equals("imgOut")) {
                imgOut = (OyezOutputPort) op;
            } else {
                streamOut = (OyezOutputPort) op;
            }
        }
    }

    @Override
    protected void innerOperate() {
        PlRowSet rowSet = inputPort.read();
        ColumnSetMetadata columnSetMetadata = rowSet.getColumnSetMetadata();
        for (Object[] row : rowSet.getRows()) {
            if (this.getEngineContext().isTermination()) {
                return;
            }
            // The overload adds rows directly to these field-held sets, so the writes below see
            // its output.
            innerOperate(columnSetMetadata, row, imgOutSet, streamOutSet);
            // A set is written even when a null cell added nothing to it.
            if (imgOutSet != null) {
                imgOut.write(imgOutSet);
                // A new set replaces the written one, so the next row's output does not resend
                // earlier rows.
                imgOutSet = createRowSet(imgOut, ColumnSetMetadataLibrary.createImageMetadata("/image"));
            }
            if(streamOutSet!=null) {
                streamOut.write(streamOutSet);
                streamOutSet = createRowSet(streamOut, ColumnSetMetadataLibrary.createDataStreamMetadata());
            }
        }
    }

    protected void innerOperate(ColumnSetMetadata columnSetMetadata, Object[] row, PlRowSet imgOutSet,
                                PlRowSet streamOutSet) {
        if (columnIndex == -1) {
            columnIndex = columnSetMetadata.getColumnIndex(columnName);
        }
        Object obj = row[columnIndex];
        // A null cell adds no row to either output set.
        if (obj != null) {
            byte[] bytes = InputStreamUtils.toBytes(obj);
            // The row count is the byte length divided by width using integer division, so width
            // must be positive. For example, 1000 bytes with width 100 gives a 10x100
            // single-channel 8-bit matrix.
            Mat img = new Mat(bytes.length / width, width, CvType.CV_8UC1);
            img.put(0, 0, bytes);
            if(imgOutSet!=null) {
                imgOutSet.addRow(buildImgRow(img));
            }
            if(streamOutSet!=null) {
                InputStream inputStream = OpenCVUtils.mat2InputStream(img);
                streamOutSet.addRow(buildStreamRow(inputStream));
            }
        }
    }

    protected Object[] buildImgRow(Mat mat) {
        // Each image row holds the source column name, the format label, and the Mat itself.
        Object[] row = new Object[3];
        row[0] = columnName;
        row[1] = "png";
        row[2] = mat;
        return row;
    }


    // 构建数据行
    protected Object[] buildStreamRow(InputStream inputStream) {
        Object[] row = new Object[6];
        row[0] = columnName;
        row[1] = inputStream;
        try {
            // The third column stores available() as a long. Any IOException is rethrown
            // unchecked.
            row[2] = (long) inputStream.available();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // The last three of the six stream columns are left null.
        row[3] = null;
        row[4] = null;
        row[5] = null;
        return row;
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        columnName = groupParameter.getParameterValue("columnName");
        width = groupParameter.getParameterValueAsInt("width");
    }

    @Override
    protected void buildFeatureStates() {
    }

    @Override
    protected ImageEntry innerOperate(ImageEntry image) {
        // Returns null, because this operator does its work in the row-based innerOperate
        // overload.
        return null;
    }

    @Override
    protected void operatorInitialize() {
        // An output with no connections keeps a null row set, and innerOperate then skips it
        // entirely.
        if (imgOut.hasToConnections()) {
            imgOutSet = createRowSet(imgOut, ColumnSetMetadataLibrary.createImageMetadata("/image"));
        }
        if (streamOut.hasToConnections()) {
            streamOutSet = createRowSet(streamOut, ColumnSetMetadataLibrary.createDataStreamMetadata());
        }
    }

    @Override
    protected void operatorDestroy() {
    }

}

/*
 * Registers each incoming stream with the engine file-system broker and replaces the row's name
 * with the broker's UFL string. The broker is fetched once from the engine context at construction
 * and shared by every row. innerOperate builds a UFL from column 0, gives the stream in column 1
 * to the broker under that UFL, and passes the same row array on. Output metadata is the fixed
 * data-stream layout, and the operator is ready whenever its input port is.
 */
package org.gardavan.oyez.op.input.wrappe;

import java.io.InputStream;

import org.gardavan.brackets.ufl.UFL;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.BaseProcessOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.util.EngineContextUtils;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.fs.EngfsUFLBroker;
import org.gardavan.sengee.op.util.ColumnSetMetadataLibrary;

@OpDefiner(name = "EngFsWrapper", type = "Input", version = "1.0", portrait = "", computionFramework = "oyez", inputPorts = {
        @Port(name = "streamIn", flowDataType = "/dataStream", connectionLimit = 1, option = true)}, outputPorts = {
        @Port(name = "streamOut", flowDataType = "/dataStream", option = true)}, parameters = "", compoxes = {})
public class EngfsWrapper extends BaseProcessOperator {
    protected EngfsUFLBroker engfsUFLBroker;

    public EngfsWrapper(FlowNodeMetadata operatorMetadata, FlowNode parent,
                        EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
        this.engfsUFLBroker = EngineContextUtils.getEngFsBroker(engineContext);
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
    protected ColumnSetMetadata createOutputColumnSetMetadata(
            ColumnSetMetadata columnSetMetadata) {
        return ColumnSetMetadataLibrary.createDataStreamMetadata();
    }

    @Override
    protected Object[] innerOperate(ColumnSetMetadata columnSetMetadata,
                                    int rowIndex, Object[] objects) {
        // Column 0 must hold the stream name and column 1 an InputStream, or these casts throw
        // ClassCastException.
        String name = (String) objects[0];
        UFL ufl = engfsUFLBroker.buildUfl(name);
        engfsUFLBroker.addInputStream(ufl, (InputStream) objects[1]);
        // The row array is changed in place and only column 0 is replaced, so column 1 still holds
        // the stream and any later columns pass through as they were.
        objects[0] = ufl.getUfl();
        return objects;
    }

    @Override
    protected boolean isReady() {
        return inputPort.isReady();
    }

}

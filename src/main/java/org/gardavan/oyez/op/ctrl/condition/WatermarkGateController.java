/*
 * Holds back data batches until a control signal arrives, then passes through the batches whose
 * watermark equals the control watermark. isReady waits on the control port while the gate is
 * closed and on the data port once it is open. Batches read before the first matching one go to
 * elseOut. After that, matching batches go to dataOut until a batch with another watermark
 * appears, which closes the gate again.
 */
package org.gardavan.oyez.op.ctrl.condition;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.flowx.node.FlowPort;
import org.gardavan.oyez.op.BaseProcessOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.port.OyezInputPort;
import org.gardavan.oyez.port.OyezOutputPort;
import org.gardavan.sengee.annotation.OpDefiner;

/**
 * 数据水位信号闸门(放行)
 *
 */
@OpDefiner(name = "WatermarkGateController",
        type = "Control",
        version = "1.0",
        portrait = "",
        computionFramework = "oyez",
        inputPorts = {@Port(name = "dataIn", flowDataType = "/", option = true),
                @Port(name = "ctrlIn", flowDataType = "/", option = true)
        },
        outputPorts = {@Port(name = "dataOut", flowDataType = "/", option = true),
                @Port(name = "elseOut", flowDataType = "/", option = true)
        },
        parameters = "",
        compoxes = {})
public class WatermarkGateController extends BaseProcessOperator {

    public WatermarkGateController(FlowNodeMetadata operatorMetadata,
                            FlowNode parent,
                            EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }


    protected OyezInputPort controlPort;
    protected OyezOutputPort elsePort;

    // opened means a control signal has been taken and no non-matching batch has followed it yet;
    // sended means at least one matching batch has gone to dataOut since that signal.
    protected boolean opened = false;
    protected boolean sended = false;

    protected String ctrlWatermark = null;

    @Override
    protected void checkPorts() {
        // Two inputs and two outputs are required. Any input not named dataIn becomes the control
        // port, and any output not named dataOut becomes the else port.
        if (inputPorts.size() != 2) {
            throw new IllegalArgumentException(
                    String.format("Operator '%s' should has only 2 input port!", alias));
        }

        for (FlowPort flowPort : inputPorts) {
            if (flowPort.getName().equals("dataIn")) {
                inputPort = (OyezInputPort) flowPort;
            } else {
                controlPort = (OyezInputPort) flowPort;
            }
        }

        if (outputPorts.size() != 2) {
            throw new IllegalArgumentException(
                    String.format("Operator '%s' should has only 2 output port!", alias));
        }

        for (FlowPort flowPort : outputPorts) {
            if (flowPort.getName().equals("dataOut")) {
                outputPort = (OyezOutputPort) flowPort;
            } else {
                elsePort = (OyezOutputPort) flowPort;
            }
        }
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
    protected boolean isReady() {
        if (!opened) {
            return controlPort.isReady();
        }
        return inputPort.isReady();
    }

    @Override
    protected void innerOperate() {
        if (controlPort.isReady()) {
            // Only the control batch's watermark is kept; its rows are read and discarded.
            controlPort.read();
            ctrlWatermark = controlPort.getWaterMark();
            opened = true;
            sended = false;
        }

        while (inputPort.isReady()) {
            // Before the first match, batches that do not match are diverted to elseOut rather
            // than held.
            if (!sended) {
                PlRowSet rowSet = inputPort.read();
                String watermark = inputPort.getWaterMark();
                if (!watermark.equals(ctrlWatermark)) {
                    elsePort.write(rowSet, watermark);
                } else {
                    outputPort.write(rowSet, watermark);
                    sended = true;
                }
            } else {
                // After a match, the next watermark is checked before reading, so a batch with a
                // different watermark is not consumed here. Example with control watermark w2 and
                // data w1, w2, w2, w3: w1 goes to elseOut, both w2 batches go to dataOut, and w3
                // stays queued while the gate waits for the next control signal.
                String watermark = inputPort.lookWaterMark();
                if (!watermark.equals(ctrlWatermark)) {
                    opened = false;
                    break;
                } else {
                    PlRowSet rowSet = inputPort.read();
                    outputPort.write(rowSet, watermark);
                }
            }
        }
    }

    @Override
    protected ColumnSetMetadata createOutputColumnSetMetadata(ColumnSetMetadata columnSetMetadata) {
        return null;
    }

    @Override
    protected Object[] innerOperate(ColumnSetMetadata columnSetMetadata, int index, Object[] objects) {
        throw new UnsupportedOperationException();
    }
}

/*
 * Adds a second output to the discretizer: after the rows are transformed and written, the model
 * built by the subclass is wrapped in a one-row row set and sent to a model port. checkPorts
 * requires exactly one input and two outputs. It picks the data port by type "/" and the model
 * port by type "/model/transformer".
 */
package org.gardavan.oyez.op.processing;

import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.port.OyezInputPort;
import org.gardavan.oyez.port.OyezOutputPort;
import org.gardavan.sengee.model.SengeeModel;
import org.gardavan.sengee.op.util.ColumnSetMetadataLibrary;

public abstract class ModelableProcessOperator extends DiscretizerOperator {
    protected OyezOutputPort modelPort;

    public ModelableProcessOperator(FlowNodeMetadata operatorMetadata,
                                    FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }


    protected void checkPorts() {
        if (inputPorts.size() != 1) {
            throw new IllegalArgumentException(String.format("Operator '%s' should has only 1 " +
                    "input port!", alias));
        }

        inputPort = (OyezInputPort) inputPorts.iterator().next();

        if (outputPorts.size() != 2) {
            throw new IllegalArgumentException(String.format("Operator '%s' should has 2 " +
                    "output port!", alias));
        }

        // Each lookup takes the first port of that type; when no port has that type, the
        // iterator's next() throws NoSuchElementException.
        outputPort = (OyezOutputPort) getOutputPortByType("/").iterator().next();
        modelPort = (OyezOutputPort) getOutputPortByType("/model/transformer").iterator().next();
    }

    @Override
    protected void innerOperate() {
        // super runs first, so buildSengeeModel runs after initializeRunningParameters and all
        // rows. The model is still built and written when super returns early on termination.
        super.innerOperate();
        writeOutModel(buildSengeeModel());
    }

    protected abstract SengeeModel buildSengeeModel();

    /**
     * The single row holds, in order, the model type, the algorithm, the model object and this
     * operator's id. It is written with the input port's watermark.
     */
    protected void writeOutModel(SengeeModel sengeeModel) {
        PlRowSet plRowSet = createRowSet(ColumnSetMetadataLibrary
                .createModelMetadata("/model/transformer"));
        Object[] data = new Object[4];
        data[0] = sengeeModel.getModelType();
        data[1] = sengeeModel.getAlgor();
        data[2] = sengeeModel;
        data[3] = getId();
        plRowSet.addRow(data);
        modelPort.write(plRowSet, inputPort.getWaterMark());
    }
}

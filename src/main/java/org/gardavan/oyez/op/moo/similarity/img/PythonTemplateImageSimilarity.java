/*
 * Runs image similarity through a template pipeline. checkPorts binds two inputs and one output,
 * and the output schema comes only from the similarity column name. readData reduces each row set
 * it reads to a two-element array holding the first row's first value and the full contents of
 * that row's stream.
 */
package org.gardavan.oyez.op.moo.similarity.img;

import java.io.IOException;
import java.io.InputStream;

import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.flowx.node.FlowPort;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.op.moo.AbstractPtePipeline;
import org.gardavan.oyez.port.OyezInputPort;
import org.gardavan.oyez.port.OyezOutputPort;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.op.util.MooColumnSetMetadataLibrary;
import org.gardavan.util.io.InputStreamUtils;

public class PythonTemplateImageSimilarity extends
        AbstractPtePipeline {
    /**
     * Set by checkPorts to the input named "srcIn"; the other input becomes the inherited
     * inputPort.
     */
    protected OyezInputPort srcImagePort;

    public PythonTemplateImageSimilarity(FlowNodeMetadata operatorMetadata,
            FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    /**
     * Needs exactly two inputs and one output; when one input is named "srcIn", the port order
     * does not change which field each port lands in.
     */
    protected void checkPorts() {
        if (inputPorts.size() != 2) {
            throw new IllegalArgumentException(String.format(
                    "Operator '%s' should has only 2 input port!", alias));
        }
        for (FlowPort flowPort : inputPorts) {
            if (flowPort.getName().equals("srcIn")) {
                srcImagePort = (OyezInputPort) flowPort;
            } else {
                inputPort = (OyezInputPort) flowPort;
            }
        }
        if (outputPorts.size() != 1) {
            throw new IllegalArgumentException(String.format(
                    "Operator '%s' should has only 1 output port!", alias));
        }
        outputPort = (OyezOutputPort) outputPorts.iterator().next();
    }

    /**
     * The incoming metadata is ignored: the output schema depends only on the column name from
     * getSimColumn.
     */
    protected ColumnSetMetadata createOutputColumnSetMetadata(
            ColumnSetMetadata columnSetMetadata) {
        return MooColumnSetMetadataLibrary
                .createImageSimilarityMetadata(getSimColumn());
    }

    /**
     * Name of the score column in the output schema; a subclass can override it to rename that
     * column.
     */
    protected String getSimColumn() {
        return "prob";
    }

    /**
     * Only the first row is used: column 0 is passed through unchanged and column 1 must be an
     * InputStream, which is read into memory. A null row set from the parent is returned as null,
     * and a read failure is rethrown with the column 0 value in its message.
     */
    @Override
    public Object readData(String portName) {
        PlRowSet plRowSet = (PlRowSet) super.readData(portName);
        if (plRowSet == null) {
            return null;
        }
        Object[] row = plRowSet.getRow(0);
        InputStream is = (InputStream) row[1];
        try {
            return new Object[]{row[0],
                    InputStreamUtils.readInputStream(is, -1)};
        } catch (IOException e) {
            throw new OperationRuntimeException(String.format(
                    "Read stream '%s' failed!", row[0]), e);
        }
    }
}

/*
 * Base for operators that turn one row set into train/test pairs written to two output ports. The
 * constructor binds those ports by name. Subclasses implement split, which the owning container
 * calls directly, since innerOperate does nothing and isReady always reports true.
 */
package org.gardavan.oyez.op.algor.spliter;

import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.flowx.node.FlowPort;
import org.gardavan.oyez.op.AbstractOyezOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.port.OyezOutputPort;

public abstract class AbstractPipelineSpliter extends AbstractOyezOperator
        implements PipelineSpliter {
    public static final String PORT_TRAIN_OUT = "trainOut";
    public static final String PORT_TEST_OUT = "testOut";

    protected OyezOutputPort trainOut;
    protected OyezOutputPort testOut;

    public AbstractPipelineSpliter(FlowNodeMetadata operatorMetadata, FlowNode parent,
                                   EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);

        checkPorts();
    }

    /**
     * Requires no input ports and exactly two output ports. The port named trainOut becomes
     * trainOut and a port with any other name becomes testOut.
     */
    protected void checkPorts() {
        if (inputPorts.size() != 0) {
            throw new IllegalArgumentException(
                    String.format("Operator '%s' should have 2 input ports!", alias)
            );
        }
        if (outputPorts.size() != 2) {
            throw new IllegalArgumentException(
                    String.format("Operator '%s' should has only 1 output port!", alias)
            );
        }

        for (FlowPort outputPort : outputPorts) {
            if (outputPort.getName().equals(PORT_TRAIN_OUT)) {
                trainOut = (OyezOutputPort) outputPort;
            } else {
                testOut = (OyezOutputPort) outputPort;
            }
        }
    }

    @Override
    protected void buildFeatureStates() {

    }

    @Override
    protected void innerOperate() {

    }

    @Override
    protected boolean isReady() {
        return true;
    }

    @Override
    public OyezOutputPort getTrainOut() {
        return trainOut;
    }

    @Override
    public OyezOutputPort getTestOut() {
        return testOut;
    }
}

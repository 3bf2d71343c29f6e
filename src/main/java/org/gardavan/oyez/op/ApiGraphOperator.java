/*
 * Runs its child operators as a container and collects the rows written to its single result
 * output into one buffered row set. Each innerOperate pass runs every unfinished queued child
 * once. The result port appends each written row set to a buffer, which is created from the first
 * set's name and column metadata. On flush, the port hands that buffer to the engine context as a
 * result, under the port's name.
 */
package org.gardavan.oyez.op;

import org.gardavan.datax.sd.GeneralPlRowSet;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.metadata.FlowPortMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.flowx.node.FlowPort;
import org.gardavan.flowx.node.OutputPort;
import org.gardavan.oyez.port.OyezOutputPort;
import org.gardavan.sengee.annotation.OpDefiner;

@OpDefiner(name = "ApiGraphOperator", type = "Control", version = "1.0", computionFramework = "oyez", inputPorts = {}, outputPorts = {
        @Port(name = "result", flowDataType = "/", option = true, extendable = false) })
public class ApiGraphOperator extends AbstractOyezContainerOperator {
    protected OutputPort resultPort;

    public ApiGraphOperator(FlowNodeMetadata operatorMetadata,
            FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected void operatorInitialize() {

    }

    @Override
    protected FlowPort createOutputPort(FlowPortMetadata portMetadata) {
        return new ResultPort(portMetadata, this);
    }

    @Override
    protected void initializeOutputPorts() {
        super.initializeOutputPorts();
        // The annotation declares one output port, and createOutputPort builds every output port
        // as a ResultPort, so the first port from the iterator is that result port.
        resultPort = (OyezOutputPort) outputPorts.iterator().next();
    }

    @Override
    protected void operatorDestroy() {

    }

    @Override
    protected void innerOperate() {
        // This starts as finished and is cleared by any child that still had to run, so the
        // container counts as finished only after a pass in which every queued child was already
        // finished.
        finished = true;
        for (OyezOperator operator : queuedOperators) {
            if (!operator.isFinished()) {
                operator.operate();
                finished = false;
            }
        }
    }

    // Collects every written row set and reports them as the graph result on flush
    protected class ResultPort extends OyezOutputPort {
        protected PlRowSet plRowSet;

        public ResultPort(FlowPortMetadata flowPortMetadata, FlowNode owner) {
            super(flowPortMetadata, owner);
        }

        public void write(PlRowSet rowSet, String waterMark) {
            this.write(rowSet);
        }

        public synchronized void write(PlRowSet rowSet) {
            if (plRowSet == null) {
                plRowSet = new GeneralPlRowSet(rowSet.getName(),
                        rowSet.getColumnSetMetadata());
            }
            plRowSet.addRows(rowSet.getRows());
        }

        public void flush() {
            if (plRowSet != null) {
                ApiGraphOperator.this.getEngineContext().reportResult(name, plRowSet);
            }
        }
    }
}

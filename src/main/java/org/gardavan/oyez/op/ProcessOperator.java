/*
 * Runs its children as a parallel container and turns each output port whose name begins with
 * "result" into a buffering port that reports rows to the engine context. Rows that children write
 * to a result port are held up to the engine's maximum result size. When a child finishes,
 * onChildFinished passes its tracker to every result port, and any port fed by that child reports
 * and clears its buffer. Internal port metadata yields input ports, and other external outputs
 * become plain output ports.
 */
package org.gardavan.oyez.op;

import java.util.LinkedList;
import java.util.List;

import org.gardavan.datax.sd.GeneralPlRowSet;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.metadata.FlowPortMetadata;
import org.gardavan.flowx.metadata.PortType;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.flowx.node.FlowPort;
import org.gardavan.oyez.port.OyezInputPort;
import org.gardavan.oyez.port.OyezOutputPort;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.op.OperatorTracker;

@OpDefiner(name = "ProcessOperator", type = "Control", version = "1.0", computionFramework = "oyez", inputPorts = {
        @Port(name = "inport1", flowDataType = "/", option = true, extendable = true), }, outputPorts = {
                @Port(name = "result1", flowDataType = "/", option = true, extendable = true),
                @Port(name = "outport1", flowDataType = "/", option = true, extendable = true), })
public class ProcessOperator extends ParallelContainerOperator {
    // Filled by createOutputPort as result ports are created; it stays null when there are none,
    // which onChildFinished checks.
    protected List<ResultPort> resultPorts;

    public ProcessOperator(FlowNodeMetadata operatorMetadata, FlowNode parent,
            EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected void operatorInitialize() {

    }

    @Override
    protected void operatorDestroy() {

    }

    @Override
    protected FlowPort createOutputPort(FlowPortMetadata portMetadata) {
        if (portMetadata.getType().equals(PortType.INTERNAL)) {
            return new OyezInputPort(portMetadata, this);
        } else {
            if (portMetadata.getName().startsWith("result")) {
                if (resultPorts == null) {
                    resultPorts = new LinkedList<ResultPort>();
                }
                ResultPort resultPort = new ResultPort(portMetadata, this);
                resultPorts.add(resultPort);
                return resultPort;
            } else {
                return new OyezOutputPort(portMetadata, this);
            }
        }
    }

    public void onChildFinished(OperatorTracker childOperatorTracker) {
        if (resultPorts == null) {
            return;
        }
        for (ResultPort resultPort : resultPorts) {
            resultPort.reportResult(childOperatorTracker);
        }
    }

    protected class ResultPort extends OyezOutputPort {
        protected PlRowSet plRowSet;
        /**
         * fromCount is the number of upstream nodes, read on the first report; times counts
         * reports made, and sum counts rows buffered since the last report.
         */
        protected int fromCount = 0;
        protected int times = 0;
        protected int sum = 0;

        public ResultPort(FlowPortMetadata flowPortMetadata, FlowNode owner) {
            super(flowPortMetadata, owner);
        }

        public void write(PlRowSet rowSet, String waterMark) {
            this.write(rowSet);
        }

        protected List<Object[]> cutRows(PlRowSet rowSet, int rows) {
            List<Object[]> data = new LinkedList<Object[]>();
            int i = 0;
            for (Object[] row : rowSet.getRows()) {
                // The index is tested before adding, so at most the given number of rows is
                // returned; a count of 0 returns an empty list.
                if (i++ == rows) {
                    break;
                }
                data.add(row);
            }
            return data;
        }

        // Buffers rows up to the engine's maximum result size
        public synchronized void write(PlRowSet rowSet) {
            int maxResultSize = ProcessOperator.this.getEngineContext().getMaxResultSize();
            if (plRowSet == null) {
                plRowSet = new GeneralPlRowSet(rowSet.getName(),
                        rowSet.getColumnSetMetadata());
                // Example with a maximum of 100: a first write of 60 rows is kept whole and sum
                // becomes 60. A second write of 50 would give 110, so only 100 - 60 = 40 rows are
                // kept and sum is capped at 100.
                if (sum + rowSet.getRowsCount() < maxResultSize) {
                    plRowSet.addRows(rowSet.getRows());
                    sum += rowSet.getRowsCount();
                } else {
                    plRowSet.addRows(cutRows(rowSet, maxResultSize));
                    sum = maxResultSize;
                }
            } else {
                // Once sum reaches the maximum, further writes are dropped until a report clears
                // the buffer.
                if (sum < maxResultSize) {
                    if (sum + rowSet.getRowsCount() < maxResultSize) {
                        plRowSet.addRows(rowSet.getRows());
                        sum += rowSet.getRowsCount();
                    } else {
                        // The buffer's row count equals sum here, so this keeps exactly the rows
                        // still allowed under the maximum.
                        plRowSet.addRows(cutRows(rowSet, maxResultSize
                                - plRowSet.getRowsCount()));
                        sum = maxResultSize;
                    }
                }
            }
        }

        // Reports the buffered rows when one of the upstream operators finishes
        public synchronized void reportResult(OperatorTracker operatorTracker) {
            if (fromCount == 0) {
                fromCount = getFroms().size();
            }
            // After every upstream node has caused one report, later calls do nothing; an empty
            // buffer returns without counting a report.
            if (times == fromCount) {
                return;
            }
            if (plRowSet == null) {
                return;
            }
            for (FlowNode fromNode : getFroms()) {
                OyezOperator oyezOperator = (OyezOperator) fromNode;
                // Only a finished operator that feeds this port triggers a report; others are
                // ignored.
                if (!oyezOperator.getId().equals(operatorTracker.getOperatorId())) {
                    continue;
                }
                if (times++ < fromCount) {
                    ProcessOperator.this.getEngineContext().reportResult(name, plRowSet);
                    // The buffer is cleared so the next write recreates it with its own metadata
                    // and counting starts again from zero rows.
                    plRowSet = null;
                    sum = 0;
                }
                return;
            }
        }
    }

}

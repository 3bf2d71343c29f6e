/*
 * Samples the first rows arriving on one connected input port and reports them to the runtime
 * dependency service as this operator's result. Incoming row sets are merged into a cache. Once
 * the cache holds at least samplingCount rows, exactly that many rows are copied into a new row
 * set and reported, and an exception is thrown to end the run. If the run ends before the count is
 * reached, finishOperate reports whatever the cache holds. operatorInitialize must run before
 * isReady or innerOperate, since it sets the sampling port and the service.
 */
package org.gardavan.oyez.op;

import java.util.LinkedList;
import java.util.List;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.GeneralRowSet;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.datax.sd.RowSet;
import org.gardavan.datax.util.sd.RowSetUtils;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.flowx.node.FlowPort;
import org.gardavan.oyez.port.OyezInputPort;
import org.gardavan.oyez.port.OyezOutputPort;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.service.RuntimeDependencyService;
import org.gardavan.wangee.job.RunningState;

@OpDefiner(name = "ImplictSampling", type = "Control", version = "1.0", computionFramework = "oyez", inputPorts = {}, outputPorts = {
        @Port(name = "dataOut", flowDataType = "/") }, parameters = "<parameters></parameters>", compoxes = {})
public class ImplictSampling extends AbstractOyezOperator {
    protected OyezInputPort samplingPort;
    protected OyezOutputPort outputPort;
    // This is replaced by presetAttributes, which defaults to 10 and also maps any negative
    // setting to 10.
    protected int samplingCount = 5;
    protected PlRowSet cache = null;
    protected RuntimeDependencyService runtimeDependencyService;

    public ImplictSampling(FlowNodeMetadata operatorMetadata, FlowNode parent,
            EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
        this.outputPort = (OyezOutputPort) outputPorts.iterator().next();
    }

    // Picks a connected input port, preferring one with the generic "/" data type
    protected OyezInputPort getSamplingPort() {
        if (inputPorts.size() == 1) {
            return (OyezInputPort) inputPorts.iterator().next();
        }
        // With several ports, the first connected "/" port wins; otherwise the last connected port
        // seen is kept, so connected ports A and B of other types give B. A single port is
        // returned even when it is unconnected, and the result is null when no port is connected.
        FlowPort selected = null;
        for (FlowPort flowPort : inputPorts) {
            if (flowPort.getFromConnections().size() == 0) {
                continue;
            }
            if (flowPort.getFlowDataType().equals("/")) {
                selected = flowPort;
                break;
            } else {
                selected = flowPort;
            }
        }
        return (OyezInputPort) selected;
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        samplingCount = groupParameter.getParameterValueAsInt("samplingCount",
                10);
        if (samplingCount < 0) {
            samplingCount = 10;
        }
    }

    @Override
    protected void buildFeatureStates() {

    }

    @Override
    protected void operatorInitialize() {
        // The port is chosen here, once the connections exist. If no input port is connected, the
        // selection is null and initialization fails.
        this.samplingPort = getSamplingPort();
        if (samplingPort == null) {
            throw new IllegalArgumentException("Sampling port is null!");
        }
        runtimeDependencyService = (RuntimeDependencyService) getEngineContext().lookupService(
                RuntimeDependencyService.class);
    }

    @Override
    protected void operatorDestroy() {

    }

    @Override
    protected boolean isReady() {
        return samplingPort.isReady();
    }

    @Override
    protected void innerOperate() {
        PlRowSet plRowSet = samplingPort.read();
        if (cache == null) {
            cache = plRowSet;
        } else {
            cache.addAll(plRowSet);
        }
        // Example with samplingCount 10: reads of 4, 4 and 4 rows bring the cache to 12 on the
        // third read, so the first 10 rows are copied and the other 2 are dropped.
        if (cache.getRowsCount() >= samplingCount) {
            GeneralRowSet set = new GeneralRowSet(cache.getName(),
                    cache.getColumnSetMetadata());
            List rows = new LinkedList<Object[]>();
            int i = 0;
            for (Object[] r : cache.getRows()) {
                rows.add(r);
                i++;
                // Rows reach the set only when the count is hit, which the check above guarantees
                // happens before the loop runs out of cached rows.
                if (i >= samplingCount) {
                    ((RowSet) set).addRows(rows);
                    break;
                }
            }
            // The cache is cleared before reporting so that finishOperate, which reports any
            // non-null cache, does not report these rows a second time.
            cache = null;
            runtimeDependencyService.reportResult(getEngineContext().getJobId(),
                    getEngineContext().getTaskId(), getId(), (RowSet) set);
            // Stops the running flow once enough rows have been sampled
            throw new OperationRuntimeException("Sampling finished!");
        }
    }

    @Override
    protected void finishOperate(RunningState state, String errorMessage) {
        if (cache != null) {
            runtimeDependencyService.reportResult(getEngineContext().getJobId(),
                    getEngineContext().getTaskId(), getId(), RowSetUtils
                            .toRowSet(cache));
        }
        super.finishOperate(state, errorMessage);
    }

}

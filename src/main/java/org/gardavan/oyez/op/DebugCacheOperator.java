/*
 * Replays blocks held by the debug cache service into this operator's output ports, so downstream
 * operators can run again on data captured earlier. presetAttributes reads the cache id and looks
 * up the service. innerOperate asks, for each output port, which block ids are stored under the
 * cache id and that port's name. Each block is copied into a new row set with the same name and
 * metadata and written to the port in list order.
 */
package org.gardavan.oyez.op;

import java.util.List;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.GeneralPlRowSet;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.datax.sd.RowSet;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.flowx.node.FlowPort;
import org.gardavan.sengee.debuger.DebugCacheService;

/**
 * 已Cache的数据重新进行下游的处理。
 */
public class DebugCacheOperator extends AbstractOyezOperator {

    protected String cacheId;
    protected DebugCacheService debugCacheService;

    public DebugCacheOperator(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        // The service is looked up here, so it is available before innerOperate runs.
        cacheId = groupParameter.getParameterValue("cacheId");
        initializeDebugService();
    }

    protected void initializeDebugService() {
        debugCacheService = (DebugCacheService) getEngineContext().lookupService(DebugCacheService.class);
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
        // A source: ready until its first run has started, which sends the cached blocks.
        return !firstWorking;
    }

    @Override
    protected void innerOperate() {
        for (FlowPort flowPort : outputPorts) {
            List<String> blockIds = debugCacheService.getBlocks(cacheId, flowPort.getName());
            // Ports with a null or empty block list receive nothing.
            if (blockIds != null && !blockIds.isEmpty()) {
                sendBlocks(flowPort, blockIds);
            }
        }
    }

    protected void sendBlocks(FlowPort flowPort, List<String> blockIds) {
        for (String blockId : blockIds) {
            // Blocks are written in list order, and each must be a RowSet; the port takes PlRowSets.
            RowSet rowSet = (RowSet)debugCacheService.getBlock(blockId);
            // Rows are copied into a GeneralPlRowSet that keeps the block's name and column
            // metadata.
            PlRowSet plRowSet = new GeneralPlRowSet(rowSet.getName(), rowSet.getColumnSetMetadata());
            rowSet.getRows().forEach(plRowSet::addRow);
            flowPort.write(plRowSet);
        }
    }


}

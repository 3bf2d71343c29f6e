package org.gardavan.oyez.op.action.db;

import java.util.Map;

import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.AbstractOyezOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.port.OyezInputPort;

/**
 * Base of the cleaners of the non-relational databases: every row that comes in on the data port is
 * a condition (column name to value) and the subclass deletes what it selects.
 */
public abstract class AbstractDBDataCleaner extends AbstractOyezOperator {
    protected OyezInputPort inputPort;

    public AbstractDBDataCleaner(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
        inputPort = (OyezInputPort) inputPorts.iterator().next();
    }

    @Override
    protected void buildFeatureStates() {
    }

    @Override
    protected boolean isReady() {
        return inputPort.isReady();
    }

    @Override
    protected void innerOperate() {
        PlRowSet rowSet = inputPort.read();
        for (Map<String, Object> row : rowSet.getRowsAsMaps()) {
            clearDataByConditionMap(row);
        }
    }

    /** Deletes the data that the condition (column name to value) selects. */
    protected abstract void clearDataByConditionMap(Map<String, Object> conditionMap);
}

/*
 * Passes whole input row sets through one set at a time. Every set after the first is held until a
 * configured filter matches the current state snapshots of every engine operator. Nothing is
 * buffered: writeOutOne reads the waiting set straight from the input port and forwards it with a
 * newly created watermark. lastWriteOut marks whether anything has been emitted yet and is also
 * where the timeout is measured from. A trigger left unmatched beyond that timeout raises an
 * OperationRuntimeException.
 */
package org.gardavan.oyez.op.ctrl.speed;

import java.util.Map;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.moql.EntityMap;
import org.gardavan.moql.EntityMapImpl;
import org.gardavan.moql.Filter;
import org.gardavan.moql.MoqlException;
import org.gardavan.moql.engine.MoqlEngine;
import org.gardavan.oyez.engine.EngineStateService;
import org.gardavan.oyez.op.BaseProcessOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.util.OperatorSnapshotUtils;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.op.OperatorSnapshot;

/**
 * this op is used to control only one set passage
 */
@OpDefiner(name = "SingleSetController", type = "Control", version = "1.0", computionFramework = "oyez", inputPorts = {
        @Port(name = "dataIn", flowDataType = "/")}, outputPorts = {
        @Port(name = "dataOut", flowDataType = "/")}, parameters = "<parameters></parameters>", compoxes = {})
public class SingleSetController extends BaseProcessOperator {

    public final static String PARAM_TRIGGER = "trigger";
    public final static String PARAM_MAX_WRITE_OUT_INTERVAL = "maxWriteOutInterval";
    // Default timeout in seconds, used when the parameter is absent or not positive.
    public final static int MAX_WRITE_OUT_INTERVAL = 10 * 60;

    protected Filter trigger;
    // Milliseconds once presetAttributes has run; the initializer value is in seconds.
    protected long maxWriteOutInterval = MAX_WRITE_OUT_INTERVAL;
    protected EngineStateService engineStateService;

    // 0 means no set has been emitted yet, which lets the first set pass without the trigger.
    protected long lastWriteOut = 0;

    public SingleSetController(FlowNodeMetadata operatorMetadata,
                               FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        String value = parameters.getParameterValue(PARAM_TRIGGER, "");
        // An absent parameter yields the empty default, so a trigger is mandatory.
        if (value.isEmpty()) {
            throw new IllegalArgumentException("The trigger is empty!");
        }

        // Line breaks become spaces before compiling, so a multi-line trigger reaches the parser
        // as one line.
        value = value.replace('\n', ' ');
        try {
            trigger = MoqlEngine.createFilter(value);
        } catch (MoqlException e) {
            throw new RuntimeException(e);
        }

        maxWriteOutInterval = parameters.getParameterValueAsInt(
                PARAM_MAX_WRITE_OUT_INTERVAL, MAX_WRITE_OUT_INTERVAL);
        // Non-positive values fall back to the default, e.g. -5 becomes 600, then 600000 ms.
        if (maxWriteOutInterval <= 0) {
            maxWriteOutInterval = MAX_WRITE_OUT_INTERVAL;
        }
        maxWriteOutInterval = maxWriteOutInterval * 1000;
    }

    @Override
    protected void buildFeatureStates() {

    }

    @Override
    protected void operatorInitialize() {
        engineStateService = getEngineContext().lookupService(
                EngineStateService.class);
    }

    @Override
    protected void operatorDestroy() {

    }

    @Override
    protected ColumnSetMetadata createOutputColumnSetMetadata(
            ColumnSetMetadata inputColumnSetMetadata) {
        return inputColumnSetMetadata;
    }

    @Override
    protected boolean isReady() {
        // Readiness depends only on queued input, so the trigger and timeout are checked only
        // while a set is waiting.
        return inputPort.isReady();
    }


    @Override
    protected void innerOperate() {
        if(lastWriteOut != 0){
            EntityMap entityMap = getOperatorStates();
            if (trigger.isMatch(entityMap)) {
                writeOutOne();
                return;
            }
            // With no match, the operator fails once the wait since the last set exceeds the
            // limit, e.g. more than 30000 ms for a setting of 30.
            if(System.currentTimeMillis() - lastWriteOut > maxWriteOutInterval){
                throw new OperationRuntimeException("SingletonCtrl operator worked time out!");
            }
        }else{
            // The first set is forwarded without consulting the trigger.
            writeOutOne();
        }
    }

    // Builds a new map on each call, one entity per snapshot key holding that operator's features,
    // for the trigger to match.
    protected EntityMap getOperatorStates() {
        Map<String, OperatorSnapshot> allOperatorSnapshots = engineStateService
                .snapshot();
        EntityMap em = new EntityMapImpl();
        for (Map.Entry<String, OperatorSnapshot> entry : allOperatorSnapshots
                .entrySet()) {
            em.putEntity(entry.getKey(),
                    OperatorSnapshotUtils.toFeatureMap(entry.getValue()));
        }
        return em;
    }

    protected void writeOutOne() {
        // The set is read only here, so while the trigger is unmatched it stays queued on the
        // input port.
        PlRowSet outSet = inputPort.read();
        // Each forwarded set gets a freshly created watermark instead of the input port's.
        outputPort.write(outSet, createWaterMark());

        lastWriteOut = System.currentTimeMillis();
    }


    // Returns an empty array for any row; whole sets move through the parameterless innerOperate.
    @Override
    protected Object[] innerOperate(
            ColumnSetMetadata columnSetMetadata, int rowOffset, Object[] row) {
        return new Object[0];
    }
}

/*
 * Releases input rows on a fixed timer. After each emission the operator stays unready until cycle
 * milliseconds have passed. An emission sends everything buffered, or, when size is at least 1, at
 * most size rows from the front of the buffer, keeping the rest in cachedRowSet for later cycles.
 * With firstDelay set, isReady reads the first input set itself and delays the first emission by
 * one cycle. hasMoreData reports leftover buffered rows as pending data alongside what the base
 * class reports.
 */
package org.gardavan.oyez.op.ctrl.speed;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.BaseProcessOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;

/**
 * this op lets the passing rows out once per time cycle, optionally limited
 * to a number of rows per cycle
 */
@OpDefiner(name = "TimerGateController", type = "Control", version = "1.0", computionFramework = "oyez", inputPorts = {
        @Port(name = "dataIn", flowDataType = "/")}, outputPorts = {
        @Port(name = "dataOut", flowDataType = "/")}, parameters = "<parameters></parameters>", compoxes = {})
public class TimerGateController extends BaseProcessOperator {
    public final static String PARAM_FIRST_DELAY = "firstDelay";
    public final static String PARAM_CYCLE = "cycle";
    public final static String PARAM_SIZE = "size";
    // Default cycle length in seconds.
    public final static int DEFAULT_CYCLE = 5;

    protected boolean firstDelay = false;
    // Cycle length in milliseconds after presetAttributes.
    protected long cycle;
    // Values below 1, including the default -1, mean no per-cycle row limit.
    protected int size = -1;

    // Rows read but not yet emitted; null when none are held.
    protected PlRowSet cachedRowSet;
    // Millisecond time before which isReady returns false; 0 until a cycle is first scheduled,
    // which marks the first-delay case.
    protected long netxWorkingTime = 0;

    public TimerGateController(FlowNodeMetadata operatorMetadata,
                               FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        firstDelay = parameters.getParameterValueAsBoolean(PARAM_FIRST_DELAY, false);
        cycle = parameters.getParameterValueAsLong(PARAM_CYCLE, DEFAULT_CYCLE);
        // Seconds to milliseconds, e.g. the default 5 becomes 5000.
        cycle  = cycle * 1000;
        size = parameters.getParameterValueAsInt(PARAM_SIZE, -1);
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
    protected ColumnSetMetadata createOutputColumnSetMetadata(
            ColumnSetMetadata inputColumnSetMetadata) {
        return inputColumnSetMetadata;
    }

    @Override
    protected boolean isReady() {
        if(System.currentTimeMillis() > netxWorkingTime){
            if((cachedRowSet != null || inputPort.isReady())){
                // On the first ready call with firstDelay, the input set is buffered now and false
                // returned, so it leaves one cycle later.
                if(netxWorkingTime == 0 && firstDelay){
                    netxWorkingTime = System.currentTimeMillis() + cycle;
                    cachedRowSet = (PlRowSet) inputPort.read();
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean hasMoreData() {
        // Buffered leftovers count as pending data even when the input has nothing more.
        if(cachedRowSet != null && cachedRowSet.getRowsCount() > 0){
            return true;
        }
        return super.hasMoreData();
    }

    @Override
    protected void innerOperate() {
        if(cachedRowSet == null){
            cachedRowSet = (PlRowSet) inputPort.read();
            writeOut();
        }else{
            // The buffer is topped up only while it holds fewer than size rows, which never holds
            // for size below 1; rows appended beyond size wait for later cycles.
            if(cachedRowSet.getRowsCount() < size && inputPort.isReady()){
                cachedRowSet.addAll(inputPort.read());
            }
            writeOut();
        }

        // Each emission schedules the next one a full cycle ahead.
        netxWorkingTime = System.currentTimeMillis() + cycle;
    }

    protected void writeOut(){
        // Limited mode, e.g. size 3 with 7 buffered rows emits 3, 3 and then 1 over three cycles.
        if(size >= 1){
            PlRowSet outSet = createRowSet(createOutputColumnSetMetadata(cachedRowSet.getColumnSetMetadata()));
            for(int i=0; i<size && cachedRowSet.getRowsCount() > 0; i++){
                Object[] row = cachedRowSet.remove(0);
                outSet.addRow(row);
                if(cachedRowSet.getRowsCount() == 0){
                    break;
                }
            }
            // The output set keeps the input's column metadata and carries the input port's
            // current watermark.
            outputPort.write(outSet, inputPort.getWaterMark());
            if(cachedRowSet.getRowsCount() == 0){
                cachedRowSet = null;
            }
            return;
        }
        // Unlimited mode forwards the whole buffer as one set and clears it.
        outputPort.write(cachedRowSet, inputPort.getWaterMark());
        cachedRowSet = null;
    }

    // Returns an empty array for any row; emission happens in the parameterless innerOperate.
    @Override
    protected Object[] innerOperate(
            ColumnSetMetadata columnSetMetadata, int rowOffset, Object[] row) {
        return new Object[0];
    }
}

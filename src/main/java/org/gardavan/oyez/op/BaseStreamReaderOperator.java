/*
 * Turns data streams into output row sets, from either of two entry points. With an upstream
 * connection, innerOperate walks every row of the input set and converts each row to an
 * InputStreamEntry. It hands the entry to the subclass's stream handler and reports the read as a
 * file input, stopping early on termination. With no connection, operate waits for the composite
 * trigger. When the trigger is active, inputOperate asks the subclass for a single entry,
 * processes it once and finishes the operator with a state that depends on errors and termination.
 * Entries without a stream name are processed but never reported.
 */
package org.gardavan.oyez.op;

import org.apache.log4j.Level;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.lang.util.ExceptionUtils;
import org.gardavan.oyez.port.OyezPortHelper;
import org.gardavan.sengee.exception.OperationInterruptionException;
import org.gardavan.sengee.io.IOType;
import org.gardavan.sengee.io.MediaType;
import org.gardavan.sengee.opa.InputStreamEntry;
import org.gardavan.wangee.job.RunningState;

public abstract class BaseStreamReaderOperator extends BaseReaderOperator {

    public BaseStreamReaderOperator(FlowNodeMetadata operatorMetadata,
                                    FlowNode parent,
                                    EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected void innerOperate() {
        PlRowSet rowSet = inputPort.read();
        String fromOpId = OyezPortHelper.getFromOperatorId(rowSet);
        int rowIndex = 0;
        // One output metadata object is created per read and shared by every row in it.
        ColumnSetMetadata columnSetMetadata = createOutputColumnSetMetadata();

        for (Object[] row : rowSet.getRows()) {
            // Termination is checked before each row, so remaining rows are skipped rather than
            // interrupted.
            if (getEngineContext().isTermination()) {
                break;
            }
            try {
                innerOperate(fromOpId, rowIndex++, row, columnSetMetadata);
            } catch (Throwable t) {
                // The failing row goes to reportErrorAndRun. A false return aborts the whole
                // operator; otherwise the loop continues with the next row.
                if (!reportErrorAndRun(row, t)) {
                    throw new OperationInterruptionException(t);
                }
            }
        }
    }

    protected abstract ColumnSetMetadata createOutputColumnSetMetadata();

    /**
     * The returned row count from the subclass's handler is what gets reported for this entry.
     */
    protected void innerOperate(String fromOpId, int rowIndex, Object[] data, ColumnSetMetadata columnSetMetadata) {
        InputStreamEntry inputStreamEntry = trans2InputStreamEntry(data);
        int rows = innerOperate(fromOpId, inputStreamEntry, columnSetMetadata);
        reportIOAction(fromOpId, inputStreamEntry, columnSetMetadata, rows);
    }

    protected abstract int innerOperate(String fromOpId, InputStreamEntry inputStreamEntry, ColumnSetMetadata columnSetMetadata);


    public Object operate() {
        if (inputPort.getFromConnections().size() > 0) {
            return super.operate();
        } else {
            // With no incoming connection, runs only once compositeTrigger is activated. If it has
            // already triggered without activation, the operator fails; otherwise it returns and
            // waits.
            // Whether the trigger fired is read before whether it is active (see BaseInputOperator).
            boolean trigged = compositeTrigger.isTrigged();
            if (!compositeTrigger.isActived(null)) {
                if (trigged) {
                    finishOnce(RunningState.FAILURE, "The pre-running condition is not activated");
                }
                return null;
            } else {
                return inputOperate();
            }
        }
    }

    /**
     * Runs at most once: the finished flag guards entry, and the finally block sets the final
     * state under the terminated lock.
     */
    protected Object inputOperate() {
        String errorMessage = null;
        if (!finished) {
            stopWatch.resume();
            try {
                try {
                    InputStreamEntry entry = getInputStreamEntry();
                    // Returning here still runs the finally block. With no error recorded, the
                    // operator finishes as FINISHED, or as TERMINATED if termination was
                    // requested.
                    if (entry == null) {
                        return null;
                    }
                    ColumnSetMetadata columnSetMetadata = createOutputColumnSetMetadata();
                    int rows = innerOperate(null, entry, columnSetMetadata);
                    reportIOAction(null, entry, columnSetMetadata, rows);
                } catch (RuntimeException ex) {
                    errorMessage = ExceptionUtils.stackTrace2String(ex);
                    // When exitOrNot says not to exit, the error is logged at WARN and cleared, so
                    // the operator still finishes normally. Otherwise errorMessage stays set, the
                    // finally block records FAILURE, and the exception propagates.
                    if (!exitOrNot(errorMessage)) {
                        getEngineContext().
                                log(alias, Level.WARN, String.format("Operator running exception! %s!", ex.getMessage()), null);
                        errorMessage = null;
                    } else {
                        throw ex;
                    }
                }
            } finally {
                synchronized (terminated) {
                    // Rechecked under the lock so that a finish recorded by another thread in the
                    // meantime is not overwritten.
                    if (!finished) {
                        operatorTracker.setDuration(stopWatch.getTime());
                        if (errorMessage == null) {
                            if (!getEngineContext().isTermination()) {
                                finishOperate(RunningState.FINISHED, null);
                            } else {
                                finishOperate(RunningState.TERMINATED, null);
                            }
                        } else {
                            finishOperate(RunningState.FAILURE, errorMessage);
                        }
                    }
                }
            }
        }
        return null;
    }

    protected abstract InputStreamEntry getInputStreamEntry();

    protected abstract InputStreamEntry trans2InputStreamEntry(Object[] row);

    protected void reportIOAction(String fromOpId, InputStreamEntry streamEntry, ColumnSetMetadata columnSetMetadata, int rows) {
        // Entries with a null stream name are skipped entirely, so no I/O action is recorded for
        // them.
        if (streamEntry.getStreamName() == null) {
            return;
        }
        super.reportIOAction(fromOpId, IOType.INPUT, MediaType.FILE,
                getEntityType(streamEntry.getStreamName()),
                streamEntry.getStreamName(), columnSetMetadata, rows, streamEntry.getStreamSize());
    }

    protected abstract String getEntityType(String streamName);
}

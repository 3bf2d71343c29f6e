/*
 * Runs a Python script over each incoming row set through an embedded jep interpreter.
 * Initialization loads the scriptFile resource, picks batch or per-row mode from the script text
 * and builds the subclass's context map. The first innerOperate call creates the interpreter and
 * output listener. Each row set then goes to the script's processRows or processRow call, together
 * with the context and the listener the script emits results through. The listener is flushed
 * after each row set, and finishOperate closes the interpreter.
 */
package org.gardavan.oyez.op.thint.spacy;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jep.Interpreter;
import jep.JepException;
import jep.SharedInterpreter;

import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.BaseProcessOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.op.laint.LaintOperatorListener;
import org.gardavan.oyez.port.OyezOutputPortWrapper;
import org.gardavan.oyez.util.JepUtils;
import org.gardavan.sengee.exception.OperationInterruptionException;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.op.SengeeOperatorConstants;
import org.gardavan.util.io.InputStreamUtils;
import org.gardavan.wangee.job.RunningState;

public abstract class AbstractSpacyOperator extends BaseProcessOperator {
    /**
     * Interpreter variable names; they must match the argument names in the PF_ call strings
     * below, which are evaluated after these variables are set.
     */
    public static final String PP_CONTEXT = "context";

    public static final String PP_ROW = "row";

    public static final String PP_ROWS = "rows";

    public static final String PP_DATALISTENER = "dataListener";

    public static final String PF_PROCESSROWS = "processRows(context, rows, dataListener)";
    public static final String PF_PROCESSROW = "processRow(context, row, dataListener)";

    protected String scriptFile;

    protected String script;

    /**
     * Built once by createScriptContext during operatorInitialize; a subclass may return it from
     * buildScriptContext for every row.
     */
    protected Map<String, Object> scriptContext;

    protected Interpreter interp;

    protected LaintOperatorListener operatorListener;

    protected boolean batchMode = false;

    public AbstractSpacyOperator(FlowNodeMetadata operatorMetadata, FlowNode parent,
                                 EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected void buildFeatureStates() {

    }

    @Override
    protected void operatorInitialize() {
        try {
            loadScript();
        } catch (IOException e) {
            throw new OperationRuntimeException("load script failed!", e);
        }

        scriptContext = createScriptContext();
    }

    protected abstract Map<String, Object> createScriptContext();

    protected Object[] innerOperate(ColumnSetMetadata columnSetMetadata,
                                    int index, Object[] values) {
        return new Object[0];
    }

    @Override
    protected void operatorDestroy() {
    }

    // Closed when the operator finishes, on the operator thread that built it: jep closes an
    // interpreter only on the thread that created it.
    @Override
    protected void finishOperate(RunningState state, String errorMessage) {
        try {
            super.finishOperate(state, errorMessage);
        } finally {
            // interp is set to null even when close fails, so a later call never closes the same
            // interpreter twice.
            if (interp != null) {
                try {
                    interp.close();
                } catch (JepException e) {
                    throw new OperationRuntimeException("close interpreter failed!", e);
                } finally {
                    interp = null;
                }
            }
        }
    }

    protected abstract Map<String, Object> buildScriptContext(Map<String, Object> row);

    protected void buildOperatorListener(ColumnSetMetadata inputColumnSetMetadata) {
        Set<OyezOutputPortWrapper> portWrappers = new HashSet<>();
        // Output columns come from the metadata of the row set that triggered interpreter
        // creation, and batches use the engine's row batch size.
        ColumnSetMetadata columnSetMetadata = createOutputColumnSetMetadata(inputColumnSetMetadata);
        OyezOutputPortWrapper portWrapper = new OyezOutputPortWrapper(outputPort,
                columnSetMetadata, getEngineContext().getRowBatchSize());
        portWrappers.add(portWrapper);
        operatorListener = new LaintOperatorListener(portWrappers);
    }

    protected void buildInterpreter(ColumnSetMetadata inputColumnSetMetadata) {
        // Built once: later row sets reuse this interpreter and listener, so the output metadata
        // stays that of the first row set.
        if (interp != null) {
            return;
        }
        String lib = (String) this.getEngineContext().getEnvProperty("oyez.jep.lib");
        if (lib == null) {
            File f = new File(JepUtils.getDefaultJepLibPath());
            lib = f.getAbsolutePath();
        }
        JepUtils.setJepLibraryPath(lib);
        interp = new SharedInterpreter();
        // These imports run before exec(script) so the script's top-level code can already refer
        // to these Java types.
        interp.exec("from java.lang import System");
        //NerEntity TermEntity
        interp.exec("from org.gardavan.txtx.term import TermEntity");
        interp.exec("from org.gardavan.txtx.ner import NerEntity");
        interp.exec(script);
        buildOperatorListener(inputColumnSetMetadata);
        interp.set("dataListener", operatorListener);
    }

    protected void checkScript(String script) {
        // The batch entry point is checked first, so a script naming both runs in batch mode; a
        // script naming neither is rejected when loaded.
        if (script.indexOf(SengeeOperatorConstants.PROCESS_ROWS) != -1) {
            batchMode = true;
        } else if (script.indexOf(SengeeOperatorConstants.PROCESS_ROW) == -1) {
            throw new OperationRuntimeException("Invalid script format!");
        }
    }

    protected void innerOperate() {
        PlRowSet plRowSet = (PlRowSet) inputPort.read();
        buildInterpreter(plRowSet.getColumnSetMetadata());
        try {
            List<Map<String, Object>> rows = plRowSet.getRowsAsMaps();
            if (batchMode) {
                // Batch mode passes the whole row list in one call with a context built from a
                // null row; a failure here is not reported per row but propagates.
                interp.set(PP_CONTEXT, buildScriptContext(null));
                interp.set(PP_ROWS, rows);
                interp.exec(PF_PROCESSROWS);
            } else {
                for (Map<String, Object> row : rows) {
                    try {
                        // A failing row is reported, and processing continues only if
                        // reportErrorAndRun returns true; otherwise the row set is aborted.
                        interp.set(PP_CONTEXT, buildScriptContext(row));
                        interp.set(PP_ROW, prepareRow(row));
                        interp.exec(PF_PROCESSROW);
                    } catch (Throwable t) {
                        if (!reportErrorAndRun(row.toString(), t)) {
                            throw new OperationInterruptionException(t);
                        }
                    }
                }
            }
        } finally {
            // Flushed in finally, so whatever the script already gave the listener is flushed with
            // the input's watermark even when processing aborts.
            operatorListener.flush(inputPort.getWaterMark());
        }
    }

    /**
     * Hook to reshape a row before the script sees it; only per-row mode calls it, and batch rows
     * are passed unchanged.
     */
    protected Map<String, Object> prepareRow(Map<String, Object> row) {
        return row;
    }

    protected void loadScript() throws IOException {
        // Read as UTF-8 through this class's loader and validated at once, so a malformed script
        // fails during initialization rather than on the first data.
        script = InputStreamUtils.readStringFromResource(scriptFile, "utf-8",
                this.getClass().getClassLoader());
        checkScript(script);
    }
}

/*
 * Runs a Python script through Jep over the rows read from the input port. operatorInitialize
 * loads the script resource, picks batch or per-row mode from the function names in its text, then
 * creates the shared script context. Each innerOperate call builds a fresh interpreter, runs the
 * script, then calls processRows once on all rows or processRow once per row. A listener, exposed
 * to the script as dataListener, writes output to the output port and is flushed at the end.
 */
package org.gardavan.oyez.op.thint.paddle;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jep.Interpreter;
import jep.SharedInterpreter;

import org.apache.log4j.Level;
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

public abstract class AbstractPaddleOperator extends BaseProcessOperator {
    public static final String PP_CONTEXT = "context";
    public static final String PP_ROW = "row";
    public static final String PP_ROWS = "rows";
    public static final String PP_DATALISTENER = "dataListener";
    /**
     * Python call expressions run with exec; their argument names must match the variables set on
     * the interpreter under the PP_ names.
     */
    public static final String PF_PROCESSROWS = "processRows(context, rows, dataListener)";
    public static final String PF_PROCESSROW = "processRow(context, row, dataListener)";

    /**
     * Classpath resource holding the script, read as UTF-8; it must be set before
     * operatorInitialize runs.
     */
    protected String scriptFile;
    protected String script;
    /**
     * Created once in operatorInitialize; subclasses may update and return it for each row.
     */
    protected Map<String, Object> scriptContext;
    protected LaintOperatorListener operatorListener;
    /**
     * Switched to true by checkScript when the script mentions processRows; nothing here sets it
     * back to false.
     */
    protected boolean batchMode = false;

    public AbstractPaddleOperator(FlowNodeMetadata operatorMetadata,
            FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    protected void buildFeatureStates() {
    }

    protected void operatorInitialize() {
        try {
            // The script is loaded and checked before the context is created, so batchMode is
            // already decided by then.
            loadScript();
        } catch (IOException e) {
            throw new OperationRuntimeException("load script failed!", e);
        }

        scriptContext = createScriptContext();
    }

    protected abstract Map<String, Object> createScriptContext();

    protected Object[] innerOperate(ColumnSetMetadata columnSetMetadata,
            int index, Object[] values) {
        // Returns an empty array; the rows are processed by the script in the no-argument
        // innerOperate instead.
        return new Object[0];
    }

    protected void operatorDestroy() {
    }

    protected abstract Map<String, Object> buildScriptContext(
            Map<String, Object> row);

    protected void buildOperatorListener(ColumnSetMetadata inputColumnSetMetadata) {
        Set<OyezOutputPortWrapper> portWrappers = new HashSet<OyezOutputPortWrapper>();

        // A single output port wrapper, with columns derived from the input metadata, sending rows
        // in batches of the engine's row batch size.
        ColumnSetMetadata columnSetMetadata = createOutputColumnSetMetadata(
                inputColumnSetMetadata);
        OyezOutputPortWrapper portWrapper = new OyezOutputPortWrapper(
                outputPort, columnSetMetadata,
                getEngineContext().getRowBatchSize());
        portWrappers.add(portWrapper);

        operatorListener = new LaintOperatorListener(portWrappers);
    }

    protected Interpreter buildInterpreter(
            ColumnSetMetadata inputColumnSetMetadata) {
        // The oyez.jep.lib env property takes priority; otherwise the default Jep library path is
        // used, made absolute.
        String lib = (String) getEngineContext().getEnvProperty("oyez.jep.lib");
        if (lib == null) {
            File f = new File(JepUtils.getDefaultJepLibPath());
            lib = f.getAbsolutePath();
        }

        getEngineContext().log(name, Level.INFO, "Start build interpreter!",
                null);
        JepUtils.setJepLibraryPath(lib);
        Interpreter interp = new SharedInterpreter();
        try {
            // Imports System into Python before the user script runs, so the script can refer to
            // it.
            interp.exec("from java.lang import System");
            interp.exec(script);

            // The listener is rebuilt on each interpreter build, replacing operatorListener, and
            // is then handed to the script.
            buildOperatorListener(inputColumnSetMetadata);
            interp.set(PP_DATALISTENER, operatorListener);
        } catch (Throwable t) {
            // On any failure the partly built interpreter is closed, with errors from closing it
            // ignored, and the original error is rethrown.
            try {
                interp.close();
            } catch (Throwable e) {
            }
            throw t;
        }
        getEngineContext().log(name, Level.INFO, "Build interpreter success!",
                null);
        return interp;
    }

    // A script defining processRows runs in batch mode; otherwise it must define processRow
    protected void checkScript(String script) {
        // Plain substring search, so a name appearing anywhere in the text counts, even in a
        // comment.
        if (script.indexOf(SengeeOperatorConstants.PROCESS_ROWS) != -1) {
            batchMode = true;
        } else if (script.indexOf(SengeeOperatorConstants.PROCESS_ROW) == -1) {
            throw new OperationRuntimeException("Invalid script format!");
        }
    }

    protected void innerOperate() {
        PlRowSet plRowSet = inputPort.read();
        Interpreter interpreter = buildInterpreter(
                plRowSet.getColumnSetMetadata());
        getEngineContext().log(name, Level.INFO, "Start run paddle!", null);
        try {
            List<Map<String, Object>> rows = plRowSet.getRowsAsMaps();
            if (batchMode) {
                // Batch mode builds the context with a null row and calls processRows once; any
                // error there ends the whole run.
                interpreter.set(PP_CONTEXT, buildScriptContext(null));
                interpreter.set(PP_ROWS, rows);
                interpreter.exec(PF_PROCESSROWS);
            } else {
                for (Map<String, Object> row : rows) {
                    try {
                        // A row that fails goes to reportErrorAndRun; if that returns false the
                        // run stops with OperationInterruptionException, otherwise the next row is
                        // processed.
                        interpreter.set(PP_CONTEXT, buildScriptContext(row));
                        interpreter.set(PP_ROW, prepareRow(row));
                        interpreter.exec(PF_PROCESSROW);
                    } catch (Throwable t) {
                        if (!reportErrorAndRun(row.toString(), t)) {
                            throw new OperationInterruptionException(t);
                        }
                    }
                }
            }
            getEngineContext().log(name, Level.INFO, "Run paddle end!", null);
        } catch (Throwable t) {
            getEngineContext().log(name, Level.INFO, "Run paddle failed!", t);
            throw t;
        } finally {
            try {
                // The listener is flushed with the input watermark even after a failure, and the
                // interpreter is closed even if the flush throws.
                operatorListener.flush(inputPort.getWaterMark());
            } finally {
                try {
                    interpreter.close();
                } catch (Throwable e) {
                }
            }
        }
    }

    /**
     * Hook for subclasses to reshape a row before processRow sees it; by default the row passes
     * unchanged. Batch mode never calls it.
     */
    protected Map<String, Object> prepareRow(Map<String, Object> row) {
        return row;
    }

    protected void loadScript() throws IOException {
        // Uses the runtime class's loader, so the path resolves on the subclass's classpath.
        script = InputStreamUtils.readStringFromResource(scriptFile, "utf-8",
                this.getClass().getClassLoader());
        checkScript(script);
    }
}

/*
 * Handles one input row by running an external command over files and turning its JSON output into
 * output rows. innerOperate reads one row set, takes its first row as a map and passes it to
 * rowOperate. rowOperate writes the parameter map as JSON and the row's data stream to temp files,
 * derives the result path, then builds and runs the command line. It drains the process output
 * into the log and waits for the process to exit. It then reads the result file as a single JSON
 * object, or as a JSON array when flattenMode is set. Each result is merged with the input row.
 */
package org.gardavan.oyez.op;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.sengee.exception.OperationInterruptionException;
import org.gardavan.util.io.InputStreamUtils;
import org.gardavan.util.io.OutputStreamMonitor;
import org.gardavan.util.io.PathUtils;

public abstract class BaseStreamCommandOperator extends BaseReaderOperator {

    /**
     * Filled with the operator id, giving one parameter file per operator that each row
     * overwrites.
     */
    public final static String PARAM_PATTERN = "%s_param.json";
    /**
     * Filled with the operator id and the sanitized stream file name.
     */
    public final static String DATA_PATTERN = "%s_%s";

    protected Gson gson = new GsonBuilder().create();
    /**
     * One listener is shared by the stdout and stderr monitors of every process, so both streams
     * go to the same log at INFO.
     */
    protected InnerOutputListener outputListener = new InnerOutputListener();
    /**
     * When true, the result file must hold a JSON array, and each element becomes its own output
     * row.
     */
    protected boolean flattenMode = false;

    public BaseStreamCommandOperator(FlowNodeMetadata operatorMetadata,
                                     FlowNode parent,
                                     EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected void innerOperate() {
        PlRowSet rowSet = inputPort.read();
        ColumnSetMetadata columnSetMetadata = rowSet.getColumnSetMetadata();
        // Only the first row of the read set is processed; any other rows are not read here.
        Map<String, Object> rowMap = rowSet.getRowAsMap(0);
        PlRowSet outSet = createRowSet(createOutputColumnSetMetadata(columnSetMetadata));
        rowOperate(rowMap, outSet);
        // The output set carries the input port's watermark forward.
        outputPort.write(outSet, inputPort.getWaterMark());
    }

    protected abstract ColumnSetMetadata createOutputColumnSetMetadata(ColumnSetMetadata columnSetMetadata);

    protected String writeParamFile(Map<String, Object> rowMap) throws IOException {
        Map<String, Object> paramMap = getParamMap(rowMap);
        String json = gson.toJson(paramMap);
        ByteArrayInputStream bais = new ByteArrayInputStream(json.getBytes());
        return store2Temp(String.format(PARAM_PATTERN, getId()), bais);
    }

    protected abstract Map<String, Object> getParamMap(Map<String, Object> rowMap);

    protected void rowOperate(Map<String, Object> rowMap, PlRowSet outSet) {
        try {
            String paramFile = writeParamFile(rowMap);
            String dataFile = writeStreamToFile(rowMap);
            // The result path is the data file path plus ".o"; for example, "/tmp/op1_a.csv" gives
            // "/tmp/op1_a.csv.o".
            String resultFile = String.format("%s.o", dataFile);
            String commandLine = buildCommandLine(paramFile, dataFile, resultFile);
            Process process = Runtime.getRuntime().exec(commandLine);
            OutputStreamMonitor outputStreamMonitor = new OutputStreamMonitor(process.getInputStream());
            outputStreamMonitor.setOutputListener(outputListener);
            OutputStreamMonitor errorStreamMonitor = new OutputStreamMonitor(process.getErrorStream());
            errorStreamMonitor.setOutputListener(outputListener);
            errorStreamMonitor.start();
            // Stdout and stderr are drained on their monitors' own threads while this thread waits,
            // and each line is logged.
            outputStreamMonitor.start();
            // The result file is read only after the process has exited or been killed.
            waitProcess(process);
            if (!flattenMode) {
                Map<String, Object> resultMap = readRowFromFile(resultFile);
                outSet.addRowAsMap(buildOutputRow(rowMap, resultMap));
            } else {
                List<Map<String, Object>> resultMaps = readRowsFromFile(resultFile);
                for (Map<String, Object> resultMap : resultMaps) {
                    outSet.addRowAsMap(buildOutputRow(rowMap, resultMap));
                }
            }
        } catch (Throwable t) {
            // reportErrorAndRun decides whether to continue. When it returns false, the error
            // aborts the operator as an OperationInterruptionException.
            if (!reportErrorAndRun(rowMap.toString(), t)) {
                throw new OperationInterruptionException(t);
            }
        }
    }

    @Override
    protected void waitProcess(Process process) throws InterruptedException {
        // Polls in one-second slices so that an engine termination request is noticed within about
        // a second.
        while (!getEngineContext().isTermination()) {
            process.waitFor(1, TimeUnit.SECONDS);
            if (!process.isAlive()) {
                return;
            }
        }

        // Reached only when termination was requested while the process was still running, or
        // before the first wait; the process is then killed.
        process.destroyForcibly();
    }

    protected abstract String buildCommandLine(String paramFile, String dataFile, String resultFile);

    protected String writeStreamToFile(Map<String, Object> rowMap) throws IOException {
        // Whitespace in the file name is replaced with '_', so "my data.csv" becomes
        // "my_data.csv". A null name is formatted as the text "null".
        String streamName = PathUtils.getFileName(getStreamName(rowMap));
        if (streamName != null) {
            streamName = streamName.replaceAll("[ \\t\\n\\r\\f]", "_");
        }
        InputStream dataIs = getDataStream(rowMap);
        return store2Temp(String.format(DATA_PATTERN, getId(), streamName), dataIs);
    }

    protected abstract String getStreamName(Map<String, Object> rowMap);

    protected abstract InputStream getDataStream(Map<String, Object> rowMap);

    /**
     * Gson maps a JSON object to a Map and parses JSON numbers as Double. Close errors are ignored
     * once the content has been read.
     */
    protected Map<String, Object> readRowFromFile(String fileName) throws IOException {
        FileInputStream fis = new FileInputStream(fileName);
        try {
            return gson.fromJson(InputStreamUtils
                    .readAsString(fis), Map.class);
        } finally {
            try {
                fis.close();
            } catch (IOException ioE) {

            }
        }
    }

    /**
     * Each element of the parsed JSON array is expected to be an object.
     */
    protected List<Map<String, Object>> readRowsFromFile(String fileName) throws IOException {
        FileInputStream fis = new FileInputStream(fileName);
        try {
            return gson.fromJson(InputStreamUtils
                    .readAsString(fis), List.class);
        } finally {
            try {
                fis.close();
            } catch (IOException ioE) {

            }
        }
    }

    /**
     * Mutates and returns the result map. Input row values overwrite result values that share a
     * key.
     */
    protected Map<String, Object> buildOutputRow(Map<String, Object> rowMap, Map<String, Object> resultMap) {
        resultMap.putAll(rowMap);
        return resultMap;
    }

    /**
     * Forwards every line from either process stream to the engine log under this operator's
     * alias.
     */
    protected class InnerOutputListener implements OutputStreamMonitor.OutputListener {

        @Override
        public void onOutputLine(String s) {
            getEngineContext().log(getAlias(), Level.INFO, s, null);
        }
    }
}

/*
 * Runs an external command over all rows of one input set, either once for the whole set or once
 * per row, and exchanges data with it through JSON files. innerOperate reads the input, builds the
 * output columns and turns the rows into maps, then calls batchOperate or rowOperate. Each of
 * these writes a parameter file and a data file, and takes the result path by appending ".o" to
 * the data path. It passes the three paths to the subclass's command line, runs and waits for the
 * process, then merges the input rows into the result rows read back. One Gson instance does every
 * JSON read and write.
 */
package org.gardavan.oyez.op;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.sengee.exception.OperationInterruptionException;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.util.io.InputStreamUtils;

public abstract class BaseCommandOperator extends BaseProcessOperator {
    /**
     * The operator id fills the placeholder, so every run of one operator asks store2Temp for the
     * same name; for example, id "op7" gives "op7_param.json".
     */
    public static final String PARAM_PATTERN = "%s_param.json";
    public static final String DATA_PATTERN = "%s_dat.json";

    /**
     * True runs one process for all rows; false runs one process per row and checks for
     * termination before each row.
     */
    protected boolean batchMode = true;// 是否以批量行模式启动

    protected Gson gson = new GsonBuilder().create();

    public BaseCommandOperator(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected void innerOperate() {
        // The whole set is read and converted to maps before any command runs.
        PlRowSet rowSet = inputPort.read();
        ColumnSetMetadata columnSetMetadata = rowSet.getColumnSetMetadata();
        preBindColumnSetMetadata(columnSetMetadata);
        PlRowSet outSet = createRowSet(createOutputColumnSetMetadata(columnSetMetadata));
        List<Map<String, Object>> rowMaps = toRowMaps(rowSet);
        if (batchMode) {
            batchOperate(rowMaps, outSet);
        } else {
            rowOperate(rowMaps, outSet);
        }
        // This also runs after rowOperate has returned early on termination, so the rows added up
        // to then are still sent downstream.
        outputPort.write(outSet, inputPort.getWaterMark());
    }

    protected List<Map<String, Object>> toRowMaps(PlRowSet plRowSet) {
        return plRowSet.getRowsAsMaps();
    }

    protected void batchOperate(List<Map<String, Object>> rowMaps, PlRowSet outSet) {
        // Any Throwable from any step is wrapped in OperationRuntimeException, so one failure
        // fails the whole set, with no per-row error reporting.
        try {
            // 将参数表参数写入到参数文件中
            String paramFile = writeParamFile(null);
            // 将数据写入到数据文件中
            String dataFile = writeRowsToFile(rowMaps);
            // 将结果输出到结果文件中
            String resultFile = String.format("%s.o", dataFile);
            // 构造启动命令行，其中包括参数文件和数据文件
            String commandLine = buildCommandLine(paramFile, dataFile, resultFile);
            // 启动进程
            Process process = buildProcess(commandLine, outputListener);
            // 等待进程运行结束
            waitProcess(process);
            // 将结果文件内容读取到结果集中
            List<Map<String, Object>> resultMaps = readRowsFromFile(resultFile);
            // 构造输出行
            outSet.addRowsAsMaps(buildOutputRows(rowMaps, resultMaps));
        } catch (Throwable t) {
            throw new OperationRuntimeException(t);
        }
    }

    /**
     * 将参数写入到参数文件中，目前是写到一个JSON文件中
     *
     * @param rowMap
     * @return
     */
    protected String writeParamFile(Map<String, Object> rowMap) throws IOException {
        // In batch mode rowMap is null, so getParamMap must accept null.
        Map<String, Object> paramMap = getParamMap(rowMap);
        String json = gson.toJson(paramMap);
        // String.getBytes uses the platform default charset, so the command must read the file in
        // that charset.
        ByteArrayInputStream bais = new ByteArrayInputStream(json.getBytes());
        return store2Temp(String.format(PARAM_PATTERN, getId()), bais);
    }

    protected abstract Map<String, Object> getParamMap(Map<String, Object> rowMap);

    protected String writeRowsToFile(List<Map<String, Object>> rowMaps) throws IOException {
        String json = gson.toJson(rowMaps);
        ByteArrayInputStream bais = new ByteArrayInputStream(json.getBytes());
        return store2Temp(String.format(DATA_PATTERN, getId()), bais);
    }

    protected List<Map<String, Object>> readRowsFromFile(String fileName) throws IOException {
        FileInputStream fis = new FileInputStream(fileName);
        try {
            // An untyped Gson parse gives maps whose numbers come back as Double, whatever their
            // type in the input rows.
            return gson.fromJson(InputStreamUtils.readAsString(fis), List.class);
        } finally {
            try {
                // A failure to close is ignored because the result has already been read.
                fis.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Pairs results with input rows by position: the nth result row gets every key of the nth
     * input row, and input values replace result values under the same key. For example, result
     * {score=1, id=9} and row {id=3} give {score=1, id=3}. The loop follows the results, so extra
     * input rows are dropped, and a result with no matching input row makes rowIt.next() throw
     * NoSuchElementException.
     */
    protected List<Map<String, Object>> buildOutputRows(List<Map<String, Object>> rowMaps,
                                                        List<Map<String, Object>> resultMaps) {
        Iterator<Map<String, Object>> resultIt = resultMaps.iterator();
        Iterator<Map<String, Object>> rowIt = rowMaps.iterator();
        while (resultIt.hasNext()) {
            Map<String, Object> resultMap = resultIt.next();
            Map<String, Object> rowMap = rowIt.next();
            resultMap.putAll(rowMap);
        }
        return resultMaps;
    }

    protected void rowOperate(List<Map<String, Object>> rowMaps, PlRowSet outSet) {
        int i = 0;
        for (Map<String, Object> rowMap : rowMaps) {
            // Returning here keeps the rows already added, which innerOperate still writes.
            if (getEngineContext().isTermination()) {
                return;
            }
            try {
                // 将参数写入到参数文件中
                String paramFile = writeParamFile(rowMap);
                // 将数据写入到数据文件中
                String dataFile = writeRowToFile(rowMap);
                // 将结果输出到结果文件中
                String resultFile = String.format("%s.o", dataFile);
                // 构造启动命令行，其中包括参数文件和数据文件
                String commandLine = buildCommandLine(paramFile, dataFile, resultFile);
                // 启动进程
                Process process = buildProcess(commandLine, outputListener);
                // 等待进程运行结束
                waitProcess(process);
                // 将结果文件内容读取到结果集中
                Map<String, Object> resultMap = readRowFromFile(resultFile);
                // 构造输出行
                outSet.addRowAsMap(buildOutputRow(rowMap, resultMap));
            } catch (Throwable t) {
                // 报告行运行异常，如果不能继续运行，则需要终止运行
                if (!reportErrorAndRun(rowMap.toString(), t)) {
                    // When reportErrorAndRun returns false, this stops the remaining rows and
                    // skips the write in innerOperate.
                    throw new OperationInterruptionException(t);
                }
            }
        }
    }

    /**
     * Receives the paths returned by store2Temp plus the derived result path; the command must
     * write its output to resultFile.
     */
    protected abstract String buildCommandLine(String paramFile, String dataFile, String resultFile);

    protected String writeRowToFile(Map<String, Object> rowMap) throws IOException {
        // Writes one JSON object rather than an array, under the same DATA_PATTERN name for every
        // row.
        String json = gson.toJson(rowMap);
        ByteArrayInputStream bais = new ByteArrayInputStream(json.getBytes());
        return store2Temp(String.format(DATA_PATTERN, getId()), bais);
    }

    protected Map<String, Object> readRowFromFile(String fileName) throws IOException {
        FileInputStream fis = new FileInputStream(fileName);
        try {
            // The command must leave exactly one JSON object in the result file for each row.
            return gson.fromJson(InputStreamUtils.readAsString(fis), Map.class);
        } finally {
            try {
                fis.close();
            } catch (IOException e) {
            }
        }
    }

    protected Map<String, Object> buildOutputRow(Map<String, Object> rowMap, Map<String, Object> resultMap) {
        // Same rule as in batch mode: input values replace result values under the same key.
        resultMap.putAll(rowMap);
        return resultMap;
    }

    @Override
    protected Object[] innerOperate(ColumnSetMetadata columnSetMetadata, int rowOffset, Object[] row) {
        // 到这里不会再继续了
        return new Object[0];
    }
}

/*
 * Runs a Python script as a separate process for the whole life of the operator; the script pulls
 * input and pushes output through the engine's Python gateway instead of per-row calls.
 * operatorInitialize registers a ScriptInteractor under the operator id and starts the process,
 * passing the script path, server port and id. It forwards the process's stdout and stderr lines
 * to the engine log. innerOperate only waits for the process to exit and fails on a non-zero code.
 * operatorDestroy kills the process if it still runs and unregisters the interactor.
 */
package org.gardavan.oyez.op;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.flowx.node.FlowPort;
import org.gardavan.oyez.port.OyezOutputPort;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.util.io.InputStreamUtils;
import org.gardavan.util.io.OutputStreamMonitor;

/**
 * Python算法节点，启动Python进程运行脚本，并通过引擎的Python服务端口与本节点进行数据交互
 */
public abstract class BasePythonOperator extends BaseProcessOperator
        implements PythonInteractable, OutputColumnSetMetadataCreator {
    /**
     * First word of the command line; the script path, port and id follow, separated by spaces.
     */
    protected String scriptCommand = "python";// python程序启动命令
    protected String scriptFile;// python脚本文件

    /**
     * One listener serves both stream monitors, so output and error lines are logged together at
     * INFO.
     */
    protected InnerOutputListener outputListener = new InnerOutputListener();
    /**
     * Non-null from start until innerOperate sees the exit or stopPythonProcess runs; isReady
     * depends on it.
     */
    protected Process pythonProcess;// python进程实例

    public BasePythonOperator(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected void buildFeatureStates() {
    }

    @Override
    protected void innerOperate() {
        try {
            // 等待Python执行结束
            if (pythonProcess != null) {
                // Blocks the calling thread until the script ends; clearing the field makes
                // isReady fall back to the input port.
                int exitValue = pythonProcess.waitFor();
                pythonProcess = null;
                // A failed script leaves its input unread, which would keep the operator ready for ever.
                if (exitValue != 0) {
                    throw new OperationRuntimeException(String.format("Python script of operator '%s' exited with %d!", alias, exitValue));
                }
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The script reads the input itself, so the operator is ready while the script runs: otherwise
     * it could finish once the script has taken the last rows, before their results are written.
     */
    @Override
    protected boolean isReady() {
        return pythonProcess != null || super.isReady();
    }

    @Override
    protected Object[] innerOperate(ColumnSetMetadata columnSetMetadata, int rowOffset, Object[] row) {
        // 到这里不会再继续了
        return new Object[0];
    }

    @Override
    protected void operatorInitialize() {
        try {
            // 注册PythonInteractable
            getEngineContext().registPythonInteractor(id, new ScriptInteractor());

            // 执行Python
            // 构造命令
            String commandLine = buildCommandLine();
            // 执行命令
            pythonProcess = Runtime.getRuntime().exec(commandLine);
            // Both pipes are drained on their own monitor threads, since a child process can block
            // once its output buffers fill.
            OutputStreamMonitor outputStreamMonitor = new OutputStreamMonitor(pythonProcess.getInputStream());
            outputStreamMonitor.setOutputListener(outputListener);
            outputStreamMonitor.start();
            OutputStreamMonitor errorStreamMonitor = new OutputStreamMonitor(pythonProcess.getErrorStream());
            errorStreamMonitor.setOutputListener(outputListener);
            errorStreamMonitor.start();
        } catch (Throwable t) {
            // Kills a process started before the failure, then rethrows.
            stopPythonProcess();
            throw new OperationRuntimeException(t);
        }
    }

    protected void stopPythonProcess() {
        if (pythonProcess != null) {
            try {
                // The field is cleared even if destroyForcibly throws.
                pythonProcess.destroyForcibly();
            } finally {
                pythonProcess = null;
            }
        }
    }

    protected String buildCommandLine() {
        // Example: "python /tmp/scripts/calc.py 25333 op7"; the script gets port and id as
        // positional arguments.
        String command = String.format("%s %s %d %s", scriptCommand, getScriptLocalPath(),
                getEngineContext().getPythonServerPort(), getId());
        System.out.println(command);
        return command;
    }

    protected String getScriptLocalPath() {
        String scriptName = getScriptName();
        try {
            // Once a script name has a local path, that path is reused instead of writing the
            // resource again.
            String scriptPath = getEngineContext().getScriptPath(scriptName);
            if (scriptPath == null) {
                scriptPath = getEngineContext().writeOutScript(scriptName,
                        InputStreamUtils.readInputStreamFromResource(scriptFile, getClass().getClassLoader()));
            }
            return scriptPath;
        } catch (IOException e) {
            throw new OperationRuntimeException("Write local script failed!", e);
        }
    }

    protected String getScriptName() {
        // Same rule as for template names: the text after the first '/' or, failing that, after
        // the first ':'.
        int index = scriptFile.indexOf('/');
        if (index == -1) {
            index = scriptFile.indexOf(':');
            if (index == -1) {
                return scriptFile;
            } else {
                return scriptFile.substring(index + 1);
            }
        } else {
            return scriptFile.substring(index + 1);
        }
    }

    @Override
    protected void operatorDestroy() {
        stopPythonProcess();
        // 撤销PythonInteractable
        getEngineContext().unregistPythonInteractor(id);
    }

    @Override
    public ColumnSetMetadata createColumnSetMetadata(String portName) {
        // Gives the same columns for every port name, built with null input columns, so
        // createOutputColumnSetMetadata must accept null.
        return createOutputColumnSetMetadata(null);
    }

    @Override
    public void writeOut(String portName, List<Object[]> rows) {
        OyezOutputPort oyezOutputPort = (OyezOutputPort) getOutputPortByName(portName);
        // The rows are split into batches of the engine's row batch size, stamped with the main
        // input port's watermark.
        oyezOutputPort.writeWithRowBatch(this, rows, inputPort.getWaterMark(),
                getEngineContext().getRowBatchSize());
    }

    /**
     * 根据端口名称读取端口数据，如果端口没有数据可供读取则返回空
     *
     * @param portName
     * @return
     */
    protected PlRowSet readPlRowSetData(String portName) {
        FlowPort<PlRowSet> inputPort = getInputPortByName(portName);
        if (inputPort == null) {
            return null;
        }
        // Null when no port has that name, or when the port has nothing ready and hasMoreData says
        // nothing more will come.
        return (!inputPort.isReady() && !hasMoreData(inputPort)) ? null : (PlRowSet) inputPort.read();
    }

    protected class InnerOutputListener implements OutputStreamMonitor.OutputListener {
        @Override
        public void onOutputLine(String line) {
            // Each line is logged at INFO under the operator alias.
            getEngineContext().log(getAlias(), Level.INFO, line, null);
        }
    }

    /**
     * What the script sees through the gateway. It asks isFinished after readData gave nothing, and
     * ends when it is true; the operator finishes only after the script has ended (innerOperate waits
     * for it), so for the script it is finished once no input can bring more data.
     */
    protected class ScriptInteractor implements PythonInteractable {
        @Override
        public Map<String, Object> getRunningParameters() {
            return BasePythonOperator.this.getRunningParameters();
        }

        @Override
        public boolean isFinished() {
            // Also true once no input can bring more data, which lets the script end its read
            // loop.
            return BasePythonOperator.this.isFinished() || !hasMoreData();
        }

        /**
         * Waits while the port is empty but can still get data, so that null means the port's end.
         */
        @Override
        public Object readData(String channel) {
            FlowPort<PlRowSet> port = getInputPortByName(channel);
            // Polls every 100 ms; the wait ends when data arrives, the port can get no more, the
            // engine terminates, or no port has that name.
            while (port != null && !port.isReady() && hasMoreData(port) && !getEngineContext().isTermination()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and returns null, which the script sees as the
                    // end of data.
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
            // After the wait, the outer readData performs the actual read.
            return BasePythonOperator.this.readData(channel);
        }

        @Override
        public void writeOut(String channel, List<Object[]> data) {
            BasePythonOperator.this.writeOut(channel, data);
        }
    }
}

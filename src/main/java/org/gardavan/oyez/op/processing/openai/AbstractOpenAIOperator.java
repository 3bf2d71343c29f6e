/*
 * Runs a Python script through an embedded jep interpreter to process the row sets read from the
 * input port. Initialization looks up the settings and auth services, builds a proxy only when a
 * settings service id is set, and loads the script. Loading the script also decides between batch
 * mode and per-row mode. The interpreter is built on the first innerOperate call, using that
 * batch's column metadata, and it binds a listener through which the script writes rows to the
 * output port. Each batch then runs one processRows call or one processRow call per row, and the
 * listener is flushed. finishOperate closes the interpreter.
 */
package org.gardavan.oyez.op.processing.openai;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jep.Interpreter;
import jep.JepException;
import jep.SharedInterpreter;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.footstone.auth.AuthSettingsService;
import org.gardavan.footstone.auth.oauth2.OAuth2AuthSettings;
import org.gardavan.footstone.auth.utils.AuthSettingsServiceParameter;
import org.gardavan.footstone.auth.utils.AuthSettingsServiceUtils;
import org.gardavan.oyez.op.BaseProcessOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.op.laint.LaintOperatorListener;
import org.gardavan.oyez.port.OyezOutputPortWrapper;
import org.gardavan.oyez.util.JepUtils;
import org.gardavan.sengee.exception.OperationInterruptionException;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.op.SengeeOperatorConstants;
import org.gardavan.sengee.opa.SettingServiceParameter;
import org.gardavan.sengee.service.SettingsService;
import org.gardavan.sengee.util.SettingsServiceHelper;
import org.gardavan.util.http.HttpProxy;
import org.gardavan.util.io.InputStreamUtils;
import org.gardavan.wangee.job.RunningState;

public abstract class AbstractOpenAIOperator extends BaseProcessOperator {
    public static final String PP_CONTEXT = "context";
    public static final String PP_ROW = "row";
    public static final String PP_ROWS = "rows";
    public static final String PP_DATALISTENER = "dataListener";
    /**
     * These are the Python call expressions passed to exec. Their argument names must match the
     * variables bound under PP_CONTEXT, PP_ROW or PP_ROWS, and PP_DATALISTENER.
     */
    public static final String PF_PROCESSROWS = "processRows(context, rows, dataListener)";
    public static final String PF_PROCESSROW = "processRow(context, row, dataListener)";
    protected SettingServiceParameter settingServiceParameter;
    protected SettingsService settingsService;
    protected AuthSettingsServiceParameter authSettingsServiceParameter;
    protected AuthSettingsService authSettingsService;
    protected OAuth2AuthSettings authSettings;
    // jep脚本相对路径
    protected String scriptFile;
    // jep脚本内容
    protected String script;
    protected Map<String, Object> scriptContext;
    protected Interpreter interp;
    protected LaintOperatorListener operatorListener;
    protected HttpProxy httpProxy;
    // 批量或单记录模式
    protected boolean batchMode = false;

    public AbstractOpenAIOperator(final FlowNodeMetadata operatorMetadata, final FlowNode parent,
                                  final EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected void buildFeatureStates() {

    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        // The proxy settings group is taken from the operator's own parameters, while the auth
        // service id is read from the passed group. operatorInitialize needs both.
        GroupParameter httpProxyParameter = (GroupParameter) parameters
                .checkAndGetParameter(SengeeOperatorConstants.PARAM_SETTING_SERVICE);
        settingServiceParameter = new SettingServiceParameter(httpProxyParameter);
        authSettingsServiceParameter = AuthSettingsServiceUtils.readAuthServiceParameter(groupParameter);
    }

    /**
     * Runs only once: a non-null authSettingsService marks initialization as done. The proxy comes
     * from the settings service only when a service id is configured; otherwise there is none.
     */
    @Override
    protected void operatorInitialize() {
        if (authSettingsService != null) {
            return;
        }

        EngineContext engineContext = (EngineContext) flowContext;
        settingsService = (SettingsService) engineContext.lookupService(SettingsService.class);
        if (settingServiceParameter.getServiceId() != null) {
            initHttpProxyService(settingsService.getSettings(settingServiceParameter.getServiceId()));
        }

        authSettingsService = (AuthSettingsService) engineContext.lookupService(AuthSettingsService.class);
        authSettings = (OAuth2AuthSettings) authSettingsService.getSettings(authSettingsServiceParameter.getServiceId());

        try {
            // Loading also validates the script and sets batchMode, so a script with neither
            // marker fails here rather than at the first batch.
            loadScript();
        } catch (IOException e) {
            throw new OperationRuntimeException("load script failed!", e);
        }

        scriptContext = createScriptContext();
    }

    protected void initHttpProxyService(GroupParameter settingParameter) {
        Map<String, Object> proxyParams = SettingsServiceHelper.getProxyServiceSettings(settingParameter);
        httpProxy = new HttpProxy((String) proxyParams.get("address"),
                (Integer) proxyParams.get("port"),
                (String) proxyParams.get("protocol"),
                (String) proxyParams.get("user"),
                (String) proxyParams.get("password"));
    }

    /**
     * 构建脚本执行上下文，用于操作调用参数对脚本进行必要的初始处理
     *
     * @return 返回脚本执行上下文
     */
    protected abstract Map<String, Object> createScriptContext();

    @Override
    protected Object[] innerOperate(ColumnSetMetadata columnSetMetadata, int rowNum, Object[] row) {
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
            // The interpreter is closed even if the superclass finish throws. The field is cleared
            // even if close fails, so a later buildInterpreter creates a new interpreter.
            super.finishOperate(state, errorMessage);
        } finally {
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

    /**
     * 构建脚本执行上下文，用于传递给脚本处理规则使用
     *
     * @param row 行记录
     * @return 返回脚本上下文入参
     */
    protected abstract Map<String, Object> buildScriptContext(Map<String, Object> row);

    /**
     * 构建操作监听器，供脚本将处理结果写入输出端口
     *
     * @param inputColumnSetMetadata 输入列元数据
     */
    protected void buildOperatorListener(ColumnSetMetadata inputColumnSetMetadata) {
        // A single output port wrapper is registered. Its column metadata comes from
        // createOutputColumnSetMetadata and its batch size from the engine context's row batch
        // size.
        Set<OyezOutputPortWrapper> portWrappers = new HashSet<>();
        ColumnSetMetadata columnSetMetadata = createOutputColumnSetMetadata(inputColumnSetMetadata);
        OyezOutputPortWrapper portWrapper = new OyezOutputPortWrapper(outputPort, columnSetMetadata,
                ((EngineContext) getEngineContext()).getRowBatchSize());
        portWrappers.add(portWrapper);
        operatorListener = new LaintOperatorListener(portWrappers);
    }

    /**
     * 构建jep解释器
     *
     * @param inputColumnSetMetadata 输入列元数据
     */
    protected void buildInterpreter(ColumnSetMetadata inputColumnSetMetadata) {
        // Later calls return here, so the interpreter and the listener's output metadata both come
        // from the first batch. Building lazily puts creation on the thread that runs
        // innerOperate.
        if (interp != null) {
            return;
        }
        // The native library path is the "oyez.jep.lib" environment property when it is set, and
        // otherwise the absolute form of JepUtils' default path. It must be set before the
        // SharedInterpreter is constructed.
        String lib = (String) ((EngineContext) getEngineContext()).getEnvProperty("oyez.jep.lib");
        if (lib == null) {
            File libDir = new File(JepUtils.getDefaultJepLibPath());
            lib = libDir.getAbsolutePath();
        }
        JepUtils.setJepLibraryPath(lib);
        interp = new SharedInterpreter();
        interp.exec("from java.lang import System");
        // Executing the script defines its functions. The listener is bound afterwards under the
        // name the call expressions pass as dataListener.
        interp.exec(script);
        buildOperatorListener(inputColumnSetMetadata);
        interp.set(PP_DATALISTENER, operatorListener);
    }

    /**
     * 检查脚本格式，确定使用批量还是单记录模式调用脚本处理记录
     *
     * @param script 脚本
     */
    protected void checkScript(String script) {
        // Batch mode wins when the PROCESS_ROWS marker appears anywhere in the text. Only without
        // it is the PROCESS_ROW marker required, and a script with neither is rejected. Nothing
        // here sets batchMode back to false.
        if (script.indexOf(SengeeOperatorConstants.PROCESS_ROWS) != -1) {
            batchMode = true;
        } else if (script.indexOf(SengeeOperatorConstants.PROCESS_ROW) == -1) {
            throw new OperationRuntimeException("Invalid script format!");
        }
    }

    @Override
    protected void innerOperate() {
        // Each call consumes one row set from the input port.
        PlRowSet plRowSet = (PlRowSet) inputPort.read();
        buildInterpreter(plRowSet.getColumnSetMetadata());
        try {
            List<Map<String, Object>> rows = plRowSet.getRowsAsMaps();
            if (batchMode) {
                // Batch mode hands all rows to a single script call, with a context built from a
                // null row. An exception here is not caught per row and ends the batch.
                interp.set(PP_CONTEXT, buildScriptContext(null));
                interp.set(PP_ROWS, rows);
                interp.exec(PF_PROCESSROWS);
            } else {
                for (Map<String, Object> row : rows) {
                    // Per-row mode isolates failures. A failing row is reported by its toString
                    // form, and processing continues with the next row unless reportErrorAndRun
                    // returns false, which interrupts the operation.
                    try {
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
            // Whatever the script has already passed to the listener is flushed with the input
            // watermark, even when processing throws.
            operatorListener.flush(inputPort.getWaterMark());
        }
    }

    /**
     * This hook is applied only in per-row mode, and the default passes the row map through
     * unchanged.
     */
    protected Map<String, Object> prepareRow(Map<String, Object> row) {
        return row;
    }

    protected void loadScript() throws IOException {
        // The resource named by scriptFile is read as UTF-8 text through this class's loader and
        // then checked for the mode markers.
        script = InputStreamUtils.readStringFromResource(scriptFile, "utf-8", getClass().getClassLoader());
        checkScript(script);
    }
}

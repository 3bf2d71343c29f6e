/*
 * Drives a ReAct-style loop: it sends rendered prompts out and reads thought/action rows back
 * until an action finishes or fails. promptSteps counts steps within the current question, and 0
 * means no question is in progress. operatorInitialize first builds the tool text and names and
 * merges them into the prompt. At step 0, innerOperate takes the next input row, renders the
 * prompt with context variables and the scratchpad, and writes it out. Later steps read thought
 * rows: a "finished[[...]]" action emits the result and resets. Any other action is parsed as a
 * JSON API call, whose observation is appended to the scratchpad and sent back as the next prompt.
 */
package org.gardavan.oyez.op.moo.agent;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralPlRowSet;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.flowx.node.FlowPort;
import org.gardavan.lang.util.PropertyPlaceholder;
import org.gardavan.moo.opa.LLMAgentTemplateEntry;
import org.gardavan.moo.opa.LLMToolEntry;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.op.ParallelContainerOperator;
import org.gardavan.oyez.port.OyezInputPort;
import org.gardavan.oyez.port.OyezOutputPort;
import org.gardavan.sengee.geer.SyncDispatchRequestGeer;
import org.gardavan.sengee.geer.TaskResultListener;
import org.gardavan.sengee.op.util.MooColumnSetMetadataLibrary;
import org.gardavan.sengee.opa.DataApiCallingBody;
import org.gardavan.sengee.util.SengeeRowSetUtils;
import org.gardavan.sengee.variable.VariableUtils;

public class AbstractLLMAgentOld extends ParallelContainerOperator {
    protected boolean memoryMode = false;
    protected LLMAgentTemplateEntry llmAgentTemplateEntry;
    // 上下文变量的变量反射表
    protected Map<String, String> contextVariableMap = new HashMap<>();
    // 上下文变量绑定的索引
    protected Map<String, Integer> contextVariableIndexMap = new HashMap<>();
    // 辅助工具定义表达式
    protected List<LLMToolEntry> toolEntries = new LinkedList<>();
    /**
     * Tool name to entry, filled by buildToolsInfo; a later tool with the same name replaces an
     * earlier one.
     */
    protected Map<String, LLMToolEntry> toolEntryMap = new HashMap<>();
    // 观察提示词
    protected String observationWords;
    // 输入端口
    protected OyezInputPort dataInPort;
    // Prompt消息输出端口（反馈模式）
    protected OyezOutputPort promptOutPort;
    // 思考和动作的输入端口（反馈模式）
    protected OyezInputPort thoughtInPort;
    // 输出端口
    protected OyezOutputPort resultOutPort;
    // 所有工具的名称列表拼接
    protected String tools;
    // 所有工具的名称拼接
    protected String toolNames;
    // 前缀提示词
    protected String prefixPrompt;
    // 提问提示词（包含所有内容在内的一次性问题）
    protected String dataPrompt;
    // PlRowSet缓冲区使用
    protected PlRowSet cachedRowSet = null;
    // 推理次数
    protected int promptSteps = 0;
    // 推理过程的总记录
    protected StringBuilder agent_scratchpad = new StringBuilder();
    protected Gson gson = new GsonBuilder().create();

    public AbstractLLMAgentOld(FlowNodeMetadata operatorMetadata,
                               FlowNode parent,
                               EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
        checkPorts();
    }

    /**
     * Port roles are fixed by flow data type. The "/prompt" port in the input list is the one
     * prompts are written to, and the "/thoughtAction" port in the output list is the one thoughts
     * are read from; every other port is treated as plain data in or result out.
     */
    protected void checkPorts() {
        // 获取输入端口，其中包括输入和输出接口
        for (FlowPort flowPort : getInputPorts()) {
            if (flowPort.getFlowDataType().equals("/prompt")) {
                this.promptOutPort = (OyezOutputPort) flowPort;
            } else {
                this.dataInPort = (OyezInputPort) flowPort;
            }
        }

        for (FlowPort flowPort : getOutputPorts()) {
            if (flowPort.getFlowDataType().equals("/thoughtAction")) {
                this.thoughtInPort = (OyezInputPort) flowPort;
            } else {
                this.resultOutPort = (OyezOutputPort) flowPort;
            }
        }
    }

    protected void readPrefixWords(GroupParameter groupParameter) {
    }

    @Override
    protected void operatorInitialize() {
        buildToolsInfo();
        buildPrompt();
    }

    /**
     * With tools A and B this yields tools = "1. A: <desc A>\n2. B: <desc B>\n" and toolNames =
     * "A,B".
     */
    protected void buildToolsInfo() {
        // 组合工具的内容信息
        // 如：
        //1. Google: Useful for when you need to ask with search
        //2. Calculator: Useful for when you need to answer questions about math
        StringBuilder toolsBuilder = new StringBuilder();
        // 组合工具名称，以逗号分隔
        StringBuilder toolNamesBuilder = new StringBuilder();
        int i = 0;
        for (LLMToolEntry toolEntry : toolEntries) {
            buildToolEntry(i + 1, toolEntry, toolsBuilder);
            if (i != 0) {
                toolNamesBuilder.append(",");
            }
            toolNamesBuilder.append(toolEntry.getName());
            toolEntryMap.put(toolEntry.getName(), toolEntry);
            i++;
        }
        this.tools = toolsBuilder.toString();
        this.toolNames = toolNamesBuilder.toString();
    }

    /**
     * The description may use an "@{parameters}" placeholder; it is mapped to the JSON of the
     * tool's parameters only when the tool has any.
     */
    protected void buildToolEntry(int index, LLMToolEntry toolEntry, StringBuilder sbud) {
        sbud.append(index);
        sbud.append(". ");
        sbud.append(toolEntry.getName());
        sbud.append(": ");
        Map<String, String> placeholderMap = new HashMap<>();
        if (toolEntry.getParameters().size() > 0) {
            placeholderMap.put("parameters", gson.toJson(toolEntry.getParameters()));
        }
        String desc = PropertyPlaceholder.resolvePlaceholders(toolEntry.getDescription(), placeholderMap, "@{", "}");
        sbud.append(desc);
        sbud.append("\n");
    }

    /**
     * Renders prefixPrompt with the tool text and names and puts it before dataPrompt with a blank
     * line between; each call prepends again, so it runs once, from operatorInitialize.
     */
    protected void buildPrompt() {
        Map<String, Object> propMap = new HashMap<>();
        propMap.put("tools", tools);
        propMap.put("toolNames", toolNames);
        this.dataPrompt = String.format("%s\n\n%s", VariableUtils.replaceContextVariables(this.prefixPrompt, propMap), this.dataPrompt);
    }

    @Override
    protected void operatorDestroy() {

    }

    @Override
    protected boolean isReady() {
        // At step 0 with no cached rows the operator waits for input data; otherwise it waits on
        // the thought port.
        if (promptSteps == 0 && (this.cachedRowSet == null || this.cachedRowSet.getRowsCount() == 0)) {
            return this.dataInPort.isReady();
        } else {
            return this.thoughtInPort.isReady();
        }
    }

    @Override
    protected boolean hasMoreData() {
        // More work remains while input data is pending, a question in progress has pending
        // thoughts, or cached rows remain.
        if (hasMoreData(this.dataInPort) || (promptSteps != 0 && hasMoreData(this.thoughtInPort))) {
            return true;
        } else if (this.cachedRowSet != null && this.cachedRowSet.getRowsCount() != 0) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isInputFinished() {
        // Input only counts as finished once no question is in the middle of its steps.
        if (super.isInputFinished() && this.promptSteps == 0) {
            return true;
        }
        return false;
    }

    @Override
    protected void innerOperate() {
        super.innerOperate();
        PlRowSet thoughtSet = null;
        if (this.promptSteps == 0) {
            // 缓存中没有数据时读入新数据，缓存中如果有数据，则直接使用
            if (this.cachedRowSet == null || this.cachedRowSet.getRowsCount() == 0) {
                this.cachedRowSet = this.dataInPort.read();
                bindContextVariableIndexes(this.cachedRowSet.getColumnSetMetadata());
            }
        } else {
            thoughtSet = this.thoughtInPort.read();
        }

        // 第一次进来，提问
        if (promptSteps++ == 0) {
            // Takes rows from the front of the cache, one question per call.
            Object[] row = this.cachedRowSet.remove(0);
            question(row);
        } else {
            // 反复执行 思考->动作 步骤
            for (Object[] row : thoughtSet.getRows()) {
                // 如果系统结束，需要强行退出
                if (getEngineContext().isTermination()) {
                    return;
                }
                thoughtAction(row);
            }
        }
    }

    /**
     * Binds indexes only once, from the first input's metadata; later row sets reuse them. It does
     * nothing when no context variables are configured.
     */
    protected void bindContextVariableIndexes(ColumnSetMetadata columnSetMetadata) {
        if (this.contextVariableMap.size() == 0 || this.contextVariableIndexMap.size() != 0) {
            return;
        }
        for (Map.Entry<String, String> entry : contextVariableMap.entrySet()) {
            this.contextVariableIndexMap.put(entry.getKey(), columnSetMetadata.getColumnIndex(entry.getValue()));
        }
    }

    /**
     * Maps each context variable name to the row value at its bound column.
     */
    protected Map<String, Object> packContextMap(Object[] row) {
        Map<String, Object> contextMap = new HashMap<>();
        for (Map.Entry<String, Integer> entry : contextVariableIndexMap.entrySet()) {
            Object value = row[entry.getValue()];
            contextMap.put(entry.getKey(), value);
        }
        return contextMap;
    }

    /**
     * 使用过程如下：
     * 问题->序列化对话历史->思考->是否有行动->如果有，执行下一步，如果没有，推理结束
     * 思考->序列化对话历史->序列化最后一次执行结果->拼写历史->重复，直到结束
     *
     * @param row
     */
    protected void question(Object[] row) {
        Map<String, Object> contextMap = packContextMap(row);
        // The current scratchpad is exposed to the template as the "agent_scratchpad" variable.
        contextMap.put("agent_scratchpad", agent_scratchpad.toString());
        String prompt = VariableUtils.replaceContextVariables(this.dataPrompt, contextMap);
        // The rendered prompt goes into the scratchpad only when memoryMode is off; it is always
        // logged.
        writeAgentScratchpad(prompt, !this.memoryMode);
        writeOutPrompt(prompt);
    }

    protected void writeOutPrompt(String prompt) {
        ColumnSetMetadata columnSetMetadata = MooColumnSetMetadataLibrary.createPromptMetadata();
        // The row set is named "<operator alias>.<port alias>".
        PlRowSet plRowSet = new GeneralPlRowSet(String.format("%s.%s", alias, promptOutPort.getAlias()), columnSetMetadata);
        plRowSet.addRow(new Object[]{prompt});
        promptOutPort.write(plRowSet);
    }

    protected void writeOutTextGen(String prompt, String result) {
        ColumnSetMetadata columnSetMetadata = MooColumnSetMetadataLibrary.createTextGenOutputMetadata();
        PlRowSet plRowSet = new GeneralPlRowSet(String.format("%s.%s", alias, resultOutPort.getAlias()), columnSetMetadata);
        // Row layout is [thought text, result, empty map]; the watermark comes from the data input
        // port.
        plRowSet.addRow(new Object[]{prompt, result, new HashMap<>()});
        resultOutPort.write(plRowSet, this.dataInPort.getWaterMark());
    }

    /**
     * 应答操作（推理后应该执行的操作和操作之间的提示词）
     *
     * @param row
     */
    protected void thoughtAction(Object[] row) {
        // Column 1 holds the thought text and column 2 the action expression.
        writeAgentScratchpad((String) row[1], !this.memoryMode);
        String actionExpr = (String) row[2];
        // An empty action ends the question; the next call goes back to reading input.
        if (actionExpr == null || actionExpr.isEmpty()) {
            getEngineContext().log(alias, Level.WARN, "The action is empty and the inference is end!", null);
            clearPrompt();
            return;
        }

        // "finished[[X]]" yields X by cutting the prefix and, when present, the closing "]]". E.g.
        // "finished[[42]]" gives "42". Any other expression is parsed as JSON for a
        // DataApiCallingBody.
        if (actionExpr.startsWith("finished[[")) {
            int end = actionExpr.endsWith("]]") ? actionExpr.length() - 2 : actionExpr.length();
            String result = actionExpr.substring("finished[[".length(), end);
            writeOutTextGen((String) row[1], result);
            clearPrompt();
        } else {
            DataApiCallingBody dataApiCallingBody = gson.fromJson(actionExpr, DataApiCallingBody.class);
            String observation = thoughtActions(dataApiCallingBody);
            if (observation == null) {
                clearPrompt();
            } else {
                // Observations are always kept in the scratchpad, whatever memoryMode says, and
                // the whole scratchpad becomes the next prompt.
                writeAgentScratchpad(String.format("%s %s", this.observationWords, observation), true);
                writeOutPrompt(agent_scratchpad.toString());
            }
        }
    }

    /**
     * Returns null on termination, interruption, a tool error or a null result; each of these
     * makes thoughtAction end the question.
     */
    protected String thoughtActions(DataApiCallingBody dataApi) {
        // 构造新的action调度请求
        buildDispatchRequest(dataApi);

        InnerTaskResultListener taskResultListener = new InnerTaskResultListener();
        String result = waitResultBack(taskResultListener, dataApi);
        if (result == null) {
            return null;
        }

        return predealResult(result);
    }

    /**
     * A one-column, one-row result becomes its cell text, so a single value 5 gives "5". Any other
     * shape becomes pretty-printed JSON of the rows as maps.
     */
    protected String predealResult(String result) {
        PlRowSet plRowSet = SengeeRowSetUtils.toPlRowSet(result);
        if (plRowSet.getColumnSetMetadata().getColumnsCount() == 1 && plRowSet.getRows().size() == 1) {
            Object[] row = plRowSet.getRow(0);
            return String.valueOf(row[0]);
        }
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        return gson.toJson(plRowSet.getRowsAsMaps());
    }

    /**
     * Polls in one-second waits until the listener is marked resulted. Rechecking the flag after
     * each wait also catches a result that arrived before the wait began.
     */
    protected String waitResultBack(InnerTaskResultListener taskResultListener, DataApiCallingBody callingBody) {
        // 等待结果返回
        for (; ; ) {
            // 如果系统结束了，则返回空值
            if (getEngineContext().isTermination()) {
                return null;
            }
            try {
                // wait needs the listener's monitor, and onResult notifies under that same
                // monitor.
                synchronized (taskResultListener) {
                    taskResultListener.wait(1000);
                }
                if (taskResultListener.onResulted) {
                    break;
                }
            } catch (java.lang.InterruptedException exc) {
                return null;
            }
        }

        // An error message takes precedence over any data returned with it.
        if (taskResultListener.errorMessage != null) {
            getEngineContext().log(alias,
                    Level.INFO,
                    String.format("Invoke tool '%s' is failed! Error message: %s!", gson.toJson(callingBody), taskResultListener.errorMessage),
                    null);
            return null;
        }

        if (taskResultListener.data == null) {
            getEngineContext().log(alias,
                    Level.INFO,
                    String.format("The result of tool '%s' is null!", gson.toJson(callingBody)),
                    null);
            return null;
        }

        return taskResultListener.data;
    }

    /**
     * The tool name selects the process graph to run, the call parameters become its variables,
     * and the request is linked to the current job and task.
     */
    protected SyncDispatchRequestGeer buildDispatchRequest(DataApiCallingBody dataApi) {
        SyncDispatchRequestGeer syncDispatchRequestGeer = new SyncDispatchRequestGeer();
        syncDispatchRequestGeer.setProcessGraphId(dataApi.getName());
        syncDispatchRequestGeer.setVariableContext(dataApi.getParameters());
        syncDispatchRequestGeer.setRelateJobId(getEngineContext().getJobId());
        syncDispatchRequestGeer.setRelatedTaskId(getEngineContext().getTaskId());
        return syncDispatchRequestGeer;
    }

    /**
     * Logs any non-empty text, and appends it to the scratchpad after a blank line only when
     * memory is true.
     */
    protected void writeAgentScratchpad(String data, boolean memory) {
        if (data == null || data.isEmpty()) {
            return;
        }
        getEngineContext().log(alias, Level.INFO, data, null);
        // 需要记忆的情况下将前置的提示词和中间的数据也记录下来
        if (memory) {
            this.agent_scratchpad.append("\n\n");
            this.agent_scratchpad.append(data);
        }
    }

    /**
     * Back to step 0 with an empty scratchpad, so the next call reads input again.
     */
    protected void clearPrompt() {
        this.promptSteps = 0;
        this.agent_scratchpad = new StringBuilder();
    }

    /**
     * Written by the callback thread and read by the waiting thread; onResulted is set before the
     * notify.
     */
    protected class InnerTaskResultListener implements TaskResultListener {
        protected String data;
        protected String errorMessage;
        protected boolean onResulted = false;

        @Override
        public void onResult(String taskId, String data, String errorMessage) {
            this.data = data;
            this.errorMessage = errorMessage;
            this.onResulted = true;
            // 通知该线程返回结果
            synchronized (this) {
                notify();
            }
        }
    }
}

/*
 * Base for agent-style chat operators that send a conversation to a web model service and append
 * the reply. Each innerOperate call first reloads the tool list if the tools port is ready, then
 * reads one row of app-context and chat messages. If presetAttributes loaded an agent template,
 * the app context is replaced or extended from it. The tool placeholders in the last chat message
 * are then filled. It then builds and posts an HTTP request, writes the request parameters and
 * reply text to the debug port, and emits the updated contexts on the main output. Tool calls are
 * parsed from text, and written back as text, through configurable patterns.
 */
package org.gardavan.oyez.op.moo.inferencer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnMetadata;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralColumnMetadata;
import org.gardavan.datax.sd.GeneralColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.flowx.node.FlowPort;
import org.gardavan.lang.util.PropertyPlaceholder;
import org.gardavan.moo.opa.ArgumentEntry;
import org.gardavan.moo.opa.CallEntry;
import org.gardavan.moo.opa.LLMAgentTemplateEntry;
import org.gardavan.moo.opa.LLMMessage;
import org.gardavan.moo.opa.LLMToolEntry;
import org.gardavan.moo.service.LLMAgentTemplateService;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.op.moo.AbstractMooWeb;
import org.gardavan.oyez.port.OyezInputPort;
import org.gardavan.oyez.port.OyezOutputPort;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.exception.SengeeRuntimeException;
import org.gardavan.sengee.op.moo.inferencer.AppContextUsingMode;
import org.gardavan.sengee.op.util.MooColumnSetMetadataLibrary;
import org.gardavan.sengee.opa.AttachmentEntry;
import org.gardavan.util.http.HttpClientHelper;

public abstract class WebInferencer extends AbstractMooWeb {
    /**
     * Second input, which checkPorts binds to whichever input is not the /agentContext port; it
     * supplies the tool list.
     */
    protected OyezInputPort toolsPort;
    /**
     * Receives one row per reply, holding the request parameters and the reply text.
     */
    protected OyezOutputPort debugOutPort;
    /**
     * Value returned by getMaxContextLength; it is not changed in this class.
     */
    protected int maxTokens = Integer.MAX_VALUE;
    /**
     * Decides whether template messages replace (OVERWRITE) or are appended to the incoming app
     * context; it is read only when a template is loaded.
     */
    protected AppContextUsingMode ctxUsingMode = AppContextUsingMode.OVERWRITE;
    protected LLMAgentTemplateEntry llmAgentTemplateEntry;
    /**
     * Template messages; they stay null when no template id is set or the lookup finds nothing.
     */
    protected List<LLMMessage> ateMessages;
    protected List<LLMToolEntry> toolEntries = new LinkedList<LLMToolEntry>();
    /**
     * Holds the "tools" and "toolNames" texts that are put into the last chat message; the values
     * are kept across rows until a new tool list arrives.
     */
    protected Map<String, String> toolsContext = new HashMap<String, String>();
    /**
     * Template with @{toolName} and @{parameters} placeholders, used to write a call out as text.
     */
    protected String functionCallPattern;
    /**
     * Compiled from actionParsePattern; group 1 is read as the tool name and group 2 as the JSON
     * arguments.
     */
    protected Pattern functionParsePattern;
    protected Gson gson = new GsonBuilder().create();

    public WebInferencer(FlowNodeMetadata operatorMetadata,
                         FlowNode parent,
                         EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    protected ColumnSetMetadata createOutputColumnSetMetadata(ColumnSetMetadata columnSetMetadata) {
        return MooColumnSetMetadataLibrary.createAgentContextMetadata();
    }

    /**
     * Exactly two inputs and two outputs are required. Ports are told apart only by the
     * /agentContext data type: that port becomes the main port and the other becomes the tools or
     * debug port.
     */
    protected void checkPorts() {
        if (inputPorts.size() != 2)
            throw new IllegalArgumentException(String.format(
                    "Operator '%s' should has only 2 input port!", alias));
        for (FlowPort flowPort : inputPorts) {
            if (flowPort.getFlowDataType().equals("/agentContext")) {
                inputPort = (OyezInputPort) flowPort;
            } else {
                toolsPort = (OyezInputPort) flowPort;
            }
        }

        if (outputPorts.size() != 2)
            throw new IllegalArgumentException(String.format(
                    "Operator '%s' should has only 2 output port!", alias));
        for (FlowPort flowPort : outputPorts) {
            if (flowPort.getFlowDataType().equals("/agentContext")) {
                outputPort = (OyezOutputPort) flowPort;
            } else {
                debugOutPort = (OyezOutputPort) flowPort;
            }
        }
    }

    protected void readLLMRoleContext(GroupParameter groupParameter) {
        // Expects an appTemplate group parameter; with no templateId, llmAgentTemplateEntry stays
        // null and the incoming app context is used unchanged.
        GroupParameter llmAgentTemplate = (GroupParameter) groupParameter.getParameter("appTemplate");
        String llmAppId = llmAgentTemplate.getParameterValue("templateId", null);

        if (llmAppId != null) {
            LLMAgentTemplateService llmAgentTemplateService = (LLMAgentTemplateService) getEngineContext()
                    .lookupService(LLMAgentTemplateService.class);
            llmAgentTemplateEntry = llmAgentTemplateService.getLLMAgentTemplate(llmAppId);
            if (llmAgentTemplateEntry != null) {
                ateMessages = llmAgentTemplateEntry.getLLMMessages();
            }
            // ctxUsingMode is read only when a template id is set; valueOf throws for a name that
            // is not an AppContextUsingMode constant.
            String ctxUsingModeName = groupParameter.getParameterValue("ctxUsingMode", AppContextUsingMode.OVERWRITE.name());
            ctxUsingMode = AppContextUsingMode.valueOf(ctxUsingModeName);
        }
    }

    @Override
    protected void innerOperate() {
        readToolsPort();
        // Only the first row of the input set is used; column 0 is the app context and column 1
        // the chat messages.
        PlRowSet rowSet = inputPort.read();
        Object[] row = rowSet.getRow(0);
        List<LLMMessage> appContext = (List<LLMMessage>) row[0];
        List<LLMMessage> chatContext = (List<LLMMessage>) row[1];
        if (chatContext.size() == 0)
            throw new OperationRuntimeException("Chat context is empty!");
        appContext = buildAppContext(appContext);
        // This is an identity comparison. buildAppContext returns the same list only when no
        // template is loaded, and then the chat is kept as it is; otherwise the chat is rebuilt to
        // start with the new app context.
        if (appContext != row[0]) {
            chatContext = buildChatContext(appContext, (List<LLMMessage>) row[0], chatContext);
        }
        // Placeholders are filled before the request is built, because the request parameters hold
        // this same list.
        replaceChatContext(chatContext);
        PlRowSet outSet = createRowSet(MooColumnSetMetadataLibrary.createAgentContextMetadata());
        LLMMessage response = innerOperate(chatContext);
        // The reply is appended to the chat list itself, which is the input list when no template
        // applied. Column 0 carries the app context that the chat now starts with.
        chatContext.add(response);
        outSet.addRow(new Object[]{appContext, chatContext});
        outputPort.write(outSet, inputPort.getWaterMark());
    }

    /**
     * Assumes the chat begins with the old app context. For example, with an old app context of 2
     * messages, a chat of 5 and a new app context of 3, the first 2 chat messages are dropped and
     * the result has 3 + 3 = 6 messages.
     */
    protected List<LLMMessage> buildChatContext(List<LLMMessage> nAppContext,
                                                List<LLMMessage> oAppContext,
                                                List<LLMMessage> chatContext) {
        List<LLMMessage> nChatContext = new LinkedList<LLMMessage>(nAppContext);
        int i = 0;
        for (LLMMessage llmMessage : chatContext) {
            if (i++ < oAppContext.size())
                continue;
            nChatContext.add(llmMessage);
        }

        return nChatContext;
    }

    protected void readToolsPort() {
        // When no new tool list is ready, the entries and toolsContext from an earlier row are
        // reused.
        if (toolsPort.isReady()) {
            PlRowSet rowSet = toolsPort.read();
            Object[] row = rowSet.getRow(0);
            toolEntries = (List<LLMToolEntry>) row[0];
            buildToolsInfo();
        }
    }

    protected void buildToolsInfo() {
        StringBuilder toolsBuilder = new StringBuilder();
        StringBuilder toolNamesBuilder = new StringBuilder();
        int i = 0;
        // Tools are numbered from 1 in the description text, and names are joined by commas
        // without spaces, so two tools give "search,calc".
        for (LLMToolEntry toolEntry : toolEntries) {
            buildToolEntry(i + 1, toolEntry, toolsBuilder);
            if (i++ != 0)
                toolNamesBuilder.append(",");
            toolNamesBuilder.append(toolEntry.getName());
        }
        toolsContext.put("tools", toolsBuilder.toString());
        toolsContext.put("toolNames", toolNamesBuilder.toString());
    }

    protected void buildToolEntry(int index, LLMToolEntry toolEntry, StringBuilder sbud) {
        sbud.append(index);
        sbud.append(". ");
        sbud.append(toolEntry.getName());
        sbud.append(": ");
        Map<String, String> placeholderMap = new HashMap<String, String>();
        // @{parameters} gets a value only when the tool has at least one parameter, and the
        // parameters are written as JSON by Gson.
        if (toolEntry.getParameters().size() > 0)
            placeholderMap.put("parameters", gson.toJson(toolEntry.getParameters()));
        String desc = PropertyPlaceholder.resolvePlaceholders(toolEntry.getDescription(),
                placeholderMap,
                "@{",
                "}");
        sbud.append(desc);
        sbud.append("\n");
    }

    /**
     * With no template, this returns the very same list object, which innerOperate relies on. In
     * OVERWRITE mode it returns a fresh copy of the template messages; in other modes, a new list
     * of the incoming app context followed by the template messages.
     */
    protected List<LLMMessage> buildAppContext(List<LLMMessage> appContext) {
        if (llmAgentTemplateEntry == null)
            return appContext;
        if (ctxUsingMode == AppContextUsingMode.OVERWRITE)
            return new LinkedList<LLMMessage>(ateMessages);
        List<LLMMessage> nAppContext = new LinkedList<LLMMessage>(appContext);
        nAppContext.addAll(ateMessages);
        return nAppContext;
    }

    protected void replaceChatContext(List<LLMMessage> chatContext) {
        // Only the last message has its tool placeholders resolved, and it is changed in place.
        LLMMessage llmMessage = chatContext.get(chatContext.size() - 1);
        llmMessage.setMessage(PropertyPlaceholder.resolvePlaceholders(llmMessage.getMessage(), toolsContext));
    }

    protected LLMMessage innerOperate(List<LLMMessage> chatContext) {
        // The messages and current tools are added to a copy of the shared model parameters, so
        // modelParamMap is not changed by any call.
        Map<String, Object> requestParams = preDealRequestParams(chatContext, modelParamMap);
        Map<String, String> reqParams = buildRequestParams(requestParams);
        HttpUriRequest httpUriRequest = null;
        try {
            // An unsupported-encoding error for the fixed utf-8 charset is rethrown as
            // IllegalArgumentException.
            httpUriRequest = HttpClientHelper.buildHttpUriRequest(requestUrl,
                    getRequestBuilder(),
                    reqParams,
                    buildHeaderMap(requestParams),
                    buildHttpEntity(requestParams),
                    "utf-8");
            return request(httpUriRequest, requestParams);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Returns the first extracted message, or null when the response yields none; in that case
     * nothing is written to the debug port.
     */
    protected LLMMessage request(HttpUriRequest httpUriRequest,
                                 Map<String, Object> requestParams) {
        PlRowSet debugOutSet = createRowSet(createDebugOutColumnSetMetadata());
        Object response;
        try {
            response = doRequest(requestUrl, httpUriRequest);
            reportBankSlip(response);
            List<LLMMessage> messages = extractMessages(response);
            if (messages.size() <= 0)
                return null;
            LLMMessage message = messages.get(0);
            debugOutSet.addRow(new Object[]{requestParams, message.getMessage()});
            debugOutPort.write(debugOutSet, inputPort.getWaterMark());
            return message;
        } catch (IOException e) {
            throw new SengeeRuntimeException(e);
        }
    }

    @Override
    protected void request(HttpUriRequest httpUriRequest,
                           ColumnSetMetadata columnSetMetadata,
                           Object[] objects,
                           Map<String, Object> requestParams) {
    }

    /**
     * Debug rows have two string-typed columns, mooParams and result.
     */
    protected ColumnSetMetadata createDebugOutColumnSetMetadata() {
        ColumnSetMetadata columnSetMetadata = new GeneralColumnSetMetadata("/");
        ColumnMetadata columnMetadata = new GeneralColumnMetadata("mooParams");
        columnMetadata.setType(DataTypeUtils.STRING_TYPE);
        columnSetMetadata.addColumn(columnMetadata);
        columnMetadata = new GeneralColumnMetadata("result");
        columnMetadata.setType(DataTypeUtils.STRING_TYPE);
        columnSetMetadata.addColumn(columnMetadata);
        return columnSetMetadata;
    }

    @Override
    protected RequestBuilder getRequestBuilder() {
        return RequestBuilder.post();
    }

    @Override
    protected Map<String, Object> preDealRequestParams(Object[] objects,
                                                       Map<String, Object> requestParams) {
        return null;
    }

    /**
     * Copies the shared parameters and adds the full message list and the current tool entries for
     * the request body.
     */
    protected Map<String, Object> preDealRequestParams(List<LLMMessage> chatMessages,
                                                       Map<String, Object> requestParams) {
        Map<String, Object> params = new HashMap<String, Object>(requestParams);
        params.put("messages", chatMessages);
        params.put("tools", toolEntries);

        return params;
    }

    protected abstract void reportBankSlip(Object response);

    /**
     * Precondition: a template must be loaded, since the role comes from it. Tokens are counted
     * with countTokens, which is the character length by default.
     */
    protected LLMMessage buildUserMessage(String prompt) {
        LLMMessage userMessage = new LLMMessage();
        userMessage.setRole(llmAgentTemplateEntry.getUserRole());
        userMessage.setMessage(prompt);
        userMessage.setTokens(countTokens(prompt));

        return userMessage;
    }

    /**
     * Works like buildUserMessage but uses the template's agent role.
     */
    protected LLMMessage buildSystemMessage(String prompt) {
        LLMMessage userMessage = new LLMMessage();
        userMessage.setRole(llmAgentTemplateEntry.getAgentRole());
        userMessage.setMessage(prompt);
        userMessage.setTokens(countTokens(prompt));

        return userMessage;
    }

    protected abstract List<LLMMessage> extractMessages(Object response);

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        super.presetAttributes(groupParameter);
        modelParamMap.put("temperature", parameters.getParameterValueAsDouble("temperature"));
        readLLMRoleContext(groupParameter);
        // The default action text puts the tool name and the JSON parameters on two lines,
        // matching the default parse pattern below.
        functionCallPattern = groupParameter.getParameterValue("actionPattern",
                "Action: @{toolName} \nAction Input: @{parameters}");
        String pattern = groupParameter.getParameterValue("actionParsePattern",
                ".*Action: (.*) \nAction Input:(.*)");
        // Compiled once here. parseCallEntry uses matches(), so the pattern must cover the whole
        // content.
        functionParsePattern = Pattern.compile(pattern);

    }

    protected int countTokens(String prompt) {
        return prompt.length();
    }

    /**
     * Sums the stored token counts of the messages; messages of 3, 4 and 5 tokens give 12.
     */
    protected int countMessagesTokens(List<LLMMessage> messages) {
        int tokenCount = 0;
        for (LLMMessage llmMessage : messages) {
            tokenCount += llmMessage.getTokens();
        }

        return tokenCount;
    }

    protected int getMaxContextLength() {
        return maxTokens;
    }

    /**
     * Stores the call as UTF-8 JSON in a text/function attachment named after the function;
     * hasFunction looks for this mime type.
     */
    protected void attachCallEntry(LLMMessage llmMessage, CallEntry callEntry) {
        AttachmentEntry attachmentEntry = new AttachmentEntry();
        attachmentEntry.setName(callEntry.getFunction());
        attachmentEntry.setMimeType("text/function");
        try {
            attachmentEntry.setData(gson.toJson(callEntry).getBytes("utf-8"));
            llmMessage.getAttachmentEntries().add(attachmentEntry);
        } catch (UnsupportedEncodingException e) {
            // utf-8 is always supported
        }
    }

    /**
     * Empty content, or content that does not match as a whole, gives null. With the default
     * pattern, "Action: search \nAction Input:{"q":"x"}" yields function search with argument q=x.
     * If group 2 has one character or fewer, there are no arguments; otherwise it must be a JSON
     * object whose values are read as strings.
     */
    protected CallEntry parseCallEntry(String content) {
        if (content.isEmpty())
            return null;
        Matcher matcher = functionParsePattern.matcher(content);
        if (matcher.matches()) {
            // Guards against configured patterns that have fewer than two capture groups.
            if (matcher.groupCount() < 2)
                return null;
            String toolName = matcher.group(1);
            String params = matcher.group(2);
            CallEntry callEntry = new CallEntry();
            callEntry.setFunction(toolName);
            if (params.length() > 1) {
                JsonObject jo = (JsonObject) JsonParser.parseString(params);
                for (Map.Entry<String, JsonElement> entry : jo.entrySet()) {
                    ArgumentEntry argumentEntry = new ArgumentEntry();
                    argumentEntry.setName(entry.getKey());
                    argumentEntry.setValue(entry.getValue().getAsString());
                    callEntry.getArguments().add(argumentEntry);
                }
            }

            return callEntry;
        }

        return null;
    }

    /**
     * The reverse of parseCallEntry: it fills functionCallPattern with the tool name and the
     * arguments as JSON.
     */
    protected String buildFunctionCallingText(CallEntry callEntry) {
        Map<String, String> fcMap = toFunctionCallingMap(callEntry);

        return PropertyPlaceholder.resolvePlaceholders(functionCallPattern,
                fcMap,
                "@{",
                "}");
    }

    protected Map<String, String> toFunctionCallingMap(CallEntry callEntry) {
        Map<String, String> funcProps = new HashMap<String, String>();
        funcProps.put("toolName", callEntry.getFunction());
        funcProps.put("parameters", gson.toJson(callEntry.getArgumentMap()));
        return funcProps;
    }

    /**
     * Only the mime type of the first attachment is examined.
     */
    protected boolean hasFunction(LLMMessage llmMessage) {
        if (llmMessage.getAttachmentEntries().size() > 0) {
            AttachmentEntry attachmentEntry = (AttachmentEntry) llmMessage.getAttachmentEntries().get(0);
            if (attachmentEntry.getMimeType().equals("text/function"))
                return true;
        }
        return false;
    }
}

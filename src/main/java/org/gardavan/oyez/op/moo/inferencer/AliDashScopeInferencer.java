/*
 * Adapts the generic web inferencer to a remote text-generation HTTP endpoint. presetAttributes
 * gathers sampling settings into modelParamMap and pulls out the model name. preDealRequestParams
 * turns chat messages and tool entries into a JSON-shaped body of model, input and parameters. On
 * the reply side, isValidate rejects error bodies, reportBankSlip reports token usage, and
 * extractMessages converts each choice into an LLMMessage, attaching a CallEntry when the model
 * asked for a function. The nested bean classes give tool definitions the nesting expected under
 * the tools key, and model must be set before the request is built or getMaxContextLength is
 * called.
 */
package org.gardavan.oyez.op.moo.inferencer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.RequestBuilder;
import org.gardavan.base.lang.Pair;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.moo.exception.InvokeMooException;
import org.gardavan.moo.opa.ArgumentEntry;
import org.gardavan.moo.opa.CallEntry;
import org.gardavan.moo.opa.LLMMessage;
import org.gardavan.moo.opa.LLMToolEntry;
import org.gardavan.moo.opa.ParameterEntry;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.opa.AttachmentEntry;
import org.gardavan.util.http.HttpRequestHeaderHelper;

/**
 * Registers the operator with a required ctxIn port, an optional toolsIn port, and two optional
 * outputs, ctxOut and a dbgOut that is visible only when debugging.
 */
@OpDefiner(name = "AliDashScopeInferencer", type = "Processing", version = "1.0", portrait = "", computionFramework = "oyez",
        tags = {}, inputPorts = {@Port(name = "toolsIn", flowDataType = "/toolsContext", option = true),
        @Port(name = "ctxIn", flowDataType = "/agentContext", option = false)}, outputPorts = {
        @Port(name = "ctxOut", flowDataType = "/agentContext", option = true), @Port(name = "dbgOut", flowDataType = "/", option = true,
        visiable = "debugging")},
        parameters = "<parameters></parameters>", compoxes = {})
public class AliDashScopeInferencer extends WebInferencer {
    // Fixed endpoint; the constructor copies it into the inherited requestUrl.
    public static final String REQUEST_URL = "https://dashscope.aliyuncs.com/api/v1/services/aigc/text-generation/generation";
    // Top-level keys of the request body built by preDealRequestParams, plus the result_format key
    // placed among the model parameters.
    public static final String PARAM_MODEL = "model";
    public static final String PARAM_RESULT_FORMAT = "result_format";
    public static final String PARAM_STOP = "stop";
    public static final String PARAM_INPUT = "input";
    public static final String PARAM_PARAMS = "parameters";

    // Filled by presetAttributes; preDealRequestParams sends it as the top-level model field and
    // getMaxContextLength picks a limit from it.
    protected String model;

    public AliDashScopeInferencer(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
        // Replaces whatever requestUrl the superclass set, so every instance posts to the same
        // endpoint.
        this.requestUrl = REQUEST_URL;
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        super.presetAttributes(groupParameter);
        // Removed rather than read, so modelName no longer sits in modelParamMap; if the entry is
        // absent, remove returns null and model stays null.
        this.model = (String) modelParamMap.remove("modelName");
        // The defaults apply when a setting is absent: top_p 0.5, top_k 50, seed 1234,
        // repetition_penalty 1.0.
        modelParamMap.put("top_p", groupParameter.getParameterValueAsDouble("top_p", 0.5));
        modelParamMap.put("top_k", parameters.getParameterValueAsInt("top_k", 50));
        modelParamMap.put("seed", parameters.getParameterValueAsInt("seed", 1234));
        modelParamMap.put("repetition_penalty",
                parameters.getParameterValueAsDouble("repetition_penalty", 1.0));
        // The default is empty, and then no stop key is added at all.
        String stopWords = parameters.getParameterValue("stopWords", "");
        if (!stopWords.isEmpty()) {
            modelParamMap.put("stop", stopWords);
        }
        modelParamMap.put("enable_search",
                groupParameter.getParameterValueAsBoolean("enable_search", false));
        // Forced to "message" so each choice carries a message object, which is the shape
        // extractMessages reads.
        modelParamMap.put(PARAM_RESULT_FORMAT, "message");
    }

    protected Map<String, String> buildRequestParams(Map<String, Object> requestParams) {
        return null;
    }

    protected void initializeHeaderMap() {
        // The access token goes in as a Bearer credential; the map is then handed to
        // HttpRequestHeaderHelper with these three entries already in place.
        headerMap.put("Authorization", String.format("Bearer %s", authSettings.getAccessToken()));
        headerMap.put("Content-Type", "application/json;charset=utf-8");
        headerMap.put("Connection", "keep-alive");
        HttpRequestHeaderHelper.prepareRequestHeaders(headerMap);
    }

    protected Map<String, Object> preDealRequestParams(List<LLMMessage> chatMessages, Map<String, Object> requestParams) {
        // Resulting shape: {model, input: {messages: [...]}, parameters: {...requestParams,
        // tools?}}.
        Map<String, Object> preDealRequestParams = new HashMap<>();
        preDealRequestParams.put(PARAM_MODEL, this.model);
        Map<String, Object> messagesMap = new HashMap<>();
        messagesMap.put("messages", toMessages(chatMessages));
        preDealRequestParams.put(PARAM_INPUT, messagesMap);
        // Copied so that adding tools does not change the caller's map.
        Map<String, Object> paramsMap = new HashMap<>(requestParams);
        List<ToolBean> tools = toTools();
        // The tools key is left out entirely when no tool entries exist.
        if (tools.size() > 0) {
            paramsMap.put("tools", tools);
        }
        preDealRequestParams.put(PARAM_PARAMS, paramsMap);
        return preDealRequestParams;
    }

    protected List<Map<String, String>> toMessages(List<LLMMessage> chatMessages) {
        // i is 1-based, so i equals the list size only on the last message; with three messages,
        // only the third is tested by hasFunction.
        int i = 1;
        List<Map<String, String>> messages = new LinkedList<>();
        for (LLMMessage llmMessage : chatMessages) {
            Map<String, String> msg = new HashMap<>();
            String role = llmMessage.getRole();
            String content = llmMessage.getMessage();
            // the last message carries the result of a function call, if any
            if (i == chatMessages.size() && hasFunction(llmMessage)) {
                // The role is switched to "function" before decoding, and the content becomes the
                // call's result, with the function name sent under "name".
                role = "function";
                // Only the first attachment is read; its bytes are decoded as UTF-8 JSON into a
                // CallEntry. UTF-8 is always available in the JVM, so the catch is not reached in
                // practice.
                AttachmentEntry attachmentEntry = llmMessage.getAttachmentEntries().get(0);
                try {
                    String json = new String(attachmentEntry.getData(), "utf-8");
                    CallEntry callEntry = gson.fromJson(json, CallEntry.class);
                    content = callEntry.getResult();
                    msg.put("name", callEntry.getFunction());
                } catch (UnsupportedEncodingException e) {
                }
            }
            msg.put("role", role);
            msg.put("content", content);
            messages.add(msg);
            i++;
        }
        return messages;
    }

    protected List<ToolBean> toTools() {
        // Builds one ToolBean per tool entry, in order; an empty list means the request carries no
        // tools.
        List<ToolBean> tools = new LinkedList<>();
        for (LLMToolEntry toolEntry : toolEntries) {
            ToolBean toolBean = toToolBean(toolEntry);
            tools.add(toolBean);
        }
        return tools;
    }

    // The status argument is not consulted; a body counts as an error only when it has a code
    // member, and its message then becomes the exception text. If code is present but message is
    // missing, jo.get returns null and the call fails with a NullPointerException instead.
    protected void isValidate(String status, Object o) {
        JsonObject jo = (JsonObject) o;
        if (jo.get("code") == null) {
            return;
        }
        String msg = jo.get("message").getAsString();
        throw new InvokeMooException(msg);
    }

    protected void reportBankSlip(Object result) {
        // Reads usage.input_tokens and usage.output_tokens and reports them as two separate
        // entries, both tagged with this node's id and the service id.
        JsonObject jo = (JsonObject) result;
        JsonObject usage = jo.getAsJsonObject("usage");
        BigDecimal input = usage.get("input_tokens").getAsBigDecimal();
        getEngineContext().reportBankSlip(id, this.authSettingsServiceParameter.getServiceId(), "inferencer.input", input, null);
        BigDecimal output = usage.get("output_tokens").getAsBigDecimal();
        getEngineContext().reportBankSlip(id, this.authSettingsServiceParameter.getServiceId(), "inferencer.output", output, null);
    }

    protected List<LLMMessage> extractMessages(Object o) {
        // Walks output.choices and reads role and content from each choice's message object.
        List<LLMMessage> messages = new LinkedList<>();
        JsonObject jo = (JsonObject) o;
        JsonObject output = jo.getAsJsonObject("output");
        JsonArray choices = (JsonArray) output.get("choices");
        for (int i = 0; i < choices.size(); i++){
            JsonObject choice = (JsonObject) choices.get(i);
            JsonObject msg = (JsonObject) choice.get("message");
            LLMMessage llmMessage = new LLMMessage();
            llmMessage.setRole(msg.get("role").getAsString());
            llmMessage.setMessage(msg.get("content").getAsString());

            JsonArray toolCalls = (JsonArray) msg.get("tool_calls");
            // Native tool_calls win: the call is attached and its text form is appended to the
            // content. Otherwise parseCallEntry inspects the plain text, and a call is attached
            // only when one is found.
            if (toolCalls != null) {
                CallEntry callEntry = this.extractCallFunction(toolCalls);
                this.attachCallEntry(llmMessage, callEntry);
                this.mergeFunctionCall(llmMessage, callEntry);
            } else {
                CallEntry callEntry = parseCallEntry(llmMessage.getMessage());
                if (callEntry != null) {
                    this.attachCallEntry(llmMessage, callEntry);
                }
            }
            messages.add(llmMessage);
        }
        return messages;
    }

    protected void mergeFunctionCall(LLMMessage llmMessage, CallEntry callEntry) {
        // Example: content "Sure" becomes "Sure", a newline, and then the text built for the call.
        String message = String.format("%s\n%s", llmMessage.getMessage(),
                buildFunctionCallingText(callEntry));
        llmMessage.setMessage(message);
    }

    protected CallEntry extractCallFunction(JsonArray toolCalls) {
        // Only the first element of tool_calls is used. Its arguments field is a JSON string, so
        // it is parsed a second time into an object.
        CallEntry callEntry = new CallEntry();
        JsonObject e = (JsonObject) toolCalls.get(0);
        JsonObject func = (JsonObject) e.get("function");
        callEntry.setFunction(func.get("name").getAsString());
        String args = func.get("arguments").getAsString();
        JsonObject arguments = (JsonObject) JsonParser.parseString(args);
        for (Map.Entry<String, JsonElement> entry : arguments.entrySet()) {
            ArgumentEntry argumentEntry = new ArgumentEntry();
            argumentEntry.setName(entry.getKey());
            // Each top-level member becomes an ArgumentEntry holding a string value; for example,
            // {"n": 3} yields name "n" and value "3".
            argumentEntry.setValue(entry.getValue().getAsString());
            callEntry.getArguments().add(argumentEntry);
        }
        return callEntry;
    }

    // rough estimate: about three characters per token
    protected int countTokens(String prompt) {
        // Integer division rounds down: a 10-character prompt counts as 3 tokens, and an empty
        // prompt as 0.
        return prompt.length() / 3;
    }

    protected int getMaxContextLength() {
        // Three listed names get 6000, one gets 30000, and every other name gets 28000; a null
        // model throws a NullPointerException here.
        if (this.model.equals("qwen-turbo") || this.model.equals("qwen-max")
                || this.model.equals("qwen-max-1201")) {
            return 6000;
        } else if (this.model.equals("qwen-plus")) {
            return 30000;
        }
        return 28000;
    }

    protected RequestBuilder getRequestBuilder() {
        // Every request is sent as a POST.
        return RequestBuilder.post();
    }

    protected ToolBean toToolBean(LLMToolEntry toolEntry) {
        ToolBean toolBean = new ToolBean();
        // Wraps the function definition in an element whose type is "function".
        toolBean.setType("function");
        toolBean.setFunction(toFunctionBean(toolEntry));
        return toolBean;
    }

    protected FunctionBean toFunctionBean(LLMToolEntry toolEntry) {
        FunctionBean functionBean = new FunctionBean();
        functionBean.setName(toolEntry.getName());
        functionBean.setDescription(toolEntry.getDescription());
        // Parameters are described as an object whose properties keep the order of the tool's
        // parameters. For example, a required a and an optional b give the required array ["a"];
        // if every parameter is optional, required is an empty array.
        ParametersBean parametersBean = new ParametersBean();
        functionBean.setParameters(parametersBean);
        parametersBean.setType("object");
        List<String> required = new LinkedList<>();
        for (ParameterEntry parameterEntry : toolEntry.getParameters()) {
            Pair<String, PropertyBean> pair = new Pair<>(parameterEntry.getName(),
                    toPropertyBean(parameterEntry));
            parametersBean.getProperties().add(pair);
            if (!parameterEntry.isOption()) {
                required.add(parameterEntry.getName());
            }
        }
        parametersBean.setRequired(required.toArray(new String[required.size()]));

        return functionBean;
    }

    protected PropertyBean toPropertyBean(ParameterEntry parameterEntry) {
        PropertyBean propertyBean = new PropertyBean();
        propertyBean.setType(parameterEntry.getType());
        propertyBean.setDescription(parameterEntry.getDescription());
        // The parameter's default values become the property's allowed values, which are
        // serialized under "enum".
        propertyBean.setEnums(parameterEntry.getDefaultValues());
        return propertyBean;
    }

    // One element of the request's tools list.
    protected static class ToolBean implements Serializable {
        protected String type;
        protected FunctionBean function;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public FunctionBean getFunction() {
            return function;
        }

        public void setFunction(FunctionBean function) {
            this.function = function;
        }
    }

    // Name, description and parameter schema of one callable tool.
    protected static class FunctionBean implements Serializable {
        protected String name;
        protected String description;
        protected ParametersBean parameters;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public ParametersBean getParameters() {
            return parameters;
        }

        public void setParameters(ParametersBean parameters) {
            this.parameters = parameters;
        }
    }

    protected static class ParametersBean implements Serializable {
        protected String type;
        /**
         * Starts as an empty list so toFunctionBean can add pairs without a null check.
         */
        protected List<Pair<String, PropertyBean>> properties = new LinkedList<>();
        /**
         * Names of the non-optional parameters, set once all properties have been added.
         */
        protected String[] required;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public List<Pair<String, PropertyBean>> getProperties() {
            return properties;
        }

        public void setProperties(List<Pair<String, PropertyBean>> properties) {
            this.properties = properties;
        }

        public String[] getRequired() {
            return required;
        }

        public void setRequired(String[] required) {
            this.required = required;
        }
    }

    protected static class PropertyBean implements Serializable {
        protected String type;
        protected String description;
        /**
         * Maps the field to the JSON key "enum", which cannot be used as a Java field name because
         * it is a keyword.
         */
        @SerializedName("enum")
        protected String[] enums;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String[] getEnums() {
            return enums;
        }

        public void setEnums(String[] enums) {
            this.enums = enums;
        }
    }
}

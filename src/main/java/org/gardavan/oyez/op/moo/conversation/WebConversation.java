/*
 * Runs a chat with a language model over HTTP POST and keeps a message history across rows.
 * presetAttributes loads an agent template, either from the service by templateId or built from
 * parameters, and seeds the history with its messages. For each row, preDealRequestParams trims
 * the history to fit, appends the user prompt and sends the whole history as "messages". request
 * then adds the first reply to the history and emits a row holding the prompt, the reply and the
 * request parameters. When the input watermark changes, the history is reset to the template
 * messages.
 */
package org.gardavan.oyez.op.moo.conversation;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.moo.opa.LLMAgentTemplateEntry;
import org.gardavan.moo.opa.LLMMessage;
import org.gardavan.moo.service.LLMAgentTemplateService;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.op.moo.AbstractMooWeb;
import org.gardavan.sengee.exception.SengeeRuntimeException;
import org.gardavan.sengee.op.util.MooColumnSetMetadataLibrary;

public abstract class WebConversation extends AbstractMooWeb{

	protected LLMAgentTemplateEntry llmAgentTemplateEntry = new LLMAgentTemplateEntry();
	/**
	 * Null until the first batch, so that batch only records the watermark.
	 */
	protected String waterMark = null;
	/**
	 * With this default, trimming in buildInputMessages only happens if maxTokens or
	 * getMaxContextLength is changed.
	 */
	protected int maxTokens = Integer.MAX_VALUE;
	protected List<LLMMessage> historyMessages = new LinkedList<>();
	
	public WebConversation(FlowNodeMetadata flowNodeMetadata,
                           FlowNode flowNode,
                           EngineContext engineContext) {
		super(flowNodeMetadata, flowNode, engineContext);
	}

	protected ColumnSetMetadata createOutputColumnSetMetadata(ColumnSetMetadata columnSetMetadata){
		return MooColumnSetMetadataLibrary.createTextGenOutputMetadata();
	}
	
	protected void readLLMAppContext(GroupParameter groupParameter) {
		GroupParameter llmApp = (GroupParameter)groupParameter.getParameter("appTemplate");
		if(llmApp != null) {
			String llmAppId = (String)llmApp.getParameterValue("templateId");		
			LLMAgentTemplateService llmAgentTemplateService = (LLMAgentTemplateService)getEngineContext()
					.lookupService(LLMAgentTemplateService.class);
			llmAgentTemplateEntry = llmAgentTemplateService.getLLMAgentTemplate(llmAppId);
		} else {
			buildDefaultAgentTemplate();
		}
	}
	
	protected void buildDefaultAgentTemplate() {
		// The "system" parameter sets the assistant role, which buildSystemMessage also uses, so
		// the system prompt carries the assistant role.
		String role = parameters.getParameterValue("system", "system");
		llmAgentTemplateEntry.setAssistantRole(role);
		role = parameters.getParameterValue("user", "user");
		llmAgentTemplateEntry.setUserRole(role);
		LLMMessage systemMessage = buildSystemMessage(parameters.getParameterValue("systemPrompt", "You are a helpful assistant."));
		llmAgentTemplateEntry.getLLMMessages().add(systemMessage);		
	}
	
	@Override
    protected void innerOperate() {
        PlRowSet rowSet = inputPort.read();
        // Must run before the rows are processed, so each batch starts from the history that
        // matches its watermark.
        resetHistories();
        preBindColumnSetMetadata(rowSet.getColumnSetMetadata());
        for(Object[] row : rowSet.getRows()){
            // On termination the remaining rows of the batch are skipped.
            if (getEngineContext().isTermination()) {
                return;
            }
            innerOperate(rowSet.getColumnSetMetadata(), row);
        }
	}
	
	protected void resetHistories(){
		if(waterMark == null){
			waterMark = inputPort.getWaterMark();
		}else{
			if(!Objects.equals(waterMark, inputPort.getWaterMark())){
				// Replaced rather than cleared, which drops the earlier turns and keeps only the
				// template messages.
				this.historyMessages = new LinkedList<>();
				historyMessages.addAll(llmAgentTemplateEntry.getLLMMessages());
				waterMark = inputPort.getWaterMark();
			}
		}
	}
	
	@Override
    protected void request(HttpUriRequest httpUriRequest,
                           ColumnSetMetadata columnSetMetadata,
                           Object[] row,
                           Map<String,Object> requestParams){
        PlRowSet outSet = createRowSet(MooColumnSetMetadataLibrary.createTextGenOutputMetadata());
        // The prompt is always taken from column 0, whatever the metadata says.
        String prompt = (String)row[0];
        try{
        	Object response = doRequest(requestUrl, httpUriRequest);
        	reportBankSlip(response);
        	List<LLMMessage> messages = extractMessages(response);
        	// With no reply, no row is added and no answer goes into the history, so the user
        	// message stays there on its own.
        	if(messages.size() > 0){
	            LLMMessage message = messages.get(0);
	            outSet.addRow(toRow(prompt, message.getMessage(), requestParams));
	            addHistoryMessage(message);
        	}
        }catch (IOException e) {
            throw new SengeeRuntimeException(e);
        }
        outputPort.write(outSet, inputPort.getWaterMark());
    }

    @Override
    protected RequestBuilder getRequestBuilder() {
        return RequestBuilder.post();
    }

	@Override
	protected Map<String, Object> preDealRequestParams(Object[] row, Map<String, Object> requestParams) {
		String prompt = (String)row[0];
		buildInputMessages(prompt);
		// Copied so the caller's map is left unchanged; the history list is put in by reference.
		Map<String, Object> params = new HashMap<>(requestParams);
		params.put("messages", historyMessages);
		return params;
	}

	protected int getMaxNewTokens(String prompt){
		// Remaining budget after the prompt, for example 4096 - 100 = 3996. It can be negative
		// when the prompt exceeds the limit.
		return getMaxContextLength() - countTokens(prompt);
	}

	protected abstract void reportBankSlip(Object response);
	
	protected void buildInputMessages(String prompt) {
		LLMMessage userMessage = buildUserMessage(prompt);
		int tokens = 0;
		// Drops the oldest turns until the history plus the new prompt fits. With a limit of 100,
		// a history of 90 (template 10, user 30, assistant 50) and a prompt of 20, one turn is
		// removed, leaving 10 + 20. If nothing can be removed, the loop ends and the prompt is
		// added over the limit.
		do {
			tokens = countHistoryMessagesTokens();
		}while(tokens + userMessage.getTokens() > getMaxContextLength() && removeHistoryMessages());
		// just add user prompt, and wait the response
		addHistoryMessage(userMessage);
	}
	
	protected LLMMessage buildUserMessage(String prompt) {
		LLMMessage userMessage = new LLMMessage();
		userMessage.setRole(llmAgentTemplateEntry.getUserRole());
		userMessage.setMessage(prompt);
		userMessage.setTokens(countTokens(prompt));
		return userMessage;
	}
	
	protected LLMMessage buildSystemMessage(String prompt) {
		LLMMessage userMessage = new LLMMessage();
		userMessage.setRole(llmAgentTemplateEntry.getAssistantRole());
		userMessage.setMessage(prompt);
		userMessage.setTokens(countTokens(prompt));
		return userMessage;
	}

	protected abstract List<LLMMessage> extractMessages(Object response);
	
	protected void adjustUserMessageTokens(int inputTokens) {
		// Expects the user message to be last in the history. It replaces that message's estimate
		// with the reported input count minus the rest; for example, 120 - 80 gives 40.
		LLMMessage userMessage = historyMessages.remove(historyMessages.size() - 1);
		int tokens = countHistoryMessagesTokens();
		userMessage.setTokens(inputTokens - tokens);
		historyMessages.add(userMessage);
	}
	
	protected Object[] toRow(String prompt, String text, Map<String,Object> requestParams){
        Object[] row = new Object[3];
        row[0] = prompt;
        row[1] = text;
        row[2] = requestParams;
        return row;
    }

	@Override
	protected void presetAttributes(GroupParameter groupParameter) {
		super.presetAttributes(groupParameter);
		modelParamMap.put("temperature", parameters.getParameterValueAsDouble("temperature"));
		beforeBuildLLMAppContext();
		readLLMAppContext(groupParameter);
		historyMessages.addAll(llmAgentTemplateEntry.getLLMMessages());
	}
	
	protected void beforeBuildLLMAppContext() {
		
	}
	
	protected int countTokens(String prompt) {
		// Characters stand in for tokens; a null prompt throws.
		return prompt.length();
	}
	
	protected int countHistoryMessagesTokens() {
		int tokenCount = 0;
		for(LLMMessage llmMessage : historyMessages) {
			tokenCount += llmMessage.getTokens();
		}
		return tokenCount;
	}
	
	protected int getMaxContextLength() {
		return maxTokens;
	}
	
	protected void addHistoryMessage(LLMMessage message) {
		historyMessages.add(message);
	}
	
	// removes the oldest conversation turn after the template messages, up to and including an assistant message
	protected boolean removeHistoryMessages() {
		boolean bRet = false;
		int  i = 0;
		// Template messages sit at the front of the history and are never removed.
		int offset = llmAgentTemplateEntry.getLLMMessages().size();
		Iterator<LLMMessage> it = historyMessages.iterator();
		while(it.hasNext()) {
			LLMMessage llmMessage = it.next();
			if(i++ < offset) {
				continue;
			}
			it.remove();
			bRet = true;
			// Every non-template message needs a non-null role. If no assistant-role message
			// follows, every non-template message is removed.
			if(llmMessage.getRole().equals(llmAgentTemplateEntry.getAssistantRole())) {
				break;
			}
		}
		return bRet;
	}
}

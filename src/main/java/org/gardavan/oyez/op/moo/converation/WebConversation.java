/*
 * Turns each input row's prompt into a chat turn against a running message history.
 * preDealRequestParams appends the prompt as a user message, trimming old messages when the token
 * total would pass the limit, and sends the whole history as "messages". request then sends the
 * call and hands the response to subclass hooks for reporting and message extraction. It writes
 * one row of prompt, reply and parameters, and appends the first reply to the history. The history
 * is kept across rows, so each call carries the earlier turns.
 */
package org.gardavan.oyez.op.moo.converation;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.moo.opd.LLMMessage;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.op.moo.AbstractMooWeb;
import org.gardavan.sengee.exception.SengeeRuntimeException;
import org.gardavan.sengee.op.util.MooColumnSetMetadataLibrary;

public abstract class WebConversation extends AbstractMooWeb {
    protected String roleSystem = "system";
    protected String roleUser = "user";
    protected int maxTokens = Integer.MAX_VALUE;
    /**
     * Oldest message first; it is shared by every row this operator handles, and only
     * removeHistoryMessages shrinks it.
     */
    protected List<LLMMessage> historyMessages = new LinkedList<LLMMessage>();

    public WebConversation(FlowNodeMetadata operatorMetadata,
	    FlowNode parent, EngineContext engineContext) {
	super(operatorMetadata, parent, engineContext);
    }

    protected ColumnSetMetadata createOutputColumnSetMetadata(
	    ColumnSetMetadata columnSetMetadata) {
	return MooColumnSetMetadataLibrary.createTextGenOutputMetadata();
    }

    @Override
    protected void request(HttpUriRequest httpUriRequest,
	    ColumnSetMetadata columnSetMetadata, Object[] objects,
	    Map<String, Object> requestParams) {
	PlRowSet outSet = createRowSet(MooColumnSetMetadataLibrary
		.createTextGenOutputMetadata());
	// The prompt is read from column 0, the same column preDealRequestParams used to build the
	// user message.
	String prompt = (String) objects[0];
	try {
	    Object response = doRequest(requestUrl, httpUriRequest);
	    reportBankSlip(response);
	    List<LLMMessage> messages = extractMessages(response);
	    // Only the first extracted message is kept; with none, the row set is still written, just
	    // empty.
	    if (messages.size() > 0) {
		LLMMessage message = messages.get(0);
		outSet.addRow(toRow(prompt, message.getMessage(),
			requestParams));
		addHistoryMessage(message);
	    }
	} catch (IOException e) {
	    throw new SengeeRuntimeException(e);
	}
	outputPort.write(outSet, inputPort.getWaterMark());
    }

    @Override
    protected RequestBuilder getRequestBuilder() {
	return RequestBuilder.post();
    }

    @Override
    protected Map<String, Object> preDealRequestParams(Object[] row,
	    Map<String, Object> requestParams) {
	String prompt = (String) row[0];
	buildInputMessages(prompt);
	Map<String, Object> params = new HashMap<String, Object>(requestParams);
	// The live history list itself goes into the map, so later changes to the history show through
	// it.
	params.put("messages", historyMessages);
	return params;
    }

    protected abstract void reportBankSlip(Object response);

    protected void buildInputMessages(String prompt) {
	LLMMessage userMessage = buildUserMessage(prompt);
	int tokens;
	// Recounts after each removal. Example: limit 100, history 80, prompt 30 gives 110, so the
	// oldest block is dropped; if 50 remains, 80 fits and the loop stops. An empty history also
	// stops it, so an oversized prompt is still added.
	do {
	    tokens = countHistoryMessagesTokens();
	} while (tokens + userMessage.getTokens() > getMaxContentLength()
		&& removeHistoryMessages());
	addHistoryMessage(userMessage);
    }

    protected LLMMessage buildUserMessage(String prompt) {
	LLMMessage userMessage = new LLMMessage();
	userMessage.setRole(roleUser);
	userMessage.setMessage(prompt);
	userMessage.setTokens(countTokens(prompt));
	return userMessage;
    }

    protected abstract List<LLMMessage> extractMessages(Object response);

    protected void adjustUserMessageTokens(int inputTokens) {
	// Expects the user message to be last, as buildInputMessages leaves it. It sets that message's
	// tokens to the reported input total minus the other messages. Example: 120 reported, 90 for
	// the rest, gives 30.
	int index = historyMessages.size() - 1;
	LLMMessage userMessage = historyMessages.remove(index);
	int tokens = countHistoryMessagesTokens();
	userMessage.setTokens(inputTokens - tokens);
	historyMessages.add(userMessage);
    }

    protected Object[] toRow(String prompt, String text,
	    Map<String, Object> requestParams) {
	Object[] row = new Object[3];
	row[0] = prompt;
	row[1] = text;
	row[2] = requestParams;
	return row;
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
	super.presetAttributes(groupParameter);
	modelParamMap.put("temperature",
		parameters.getParameterValueAsDouble("temperature"));
	// roleSystem also marks where removeHistoryMessages stops dropping messages.
	roleSystem = parameters.getParameterValue("system", "system");
	roleUser = parameters.getParameterValue("user", "user");
    }

    protected int countTokens(String prompt) {
	// The character count stands in for tokens unless a subclass overrides this.
	return prompt.length();
    }

    protected int countHistoryMessagesTokens() {
	int tokenCount = 0;
	for (LLMMessage llmMessage : historyMessages) {
	    tokenCount += llmMessage.getTokens();
	}
	return tokenCount;
    }

    protected int getMaxContentLength() {
	return maxTokens;
    }

    protected void addHistoryMessage(LLMMessage message) {
	historyMessages.add(message);
    }

    // Drops messages from the oldest end up to and including the next system message.
    protected boolean removeHistoryMessages() {
	// Stays false only when the history was already empty, which ends the trimming loop.
	boolean bRet = false;
	Iterator<LLMMessage> it = historyMessages.iterator();
	while (it.hasNext()) {
	    LLMMessage llmMessage = it.next();
	    it.remove();
	    bRet = true;
	    if (llmMessage.getRole().equals(this.roleSystem)) {
		break;
	    }
	}
	return bRet;
    }
}

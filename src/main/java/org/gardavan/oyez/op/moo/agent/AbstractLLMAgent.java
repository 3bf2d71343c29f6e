/*
 * Runs an LLM agent as a self-driven container operator that alternates between two phases,
 * switched by the `inferencing` flag. In the first phase it reads a chat context, publishes the
 * tool list on the tools port and sends an inner agent context made of the template messages plus
 * a flattened transcript. In the second phase it reads inner results back. While the last
 * message's first attachment is "text/function", it re-publishes the tools, adding any "text/tool"
 * attachments, and loops the context back inward. Otherwise it appends the final reply to the
 * stored chat context, writes it out and finishes the operator.
 */
package org.gardavan.oyez.op.moo.agent;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.LinkedList;
import java.util.List;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.RowParameter;
import org.gardavan.configx.parameter.TableParameter;
import org.gardavan.datax.sd.GeneralPlRowSet;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.flowx.node.FlowPort;
import org.gardavan.moo.opa.LLMAgentTemplateEntry;
import org.gardavan.moo.opa.LLMMessage;
import org.gardavan.moo.opa.LLMToolEntry;
import org.gardavan.moo.service.LLMAgentTemplateService;
import org.gardavan.moo.service.LLMToolEntryService;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.op.ParallelContainerOperator;
import org.gardavan.oyez.port.OyezInputPort;
import org.gardavan.oyez.port.OyezOutputPort;
import org.gardavan.sengee.op.util.MooColumnSetMetadataLibrary;
import org.gardavan.sengee.opa.AttachmentEntry;
import org.gardavan.sengee.opa.NameEntry;
import org.gardavan.wangee.job.RunningState;

public class AbstractLLMAgent extends ParallelContainerOperator {
    protected LLMToolEntryService llmToolService;
    protected LLMAgentTemplateEntry llmAgentTemplateEntry;
    /**
     * Messages from the agent template; they seed both columns of every inner context row built by
     * toInnerContextOut.
     */
    protected List<LLMMessage> ateMessages;
    /**
     * Filled first from the template's tools and then from the "tools" parameter table; the same
     * tool can appear twice.
     */
    protected List<LLMToolEntry> toolEntries = new LinkedList<>();
    /**
     * Ports are assigned by checkPorts. The two inner ports are named for their role inside the
     * container, so the inner input is written to and the inner output is read from.
     */
    protected OyezInputPort contextInPort;
    protected OyezInputPort icontextOutPort;
    protected OyezOutputPort toolsOutPort;
    protected OyezOutputPort icontextInPort;
    protected OyezOutputPort contextOutPort;
    /**
     * False while waiting for a new chat context, true while waiting on inner results; set true
     * after the first dispatch, and nothing in this class sets it back.
     */
    protected boolean inferencing = false;
    /**
     * The chat context read in the first phase; finishInferencing appends the reply to its row 0,
     * column 0, and then clears it.
     */
    protected PlRowSet agentContext;
    protected Gson gson = new GsonBuilder().create();

    public AbstractLLMAgent(FlowNodeMetadata operatorMetadata,
                            FlowNode parent,
                            EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
        selfControler = true;
        checkPorts();
    }

    /**
     * Matches each input port by flow data type and each output port by name; any port that
     * matches nothing falls into the else branch, so with several such ports the last one wins.
     */
    protected void checkPorts() {
        // 获取输入端口，其中包括输入和输出接口
        for (FlowPort flowPort : getInputPorts()) {
            if (flowPort.getFlowDataType().equals("/chatContext")) {
                this.contextInPort = (OyezInputPort) flowPort;
            } else if (flowPort.getFlowDataType().equals("/agentContext")) {
                this.icontextInPort = (OyezOutputPort) flowPort;
            }else {
                this.toolsOutPort = (OyezOutputPort) flowPort;
            }
        }

        for (FlowPort flowPort : getOutputPorts()) {
            if (flowPort.getName().equals("iCtxOut")) {
                this.icontextOutPort = (OyezInputPort) flowPort;
            }else {
                this.contextOutPort = (OyezOutputPort) flowPort;
            }
        }
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        // Must run before the two reads below, because both resolve tool ids through
        // llmToolService.
        llmToolService = (LLMToolEntryService) getEngineContext().lookupService(LLMToolEntryService.class);
        readAgentTemplate(groupParameter);
        readToolEntries(groupParameter);
    }

    @Override
    protected void operatorInitialize() {
    }

    /**
     * Looks up the template by the "templateId" value of the "appTemplate" group and resolves each
     * of its tool names by id, skipping ids the service does not know.
     */
    protected void readAgentTemplate(GroupParameter groupParameter) {
        // 读入应用模板内容
        GroupParameter promptTemplate = (GroupParameter) groupParameter.getParameter("appTemplate");
        String templateId = promptTemplate.getParameterValue("templateId");
        LLMAgentTemplateService agentTemplateService = (LLMAgentTemplateService) getEngineContext().lookupService(LLMAgentTemplateService.class);
        this.llmAgentTemplateEntry = agentTemplateService.getLLMAgentTemplate(templateId);
        this.ateMessages = llmAgentTemplateEntry.getLLMMessages();

        // 读入应用模板中的工具内容
        for (NameEntry nameEntry : llmAgentTemplateEntry.getTools()) {
            LLMToolEntry llmToolEntry = this.llmToolService.getLLMTool(nameEntry.getId());
            if (llmToolEntry == null) {
                continue;
            }
            toolEntries.add(llmToolEntry);
        }
    }

    /**
     * Each row of the "tools" table names a tool id; unknown ids are skipped and found tools are
     * appended after the template's tools.
     */
    protected void readToolEntries(GroupParameter groupParameter) {
        // 读入辅助工具内容
        TableParameter tableParameter = (TableParameter) groupParameter.getParameter("tools");
        int i = 0;
        for (RowParameter rowParameter : tableParameter.getParameters()) {
            String toolId = rowParameter.getParameterValue("toolId");
            LLMToolEntry llmToolEntry = this.llmToolService.getLLMTool(toolId);
            if (llmToolEntry == null) {
                continue;
            }
            toolEntries.add(llmToolEntry);
        }
    }

    /**
     * Produces one row whose single cell holds the whole tool list.
     */
    protected PlRowSet buildToolsSet(List<LLMToolEntry> toolEntries) {
        // 将工具内容加入到检索中
        PlRowSet toolsSet = createRowSet(toolsOutPort, MooColumnSetMetadataLibrary.createToolsContextMetadata());
        toolsSet.addRow(new Object[]{toolEntries});
        return toolsSet;
    }

    @Override
    protected void operatorDestroy() {
    }

    @Override
    protected boolean isReady() {
        if (!inferencing) {
            return contextInPort.isReady();
        } else {
            return icontextOutPort.isReady();
        }
    }

    @Override
    protected boolean hasMoreData() {
        if (!inferencing && hasMoreData(contextInPort)) {
            return true;
        } else if (inferencing && hasMoreData(icontextOutPort)) {
            return true;
        }
        return false;
    }

    @Override
    protected void innerOperate() {
        super.innerOperate();

        // First phase: the next chat context starts a new inference.
        if (!inferencing) {
            try {
                this.agentContext = contextInPort.read();
                // The tools port is written only when at least one tool is configured.
                if (toolEntries.size() > 0) {
                    PlRowSet toolsSet = buildToolsSet(toolEntries);
                    toolsOutPort.write(toolsSet);
                }
                this.icontextInPort.write(toInnerContextOut(this.agentContext));
            } finally {
                // Done in finally so that the next call waits on the inner port even if a write
                // above throws.
                inferencing = true;
            }
        } else {
            if (icontextOutPort.isReady()) {
                PlRowSet appContext = icontextOutPort.read();
                // 如果推理结束，将内部的推理消息合并到源Message中去
                if (finishInferencing(appContext)) {
                    return;
                }
                // 将新抽取到的工具内容添加到toolsSet中，并发送给下一级检索
                List<LLMToolEntry> toolEntryList = new LinkedList<>(toolEntries);
                // Column 1 of row 0 holds the inner chat messages, as laid out by
                // toInnerContextOut; the last one is the newest model answer.
                List<LLMMessage> chatMessages = (List<LLMMessage>) appContext.getRow(0)[1];
                toolEntryList.addAll(extractToolEntries(chatMessages.get(chatMessages.size() - 1)));
                if (toolEntryList.size() > 0) {
                    PlRowSet toolsSet = buildToolsSet(toolEntryList);
                    toolsOutPort.write(toolsSet);
                }
                this.icontextInPort.write(appContext);
            }
        }
    }

    /**
     * Keeps only attachments with MIME type "text/tool", decodes their bytes with the platform
     * charset and parses each as a JSON LLMToolEntry.
     */
    protected List<LLMToolEntry> extractToolEntries(LLMMessage llmMessage) {
        List<LLMToolEntry> toolEntries = new LinkedList<>();
        if (llmMessage.getAttachmentEntries().size() == 0) {
            return toolEntries;
        }
        for (AttachmentEntry attachmentEntry : llmMessage.getAttachmentEntries()) {
            if (!attachmentEntry.getMimeType().equals("text/tool")) {
                continue;
            }
            String data = new String((byte[]) attachmentEntry.getData());
            LLMToolEntry llmToolEntry = gson.fromJson(data, LLMToolEntry.class);
            toolEntries.add(llmToolEntry);
        }
        return toolEntries;
    }

    /**
     * Flattens the chat into one user-role message. For example, [user "hi", assistant "hello"]
     * becomes "user: hi\nassistant: hello\n", appended after a copy of the template messages.
     */
    protected PlRowSet toInnerContextOut(PlRowSet plRowSet) {
        List<LLMMessage> innerChatContext = new LinkedList<>(ateMessages);
        // 将原始对话消息拼接为一条新消息，并添加到innerChatContext上
        StringBuilder sbud = new StringBuilder();
        List<LLMMessage> chatContext = (List<LLMMessage>) plRowSet.getRow(0)[0];
        for (LLMMessage llmMessage : chatContext) {
            String data = String.format("%s: %s\n", llmMessage.getRole(), llmMessage.getMessage());
            sbud.append(data);
        }
        LLMMessage llmMessage = new LLMMessage();
        llmMessage.setRole(this.llmAgentTemplateEntry.getUserRole());
        llmMessage.setMessage(sbud.toString());
        innerChatContext.add(llmMessage);

        // 创建新的推理的上下文PlRowSet
        PlRowSet innerContextIn = new GeneralPlRowSet(icontextInPort.getName(), MooColumnSetMetadataLibrary.createAgentContextMetadata());
        // Row layout is [template messages, inner chat]; both lists are new copies, so later edits
        // leave ateMessages untouched.
        innerContextIn.addRow(new Object[]{new LinkedList<>(ateMessages), innerChatContext});
        return innerContextIn;
    }

    protected boolean finishInferencing(PlRowSet appContext) {
        List<LLMMessage> chatContext = (List<LLMMessage>) appContext.getRow(0)[1];
        LLMMessage finishedMessage = chatContext.get(chatContext.size() - 1);
        // Only the first attachment is checked; a "text/function" one means the model asked for a
        // tool call, so inference goes on.
        if (finishedMessage.getAttachmentEntries().size() != 0) {
            AttachmentEntry attachmentEntry = finishedMessage.getAttachmentEntries().get(0);
            if (attachmentEntry.getMimeType().equals("text/function")) {
                return false;
            }
        }

        // 合并回源chatContext
        LLMMessage llmMessage = new LLMMessage();
        llmMessage.setRole(this.llmAgentTemplateEntry.getAgentRole());
        llmMessage.setMessage(finishedMessage.getMessage());
        // Copies the original chat list before adding the reply, then puts the copy back into row
        // 0, column 0.
        List<LLMMessage> outContext=new LinkedList<>((List<LLMMessage>) this.agentContext.getRow(0)[0]);
        outContext.add(llmMessage);
        this.agentContext.getRow(0)[0] = outContext;

        // Uses the input port's watermark so the output is tied to the chat context that started
        // this inference.
        contextOutPort.write(this.agentContext, contextInPort.getWaterMark());
        // 清空源PlRowSet
        this.agentContext = null;
        finishOperate(RunningState.FINISHED, (String) null);
        return true;
    }
}

// Stand-in for the maker's LLMAgentTemplateEntry: only the members this project calls.
package org.gardavan.moo.opa;

import java.util.LinkedList;
import java.util.List;

import org.gardavan.sengee.opa.NameEntry;

/**
 * An agent (application) template: the roles (by default "user" and "assistant", the chat APIs' roles), the leading
 * messages and the tools it names.
 */
public class LLMAgentTemplateEntry {
    protected String userRole = "user";
    protected String assistantRole = "assistant";
    protected String agentRole;
    protected List<LLMMessage> llmMessages = new LinkedList<LLMMessage>();
    protected List<NameEntry> tools = new LinkedList<NameEntry>();

    public String getUserRole() {
        return userRole;
    }

    public void setUserRole(String userRole) {
        this.userRole = userRole;
    }

    public String getAssistantRole() {
        return assistantRole;
    }

    public void setAssistantRole(String assistantRole) {
        this.assistantRole = assistantRole;
    }

    public String getAgentRole() {
        return agentRole;
    }

    public List<LLMMessage> getLLMMessages() {
        return llmMessages;
    }

    public List<NameEntry> getTools() {
        return tools;
    }
}

// Stand-in for the maker's LLMMessage: only the members this project calls.
package org.gardavan.moo.opa;

import java.util.LinkedList;
import java.util.List;

import org.gardavan.sengee.opa.AttachmentEntry;

/**
 * One chat message: role, text, its token count and attachments.
 */
public class LLMMessage {
    protected String role;
    protected String message;
    protected int tokens;
    protected List<AttachmentEntry> attachmentEntries = new LinkedList<AttachmentEntry>();

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getTokens() {
        return tokens;
    }

    public void setTokens(int tokens) {
        this.tokens = tokens;
    }

    public List<AttachmentEntry> getAttachmentEntries() {
        return attachmentEntries;
    }

    @Override
    public String toString() {
        return role + ": " + message;
    }
}

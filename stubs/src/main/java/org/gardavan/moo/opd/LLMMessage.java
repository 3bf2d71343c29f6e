// Stand-in for the maker's older LLMMessage (package opd): only the members this project calls.
package org.gardavan.moo.opd;

/**
 * One chat message: role, text and its token count.
 */
public class LLMMessage {
    protected String role;
    protected String message;
    protected int tokens;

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
}

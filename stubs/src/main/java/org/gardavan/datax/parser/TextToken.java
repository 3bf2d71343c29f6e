// Stand-in for the maker's TextToken: only the members this project calls.
package org.gardavan.datax.parser;

/** A piece of a text (a paragraph, sentence or block) and where it starts in the text. */
public class TextToken {
    protected final String token;
    protected final int start;

    public TextToken(String token, int start) {
        this.token = token;
        this.start = start;
    }

    public String getToken() {
        return token;
    }

    public int getStart() {
        return start;
    }

    @Override
    public String toString() {
        return token;
    }
}

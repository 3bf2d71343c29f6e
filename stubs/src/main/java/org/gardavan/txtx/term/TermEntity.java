// Stand-in for the maker's TermEntity: a term of a text, its index among the terms and its start offset.
package org.gardavan.txtx.term;

import java.io.Serializable;

public class TermEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    protected int index;
    protected String term;
    protected int start;

    public TermEntity(int index, String term, int start) {
        this.index = index;
        this.term = term;
        this.start = start;
    }

    public int getIndex() {
        return index;
    }

    public String getTerm() {
        return term;
    }

    public int getStart() {
        return start;
    }

    @Override
    public String toString() {
        return String.format("%s@%d", term, start);
    }
}

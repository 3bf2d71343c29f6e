// Stand-in for the maker's TermEntityImpl: only the members this project calls.
package org.gardavan.tripod;

import java.io.Serializable;

/** A term with its part of speech (null when unknown). */
public class TermEntityImpl implements TermEntity, Serializable {
    private static final long serialVersionUID = 1L;

    protected final int index;
    protected final String term;
    protected final int start;
    protected String partOfSpeech;

    public TermEntityImpl(int index, String term, int start) {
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

    public void setPartOfSpeech(String partOfSpeech) {
        this.partOfSpeech = partOfSpeech;
    }

    /** "index:term/partOfSpeech@start", e.g. "1:北京/ns@3". */
    @Override
    public String toString() {
        return String.format("%d:%s/%s@%d", index, term, partOfSpeech, start);
    }
}

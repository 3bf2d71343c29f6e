// Stand-in for the maker's NerEntity: a named entity of a text, its type and its offsets.
package org.gardavan.txtx.ner;

import java.io.Serializable;

public class NerEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String entity;
    protected String type;
    protected int start;
    protected int end;

    public NerEntity(String entity, String type, int start, int end) {
        this.entity = entity;
        this.type = type;
        this.start = start;
        this.end = end;
    }

    public String getEntity() {
        return entity;
    }

    public String getType() {
        return type;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    @Override
    public String toString() {
        return String.format("%s/%s@%d", entity, type, start);
    }
}

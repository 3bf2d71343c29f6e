package org.gardavan.oyez.op.input.extractor;

/**
 * One relation found on a page of a stream: source, relation and destination, each as an id and
 * a name (AbstractStreamRelationExtractor writes one row each).
 */
public class PageRelation {
    protected String srcId;
    protected String srcName;
    protected String relId;
    protected String relName;
    protected String dstId;
    protected String dstName;

    public PageRelation(String srcId, String srcName, String relId, String relName, String dstId, String dstName) {
        this.srcId = srcId;
        this.srcName = srcName;
        this.relId = relId;
        this.relName = relName;
        this.dstId = dstId;
        this.dstName = dstName;
    }

    public String getSrcId() {
        return srcId;
    }

    public String getSrcName() {
        return srcName;
    }

    public String getRelId() {
        return relId;
    }

    public String getRelName() {
        return relName;
    }

    public String getDstId() {
        return dstId;
    }

    public String getDstName() {
        return dstName;
    }
}

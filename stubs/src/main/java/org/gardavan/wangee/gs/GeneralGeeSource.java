// Stand-in for the maker's GeneralGeeSource: only the members this project calls.
package org.gardavan.wangee.gs;

import java.util.HashMap;
import java.util.Map;

/**
 * A task source as the dispatch host sees it: its id, the let it lives in, its type (the job
 * type it runs) and free-form tags.
 */
public class GeneralGeeSource {

    protected String sourceId;
    protected String letId;
    protected String gsType;
    protected Map<String, String> tags = new HashMap<String, String>();

    public GeneralGeeSource() {
    }

    /** Copies the ids, the type and the tags (into a map of its own). */
    public GeneralGeeSource(GeneralGeeSource source) {
        this.sourceId = source.getSourceId();
        this.letId = source.getLetId();
        this.gsType = source.getGsType();
        if (source.getTags() != null) {
            this.tags.putAll(source.getTags());
        }
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public String getLetId() {
        return letId;
    }

    public void setLetId(String letId) {
        this.letId = letId;
    }

    public String getGsType() {
        return gsType;
    }

    public void setGsType(String gsType) {
        this.gsType = gsType;
    }

    public Map<String, String> getTags() {
        return tags;
    }

    @Override
    public String toString() {
        return String.format("GeeSource[sourceId=%s, letId=%s, gsType=%s, tags=%s]", sourceId, letId,
                gsType, tags);
    }
}

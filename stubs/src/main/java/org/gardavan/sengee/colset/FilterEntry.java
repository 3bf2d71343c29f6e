// Stand-in for the maker's FilterEntry: only the members this project calls.
package org.gardavan.sengee.colset;

/**
 * A column name, or a name pattern, with a payload that travels with the columns it selects. In a
 * pattern "[w]" stands for a run of word characters and "[d]" for a run of digits ("prob#[w]"
 * selects prob#0, prob#yes ...); the rest of the text is literal.
 */
public class FilterEntry {
    protected final String name;
    protected final Object payload;

    public FilterEntry(String name) {
        this(name, null);
    }

    public FilterEntry(String name, Object payload) {
        this.name = name;
        this.payload = payload;
    }

    public String getName() {
        return name;
    }

    public Object getPayload() {
        return payload;
    }

    public boolean isPattern() {
        return name != null && (name.contains("[w]") || name.contains("[d]"));
    }
}

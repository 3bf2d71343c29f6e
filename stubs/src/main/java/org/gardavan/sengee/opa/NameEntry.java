// Stand-in for the maker's NameEntry: only the members this project calls.
package org.gardavan.sengee.opa;

/**
 * A reference by id.
 */
public class NameEntry {
    protected String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}

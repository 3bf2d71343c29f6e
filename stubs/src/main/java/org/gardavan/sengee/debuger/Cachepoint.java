// Stand-in for the maker's Cachepoint: only the members this project calls.
package org.gardavan.sengee.debuger;

import java.io.Serializable;
import java.util.Objects;

/**
 * Asks that the output of one operator be cached under a cache id while debugging.
 */
public class Cachepoint implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String operatorId;
    protected String cacheId;

    public Cachepoint(String operatorId, String cacheId) {
        this.operatorId = operatorId;
        this.cacheId = cacheId;
    }

    public String getOperatorId() {
        return operatorId;
    }

    public String getCacheId() {
        return cacheId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Cachepoint)) {
            return false;
        }
        Cachepoint other = (Cachepoint) o;
        return Objects.equals(operatorId, other.operatorId)
                && Objects.equals(cacheId, other.cacheId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(operatorId, cacheId);
    }
}

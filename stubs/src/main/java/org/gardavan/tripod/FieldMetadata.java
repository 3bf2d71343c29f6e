// Stand-in for the maker's FieldMetadata: only the members this project calls.
package org.gardavan.tripod;

/** A field (a column of terms) that expressions can name, with its weight in the score. */
public class FieldMetadata {
    protected final String field;
    protected final float boost;

    public FieldMetadata(String field, float boost) {
        this.field = field;
        this.boost = boost;
    }

    public String getField() {
        return field;
    }

    public float getBoost() {
        return boost;
    }
}

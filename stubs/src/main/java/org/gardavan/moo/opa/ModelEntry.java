// Stand-in for the maker's ModelEntry: only the members this project calls.
package org.gardavan.moo.opa;

import com.knuddels.jtokkit.api.EncodingType;

/**
 * A model: its name, context length, output limit and token encoding (cl100k_base).
 */
public class ModelEntry {
    protected String name;
    protected int maxContextLength;
    protected int maxOutputTokens;
    protected EncodingType encodingType = EncodingType.CL100K_BASE;

    public ModelEntry(String name, int maxContextLength, int maxOutputTokens) {
        this.name = name;
        this.maxContextLength = maxContextLength;
        this.maxOutputTokens = maxOutputTokens;
    }

    public int getMaxContextLength() {
        return maxContextLength;
    }

    public EncodingType getEncodingType() {
        return encodingType;
    }
}

// Stand-in for the maker's ModelType: only the members this project calls.
package org.gardavan.moo.util;

import com.knuddels.jtokkit.api.EncodingType;

/**
 * A known model: its name, context length and token encoding.
 */
public class ModelType {
    protected String name;
    protected int maxContextLength;
    protected EncodingType encodingType;

    public ModelType(String name, int maxContextLength, EncodingType encodingType) {
        this.name = name;
        this.maxContextLength = maxContextLength;
        this.encodingType = encodingType;
    }

    public String getName() {
        return name;
    }

    public int getMaxContextLength() {
        return maxContextLength;
    }

    public EncodingType getEncodingType() {
        return encodingType;
    }
}

// Stand-in for the maker's LLModelUtils: only the members this project calls.
package org.gardavan.moo.util;

import com.knuddels.jtokkit.Encodings;
import com.knuddels.jtokkit.api.Encoding;
import com.knuddels.jtokkit.api.EncodingRegistry;
import com.knuddels.jtokkit.api.EncodingType;

/**
 * Models and token encodings, from the jtokkit library's model table.
 */
public abstract class LLModelUtils {
    protected static final EncodingRegistry REGISTRY = Encodings.newDefaultEncodingRegistry();

    /**
     * The model of that name; an unknown name throws IllegalArgumentException.
     */
    public static ModelType getModelType(String model) {
        com.knuddels.jtokkit.api.ModelType type = com.knuddels.jtokkit.api.ModelType.fromName(model)
                .orElseThrow(() -> new IllegalArgumentException(String.format("Unknown model '%s'!", model)));
        return new ModelType(type.getName(), type.getMaxContextLength(), type.getEncodingType());
    }

    public static Encoding getTokenEncoding(ModelType modelType) {
        return REGISTRY.getEncoding(modelType.getEncodingType());
    }

    public static Encoding getTokenEncoding(EncodingType encodingType) {
        return REGISTRY.getEncoding(encodingType);
    }
}

// Stand-in for the maker's LLModelUtils: only the members this project calls.
package org.gardavan.moo.util;

import com.knuddels.jtokkit.Encodings;
import com.knuddels.jtokkit.api.Encoding;
import com.knuddels.jtokkit.api.EncodingRegistry;
import com.knuddels.jtokkit.api.EncodingType;

/** Model helpers: the tokenizer (jtokkit) of an OpenAI encoding. */
public abstract class LLModelUtils {
    private static final EncodingRegistry REGISTRY = Encodings.newLazyEncodingRegistry();

    public static Encoding getTokenEncoding(EncodingType encodingType) {
        return REGISTRY.getEncoding(encodingType);
    }
}

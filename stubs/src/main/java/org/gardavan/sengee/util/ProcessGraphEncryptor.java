// Stand-in for the maker's ProcessGraphEncryptor: only the members this project calls.
package org.gardavan.sengee.util;

import org.gardavan.sengee.exception.SengeeRuntimeException;

/**
 * Encrypted process graphs cannot be read here: this stand-in has no decoder and refuses them.
 */
public abstract class ProcessGraphEncryptor {

    /**
     * Always throws: a task marked "encrypt=true" is refused with this message.
     */
    public static String decrypt(String encryptedGraph) {
        throw new SengeeRuntimeException(
                "Encrypted process graphs are not supported: this build has no graph decoder."
                        + " Send the graph as plain XML without encrypt=true.");
    }
}

// Stand-in for the maker's UUIDUtils: only the members this project calls.
package org.gardavan.util.bizo;

import java.util.UUID;

public abstract class UUIDUtils {

    /** A random UUID written as 32 lower-case hex digits, without dashes. */
    public static String compressedUUID() {
        UUID uuid = UUID.randomUUID();
        return String.format("%016x%016x", uuid.getMostSignificantBits(),
                uuid.getLeastSignificantBits());
    }
}

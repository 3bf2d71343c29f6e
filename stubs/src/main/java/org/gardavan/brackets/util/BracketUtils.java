// Stand-in for the maker's BracketUtils: only the members this project calls.
package org.gardavan.brackets.util;

import org.gardavan.brackets.ufl.UFL;

public abstract class BracketUtils {
    /**
     * The broker URL of a UFL: "lfs://data/a/b.orc" gives "lfs://data"; null for a plain path.
     */
    public static String getDataSourceUrl(String ufl) {
        return ufl.contains("://") ? new UFL(ufl).getBrokerUrl() : null;
    }
}

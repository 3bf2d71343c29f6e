// Stand-in for the maker's ProcessGraph: only the members this project calls.
package org.gardavan.sengee.service;

import java.util.Map;
import java.util.Set;

/**
 * A stored process graph ready to run: its XML and its jar dependencies by component.
 */
public interface ProcessGraph {
    String getGraphXml();

    Map<String, Set<String>> getDependencies();
}

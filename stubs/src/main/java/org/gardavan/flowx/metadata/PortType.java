// Stand-in for the maker's PortType: only the members this project calls.
package org.gardavan.flowx.metadata;

/**
 * How a port faces. GENERAL is a plain port; a container's ports may instead face inwards
 * (INTERNAL, fed by its children), outwards (EXTERNAL) or pass data through (THROUGH).
 */
public enum PortType {
    GENERAL, INTERNAL, EXTERNAL, THROUGH
}

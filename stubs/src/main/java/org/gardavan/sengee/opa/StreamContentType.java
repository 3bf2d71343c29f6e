// Stand-in for the maker's StreamContentType: only the members this project calls.
package org.gardavan.sengee.opa;

/**
 * What a stream's regions hold.
 */
public enum StreamContentType {
    TEXT
}

// Stand-in for the maker's MediaType: only the members this project calls.
package org.gardavan.sengee.io;

/**
 * Kind of thing an IO action touched.
 */
public enum MediaType {
    FILE, TABLE, CHANNEL, DATAOBJECT, VIEW
}

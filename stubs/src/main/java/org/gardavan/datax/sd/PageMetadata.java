// Stand-in for the maker's PageMetadata: only the members this project calls.
package org.gardavan.datax.sd;

import java.io.Serializable;

/**
 * A page of rows: the page number (from 1) and the number of rows a page holds.
 */
public interface PageMetadata extends Serializable {
    int getPageNo();

    int getPageSize();
}

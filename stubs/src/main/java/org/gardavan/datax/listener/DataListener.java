// Stand-in for the maker's DataListener: only the members this project calls.
package org.gardavan.datax.listener;

import java.util.List;

/**
 * Receives data from a producer (a flattener or a file loader), one item or one list at a time.
 */
public interface DataListener<T> {
    void onData(T data);

    void onData(List<T> data);
}

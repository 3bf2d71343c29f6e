// Stand-in for the maker's DataListener: only the members this project calls.
package org.gardavan.datax.listener;

import java.util.List;

/**
 * Takes the data a producer hands on, one item or a list of items at a time.
 */
public interface DataListener<T> {
    void onData(T data);

    void onData(List<T> data);
}

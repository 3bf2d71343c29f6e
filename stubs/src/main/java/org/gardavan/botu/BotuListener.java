// Stand-in for the maker's BotuListener: only the members this project calls.
package org.gardavan.botu;

import java.util.List;

import org.gardavan.moql.EntityMap;

/** Receives what a Botu script reports: entity maps, or positional rows (port name first). */
public interface BotuListener {
    void onData(EntityMap entityMap);

    void onData(Object[] objects);

    void onData(List<Object[]> objects);
}

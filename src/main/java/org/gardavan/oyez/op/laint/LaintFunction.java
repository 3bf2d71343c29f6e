/*
 * Declares processing of one row map or a list of row maps, each call paired with a data listener.
 */
package org.gardavan.oyez.op.laint;

import java.util.List;
import java.util.Map;

public interface LaintFunction {

    void processRow(Map<String, Object> rs, LaintDataListener listener);

    void processRows(List<Map<String, Object>> list, LaintDataListener listener);
}

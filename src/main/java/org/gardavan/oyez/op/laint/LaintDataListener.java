/*
 * Callback interface receiving row maps, singly or as a list, tagged with a port name.
 */
package org.gardavan.oyez.op.laint;

import java.util.List;
import java.util.Map;

public interface LaintDataListener {

    void onData(String port, Map<String, Object> rs);

    void onData(String port, List<Map<String, Object>> list);
}

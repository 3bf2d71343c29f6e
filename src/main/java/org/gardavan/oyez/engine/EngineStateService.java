/*
 * Declares one call returning operator snapshots in a map keyed by string.
 */
package org.gardavan.oyez.engine;

import java.util.Map;

import org.gardavan.sengee.op.OperatorSnapshot;

public interface EngineStateService {
	Map<String, OperatorSnapshot> snapshot();
}

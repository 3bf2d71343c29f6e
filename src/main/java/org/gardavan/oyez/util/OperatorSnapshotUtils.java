/*
 * Records and reads named feature states in an operator snapshot's feature-state list.
 * setFirstWorking and setIdle scan the list by name, then append a new GeneralFeatureState when no
 * match exists. toFeatureMap flattens the list into a name-to-value map. The setters add to the
 * list returned by getFeatureStates, so that list must be the snapshot's own modifiable list for
 * the change to persist.
 */
package org.gardavan.oyez.util;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.sengee.op.OperatorSnapshot;
import org.gardavan.sengee.state.FeatureState;
import org.gardavan.sengee.state.GeneralFeatureState;

/**
 * &#x4F5C;&#x4E1A;&#x5FEB;&#x7167;&#x5DE5;&#x5177;&#x7C7B;
 *
 */
public abstract class OperatorSnapshotUtils {
	public static final String F_FIRST_WORKING = "firstWorking";

	public static final String F_IDLE = "idle";

	public static void setFirstWorking(OperatorSnapshot operatorSnapshot,
			Date date) {
		// 是否已经记录过第一次工作时间
		boolean hasFirstWorking = false;
		GeneralFeatureState featureState;
		for (FeatureState fs : operatorSnapshot
				.getFeatureStates()) {
			if (fs.getName().equals(F_FIRST_WORKING)) {
				hasFirstWorking = true;
				break;
			}
		}
		// Write-once: when a firstWorking entry exists, the given date is ignored, so a second
		// call with a later date keeps the earlier time.
		if (!hasFirstWorking) {
			featureState = new GeneralFeatureState(
					F_FIRST_WORKING,
					DataTypeUtils.TIMESTAMP_TYPE);
			featureState.setValue(date);
			operatorSnapshot.getFeatureStates()
					.add(featureState);
		}
	}

	public static void setIdle(OperatorSnapshot operatorSnapshot,
			boolean idle) {
		// 是否已经记录过空闲状态
		boolean hasIdleRecorded = false;
		GeneralFeatureState featureState;
		for (FeatureState fs : operatorSnapshot
				.getFeatureStates()) {
			if (fs.getName().equals(F_IDLE)) {
				hasIdleRecorded = true;
				// Assumes any entry named idle is a GeneralFeatureState; another FeatureState type
				// here throws ClassCastException.
				featureState = (GeneralFeatureState) fs;
				featureState.setValue(idle);
				break;
			}
		}
		if (!hasIdleRecorded) {
			featureState = new GeneralFeatureState(
					F_IDLE,
					DataTypeUtils.BOOLEAN_TYPE);
			featureState.setValue(idle);
			operatorSnapshot.getFeatureStates()
					.add(featureState);
		}
	}

	public static Map<String, Object> toFeatureMap(
			OperatorSnapshot operatorSnapshot) {
		Map<String, Object> featureMap = new HashMap<String, Object>();
		for (FeatureState fs : operatorSnapshot
				.getFeatureStates()) {
			// With duplicate names the later list entry wins, because put overwrites; for example,
			// idle=true then idle=false yields false.
			featureMap.put(fs.getName(), fs.getValue());
		}
		return featureMap;
	}
}

/*
 * Extends the process engine contract with a running-mode getter and a setter that injects the
 * process running service.
 */
package org.gardavan.oyez.engine;

import org.gardavan.oyez.op.SaftyRunningMode;
import org.gardavan.sengee.engine.ProcessEngine;
import org.gardavan.sengee.service.ProcessRunningService;

public interface OyezProcessEngine extends ProcessEngine {
	SaftyRunningMode getRunningMode();

	void setProcessRunningService(ProcessRunningService runningService);
}

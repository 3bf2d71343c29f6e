/*
 * Measures the rate of rows written into and read out of one port over windows of at least one
 * second. It updates the port tracker's packet, processed, cached and input-rate figures, and
 * slows the writer when the engine sets an input limit. In AUTO mode it reports the measured rates
 * back to the engine context. write and read each keep their own window start and row count.
 */
package org.gardavan.oyez.interceptor;

import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.op.SaftyRunningMode;
import org.gardavan.sengee.op.GeneralPortTracker;

public class SpeedControler {
	protected String portId;

	protected GeneralPortTracker portTracker;

	protected boolean calcCached = true;

	protected EngineContext runtimeContext;

	protected long lastWriteTime = 0;

	protected int writeSize = 0;

	protected int quota = 0;

	protected long lastReadTime = 0;

	protected int readSize = 0;

	protected long currentCachedSize = 0L;

	public SpeedControler(String portId, GeneralPortTracker portTracker,
			boolean calcCached, EngineContext runtimeContext) {
		this.portId = portId;
		this.portTracker = portTracker;
		this.calcCached = calcCached;
		this.runtimeContext = runtimeContext;
	}

	public void write(PlRowSet rowSet) {
		writeSize += rowSet.getRowsCount();
		portTracker.setPacketCount(portTracker.getPacketCount() + 1);
		portTracker
				.setProcessedCount(portTracker.getProcessedCount()
						+ rowSet.getRowsCount());
		if (calcCached) {
			currentCachedSize += rowSet.getRowsCount();
		}
		// The tracker keeps the peak of rows written but not yet read.
		if (currentCachedSize > portTracker.getMaxCachedCount()) {
			portTracker.setMaxCachedCount(currentCachedSize);
		}

		// The first write only opens the window, but its rows already count toward the first rate.
		if (lastWriteTime == 0) {
			// first time
			lastWriteTime = System.currentTimeMillis();
		} else {
			long diff = System.currentTimeMillis() - lastWriteTime;
			// Example: 2500 rows written over 1250 ms give 2500 * 1000.0 / 1250 = 2000 rows per
			// second.
			if (diff >= 1000) {
				// more than 1s
				double rate = writeSize * 1000.0 / diff;
				if (runtimeContext.getRunningMode() == SaftyRunningMode.AUTO) {
					runtimeContext.reportInputRate(portId, rate);
				}
				portTracker.setInputRate(rate);
				lastWriteTime = System.currentTimeMillis();
				writeSize = 0;
				// A positive limit refills the quota at the start of each new window. Otherwise
				// the quota keeps its old value.
				if (runtimeContext.getInputLimit() > 0) {
					// renew quota
					quota = runtimeContext.getInputLimit();
				}
			} else if (runtimeContext.getInputLimit() > 0) {
				// control the speed
				quota -= rowSet.getRowsCount();
				// Once the quota is spent, the writer sleeps for the rest of the current 1 s
				// window. An interrupt ends the sleep early and the interrupt flag is restored.
				if (quota <= 0) {
					try {
						Thread.sleep(1000 - diff);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
			}
		}
	}

	public void read(PlRowSet rowSet) {
		readSize += rowSet.getRowsCount();
		synchronized (this) {
			currentCachedSize -= rowSet.getRowsCount();
		}
		if (lastReadTime == 0) {
			// first time
			lastReadTime = System.currentTimeMillis();
		} else {
			long diff = System.currentTimeMillis() - lastReadTime;
			// The read rate follows the same window rule but is only reported to the context and
			// is not stored on the tracker.
			if (diff >= 1000) {
				// more than 1s
				double rate = readSize * 1000.0 / diff;
				if (runtimeContext.getRunningMode() == SaftyRunningMode.AUTO) {
					runtimeContext.reportOutputRate(portId, rate);
				}
				lastReadTime = System.currentTimeMillis();
				readSize = 0;
			}
		}
	}
}

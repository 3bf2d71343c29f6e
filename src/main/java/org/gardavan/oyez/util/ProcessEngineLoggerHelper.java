/*
 * Synchronized pool of log4j loggers. allocate hands back the oldest released logger if there is
 * one, and otherwise creates a new one named PEL1, PEL2 and so on.
 */
package org.gardavan.oyez.util;

import java.util.LinkedList;

import org.apache.commons.lang3.Validate;
import org.apache.log4j.Logger;

public abstract class ProcessEngineLoggerHelper {
	private static LinkedList<Logger> loggerList = new LinkedList<>();
	private static int loggerSuffix = 1;

	public static synchronized Logger allocate() {
		if (loggerList.size() > 0) {
			return loggerList.remove();
		}
		String loggerName = String.format("PEL%d", loggerSuffix++);
		Logger logger = Logger.getLogger(loggerName);
		return logger;
	}

	public static synchronized void release(Logger logger) {
		Validate.notNull(logger, "logger is empty!");
		loggerList.add(logger);
	}

}

/*
 * Collects constants shared by the engine: default limits, keys for reading settings from
 * properties, default relative directories, control tag names and filesystem URL prefixes. It
 * extends SengeeConstants so one type exposes both sets, and it holds only static fields, no
 * state.
 */
package org.gardavan.oyez.engine;

import org.gardavan.sengee.SengeeConstants;

public abstract class EngineConstants extends SengeeConstants {
	public static final String OYEZ_ENGINE_NAME = "oyez";

	public static final int INFINITE = -1;
	public static final int POLL_INTERVAL = 100;
	public static final int STOP_WAITING_TIMEOUT = 5;
	public static final int MAX_PARALLEL_PROCESSES = 15;
	public static final int MAX_QUEUED_PROCESSES = 600;

	public static final int MAX_REPORT_DATA_SIZE = 4096;

	public static final int CACHE_FILLED_NOTIFY_FREQUENCY = 100;

	/**
	 * All property keys are plain strings that share the "oyez." prefix; nothing here reads them.
	 */
	public static final String PROP_POLL_INTERVAL = "oyez.poll.interval";
	public static final String PROP_STOP_WAITING_TIMEOUT = "oyez.stop.waiting";
	public static final String PROP_THREAD_BLOCK_TIMEOUT = "oyez.thread.block";
	public static final String PROP_ROW_BATCH_SIZE = "oyez.row.batch.size";
	public static final String PROP_MAX_RESULT_SIZE = "oyez.max.result.size";
	public static final String PROP_ERR_IGNORE_TIMES = "oyez.error.ignore.times";
	public static final String PROP_LOG_PATH = "oyez.log.path";
	public static final String PROP_CACHE_PATH = "oyez.cache.path";
	public static final String PROP_TEMP_PATH = "oyez.temp.path";

	public static final String LOG_PATH = "./oyezlog/";
	public static final String CACHE_PATH = "./oyezcache/";
	public static final String TEMP_PATH = "./oyeztemp/";
	public static final String SCRIPT_PATH = "./oyezscript/";

	public static final String LOG_FILE_EXT = ".log";

	public static final String CTRL_TAG_PREFIX = "tctrl";
	/**
	 * Control tag names are the prefix plus a dotted suffix, so CTRL_TAG_WATER_MARK is
	 * "tctrl.waterMark".
	 */
	public static final String CTRL_TAG_WATER_MARK = CTRL_TAG_PREFIX
			+ ".waterMark";
	public static final String CTRL_TAG_WM_TIMESTAMP = CTRL_TAG_PREFIX
			+ ".wmTimestamp";
	public static final String CTRL_TAG_FROM_OP = CTRL_TAG_PREFIX + ".fromOp";

	public static final String QUEUED_PROCESSES_COUNTER = "queued_processes_counter";
	public static final String RUNNING_PROCESSES_COUNTER = "running_processes_counter";
	public static final String ENV_OYEZ_JEP_LIB = "oyez.jep.lib";

	public static final String RES_DICT = "dict";

	public static final String ENG_FILESYSTEM_URL = "engfs://"
			+ OYEZ_ENGINE_NAME;
	public static final String NODE_FILESYSTEM_URL = "lfs://"
			+ OYEZ_ENGINE_NAME;
}

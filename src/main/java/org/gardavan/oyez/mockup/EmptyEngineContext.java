/*
 * Implements the engine context with fixed or empty answers so operators can run without a live
 * engine. Identifiers are constant strings, most lookups and settings return null, zero or false,
 * and reporting, logging and registration calls do nothing. The only methods with real effects
 * work on files in the current directory: getScriptPath checks that a script exists there and
 * writeOutScript copies a stream into one.
 */
package org.gardavan.oyez.mockup;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Map;

import org.apache.log4j.Level;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.node.GeneralFlowContext;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.op.PythonInteractable;
import org.gardavan.oyez.op.SaftyRunningMode;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.io.IOAction;
import org.gardavan.sengee.op.Operator;
import org.gardavan.sengee.op.OperatorSnapshot;
import org.gardavan.sengee.op.OperatorTracker;
import org.gardavan.util.io.InputStreamUtils;
import org.gardavan.wangee.job.RunningState;

public class EmptyEngineContext extends GeneralFlowContext implements
		EngineContext {
	@Override
	public String getJobId() {
		return "jobId";
	}

	@Override
	public String getTaskId() {
		return "taskId";
	}

	@Override
	public String getProcessGraphId() {
		return "graphId";
	}

	@Override
	public String getOwner() {
		return "owner";
	}

	@Override
	public String getResourceSpace() {
		return null;
	}

	@Override
	public Object getEnvProperty(String key) {
		return null;
	}

	/**
	 * Property getters and removals all return null and the setters keep nothing, so a value set
	 * through this context is never read back.
	 */
	@Override
	public Object getProperty(String operatorId, String key) {
		return null;
	}

	@Override
	public Object getAndSetProperty(String operatorId, String key, Object value) {
		return null;
	}

	@Override
	public void addProperty(String operatorId, String key, Object value) {
	}

	@Override
	public void setProperty(String namespace, String key, Object value) {
	}

	@Override
	public Object removeProperty(String operatorId, String key) {
		return null;
	}

	@Override
	public Map<String, Object> getProperties(String namespace) {
		return null;
	}

	@Override
	public void clearProperties(String namespace) {
	}

	@Override
	public boolean isTermination() {
		// Never reports termination, so loops that poll isTermination run until their own exit
		// condition.
		return false;
	}

	@Override
	public void terminate() {
	}

	@Override
	public void timeoutTerminate() {
	}

	@Override
	public void onFinished(OperatorTracker operatorTracker) {
	}

	@Override
	public void reportIOAction(Operator operator, IOAction ioAction) {
	}

	@Override
	public void reportResult(String resultPort, PlRowSet rowSet) {
	}

	@Override
	public boolean reportErrorAndRun(String operatorId, String operatorAlias,
			String data, Throwable exception) {
		return false;
	}

	@Override
	public void log(String name, Level level, Object message, Throwable t) {
	}

	/**
	 * Every numeric setting below reads as 0 rather than the defaults in EngineConstants.
	 */
	@Override
	public int getPollInterval() {
		return 0;
	}

	@Override
	public int getStopWaitingTimeout() {
		return 0;
	}

	@Override
	public int getThreadBlockTimeout() {
		return 0;
	}

	@Override
	public int getRowBatchSize() {
		return 0;
	}

	@Override
	public int getMaxResultSize() {
		return 0;
	}

	@Override
	public int getErrorIgnoreTimes() {
		return 0;
	}

	@Override
	public SaftyRunningMode getRunningMode() {
		return null;
	}

	@Override
	public boolean isTrackingMode() {
		return false;
	}

	@Override
	public void reportInputRate(String operatorId, double rowPerSecond) {
	}

	@Override
	public void reportOutputRate(String operatorId, double rowPerSecond) {
	}

	@Override
	public void registCloseable(Closeable closeable) {
	}

	@Override
	public void reportBankSlip(String operatorId, String reportKey,
			String account, BigDecimal slip, String unit) {
	}

	@Override
	public int getInputLimit() {
		return 0;
	}

	@Override
	public String getTempPath() {
		// Temporary files go to the current working directory.
		return "./";
	}

	@Override
	public String getScriptPath(String scriptName) {
		// Scripts are looked up as "./" plus the name; a path is returned only when that file
		// exists, otherwise null.
		String fileName = String.format("./%s", scriptName);

		File scriptFile = new File(fileName);
		if (scriptFile.exists()) {
			return fileName;
		}
		return null;
	}

	@Override
	public String writeOutScript(String scriptName, InputStream scriptStream) {
		String fileName = String.format("./%s", scriptName);

		FileOutputStream fos = null;

		try {
			// FileOutputStream replaces any existing file of the same name.
			fos = new FileOutputStream(fileName);

			InputStreamUtils.copyStream(scriptStream, fos);

			return fileName;
		} catch (IOException e) {
			// Copy failures surface as OperationRuntimeException wrapping the IOException.
			throw new OperationRuntimeException(e);
		} finally {
			// Both the output file and the caller's input stream are closed on success and on
			// failure, and close errors are swallowed so they cannot replace the result or the
			// wrapped IOException.
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}

			if (scriptStream != null) {
				try {
					scriptStream.close();
				} catch (IOException e) {
				}
			}
		}
	}

	@Override
	public void onSnapshot(OperatorSnapshot operatorSnapshot) {
	}

	@Override
	public String getErrorMessage() {
		return null;
	}

	@Override
	public RunningState getRunningState() {
		return null;
	}

	@Override
	public int getPythonServerPort() {
		// The port is a constant, not read from any property.
		return 25333;
	}

	@Override
	public void registPythonInteractor(String operatorId,
			PythonInteractable pythonInteractable) {
	}

	@Override
	public void unregistPythonInteractor(String operatorId) {
	}

	@Override
	public <T> T lookupService(Class<?> paramClass) {
		return null;
	}

	/**
	 * Like lookupService, these return null for every argument.
	 */
	public <T> T lookupNamedService(String paramString) {
		return null;
	}

	public <T> T delegate(Object paramObject, Class<?> paramClass) {
		return null;
	}

	public <T> T undelegate(Object paramObject) {
		return null;
	}
}

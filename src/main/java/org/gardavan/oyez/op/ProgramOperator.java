/*
 * Runs an external program as a flow operator. Parameters give a language, a main command and a
 * comma-separated dependency list, and operatorInitialize turns them into one command line.
 * innerOperate launches that command once with Runtime.exec and pipes its stdout and stderr lines
 * into the engine log. isReady and isChildrenFinished follow the child process, and finishOperate
 * turns a non-zero exit into failure. markedHang and resume hold back the launch from another
 * thread through this object's monitor.
 */
package org.gardavan.oyez.op;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Level;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.lang.util.PropertyPlaceholder;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.dev.DevLang;
import org.gardavan.sengee.exception.SengeeRuntimeException;
import org.gardavan.util.io.OutputStreamMonitor;
import org.gardavan.wangee.job.RunningState;

@OpDefiner(name = "ProgramOperator", type = "Control", version = "1.0", computionFramework = "oyez", inputPorts = {}, outputPorts = {})
public class ProgramOperator extends AbstractOyezContainerOperator {
	// buildJavaExecCommand fills the placeholders. For example, mainCommand "com.x.Main arg" with
	// the single dependency file:/opt/a.jar gives "java -cp /opt/a.jar com.x.Main arg".
	public static final String JAVA_COMMAND = "java -cp ${dependencies} ${mainCommand}";
	public static final String SCALA_COMMAND = "";
	public static final String PYTHON_COMMAND = "";

	public static final String PARAM_DEV_LANG = "devLang";
	public static final String PARAM_MAIN_COMMAND = "mainCommand";
	public static final String PARAM_DEPENDENCIES = "dependencies";

	protected String devLang;
	protected String mainCommand;
	protected List<String> dependencies;
	protected String execCommand;
	protected Process process;
	// The field is volatile so that a flag set by markedHang on another thread is seen.
	// innerOperate reads it under this object's lock, so it cannot miss the notifyAll from resume.
	protected volatile boolean hang = false;

	public ProgramOperator(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
		super(operatorMetadata, parent, engineContext);
	}

	@Override
	protected void presetAttributes(GroupParameter groupParameter) {
		this.devLang = groupParameter.getParameterValue(PARAM_DEV_LANG);
		this.mainCommand = groupParameter.getParameterValue(PARAM_MAIN_COMMAND);
		String deps = groupParameter.getParameterValue(PARAM_DEPENDENCIES);
		String segs[] = deps.split(",");
		this.dependencies = Arrays.asList(segs);
	}

	@Override
	protected void operatorInitialize() {
		// Only the exact enum names Python and Scala select those builders, and both builders
		// throw UnsupportedOperationException. Any other value, including a different letter case,
		// falls back to the Java command.
		if (this.devLang.equals(DevLang.Python.name())) {
			this.execCommand = buildPythonExecCommand();
		} else if (this.devLang.equals(DevLang.Scala.name())) {
			this.execCommand = buildScalaExecCommand();
		} else {
			this.execCommand = buildJavaExecCommand();
		}
	}

	@Override
	protected void initializeChildren() {
	}

	@Override
	protected boolean isChildrenFinished() {
		if (this.process == null) {
			return false;
		}
		if (this.process.isAlive()) {
			return false;
		}
		return true;
	}

	protected String buildJavaExecCommand() {
		Properties properties = new Properties();
		properties.put(PARAM_MAIN_COMMAND, this.mainCommand);
		properties.put(PARAM_DEPENDENCIES, buildClasspaths());
		return PropertyPlaceholder.resolvePlaceholders(JAVA_COMMAND, properties);
	}

	protected String buildClasspaths() {
		StringBuilder sbud = new StringBuilder();
		// Entries are joined with ':' between them. For example, file:/opt/a.jar and
		// file:/opt/b.jar give "/opt/a.jar:/opt/b.jar".
		for (String dependency : this.dependencies) {
			if (sbud.length() > 0) {
				sbud.append(':');
			}
			// The dependencies are the jar gate's URLs; the class path takes their paths.
			sbud.append(URI.create(dependency).getPath());
		}

		return sbud.toString();
	}

	protected String buildScalaExecCommand() {
		throw new UnsupportedOperationException();
	}

	protected String buildPythonExecCommand() {
		throw new UnsupportedOperationException();
	}

	@Override
	protected void operatorDestroy() {
	}

	@Override
	protected void destroyChildren() {
	}

	@Override
	protected void innerOperate() {
		// Blocks until resume() is called
		synchronized (this) {
			while (this.hang) {
				try {
					// On interrupt the flag is restored and the method returns without starting
					// the process.
					this.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
		if (this.process == null) {
			Runtime run = Runtime.getRuntime();
			try {
				this.process = run.exec(this.execCommand);
				getEngineContext().log(this.alias, Level.INFO, String.format("execCommand: %s", this.execCommand),
						null);

				new ProcessStream2Log(this.process, new LogPrinter());
			} catch (IOException e) {
				throw new SengeeRuntimeException(String.format("Run command '%s' failed!", this.execCommand), e);
			}
		}
	}

	@Override
	protected boolean isReady() {
		// The operator is ready while nothing has been launched yet, so innerOperate can start the
		// process, and while that process is still running. It stops being ready once the process
		// has exited.
		if (this.process == null) {
			return true;
		}
		if (this.process.isAlive()) {
			return true;
		}
		return false;
	}

	@Override
	protected void finishOperate(RunningState state, String errorMessage) {
		// The state follows the command's exit: a non-zero exit value is a failure.
		if (state == RunningState.FINISHED && this.process != null && this.process.exitValue() != 0) {
			state = RunningState.FAILURE;
			errorMessage = String.format("Command '%s' exited with %d!", this.execCommand, this.process.exitValue());
		}
		// A failed or otherwise unfinished run kills a still-running child, so the child does not
		// outlive the operator.
		if (state != RunningState.FINISHED && this.process != null && this.process.isAlive()) {
			this.process.destroyForcibly();
		}
		super.finishOperate(state, errorMessage);
	}

	public void markedHang() {
		this.hang = true;
	}

	public void resume() {
		synchronized (this) {
			this.hang = false;
			this.notifyAll();
		}
	}

	protected class ProcessStream2Log {
		protected OutputStreamMonitor inMonitor;
		protected OutputStreamMonitor errMonitor;

		public ProcessStream2Log(Process process, OutputStreamMonitor.OutputListener outputListener) {
			this.inMonitor = new OutputStreamMonitor(process.getInputStream());
			this.inMonitor.setOutputListener(outputListener);

			this.errMonitor = new OutputStreamMonitor(process.getErrorStream());
			this.errMonitor.setOutputListener(outputListener);

			this.inMonitor.start();
			this.errMonitor.start();
		}
	}

	protected class LogPrinter implements OutputStreamMonitor.OutputListener {
		@Override
		public void onOutputLine(String s) {
			EngineContext engineContext = ProgramOperator.this.getEngineContext();
			// Program output is logged under the task id, while the launch message in innerOperate
			// uses the operator alias.
			engineContext.log(engineContext.getTaskId(), Level.INFO, s, null);
		}

	}
}

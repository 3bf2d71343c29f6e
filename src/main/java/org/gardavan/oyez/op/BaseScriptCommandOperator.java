/*
 * Runs a script as an external command whose arguments are three files supplied by the base class.
 * buildCommandLine joins the interpreter, the script's local path and the parameter, data and
 * result file paths with single spaces, and prints the line. getScriptLocalPath asks the engine
 * context for a path already recorded under the script's short name. Only when none exists does it
 * write the classpath resource out.
 */
package org.gardavan.oyez.op;

import java.io.IOException;

import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.util.io.InputStreamUtils;

public abstract class BaseScriptCommandOperator extends BaseCommandOperator {

    /**
     * The interpreter used for every command line; subclasses may assign another.
     */
    protected String scriptCommand = "python";
    /**
     * Classpath resource name of the script; getScriptName derives the short name from it.
     */
    protected String scriptFile;

    public BaseScriptCommandOperator(FlowNodeMetadata operatorMetadata,
                                  FlowNode parent,
                                  EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected String buildCommandLine(String paramFile, String dataFile, String resultFile) {
        String command = String.format("%s %s %s %s %s", scriptCommand, getScriptLocalPath(), paramFile, dataFile, resultFile);
        System.out.println(command);
        return command;
    }

    protected String getScriptLocalPath() {
        String scriptName = getScriptName();
        try {
            String scriptPath = getEngineContext().getScriptPath(scriptName);
            // A null path means nothing is recorded under this name yet. The lookup uses only the
            // stripped name, so two resources with the same short name resolve to one path.
            if (scriptPath == null) {
                scriptPath = getEngineContext().writeOutScript(scriptName,
                        InputStreamUtils
                                .readInputStreamFromResource(scriptFile, getClass().getClassLoader()));
            }
            return scriptPath;
        } catch (IOException e) {
            throw new OperationRuntimeException("Write local script failed!", e);
        }
    }

    /**
     * Strips everything up to the first '/', or if there is none, up to the first ':'. Examples:
     * "scripts/run.py" gives "run.py"; "a/b/c.py" gives "b/c.py"; "cp:run.py" gives "run.py";
     * "cp:a/b.py" gives "b.py", because '/' is checked first.
     */
    protected String getScriptName() {
        int index = scriptFile.indexOf('/');
        if (index == -1) {
            index = scriptFile.indexOf(':');
            if (index == -1) {
                return scriptFile;
            } else {
                return scriptFile.substring(index + 1);
            }
        } else {
            return scriptFile.substring(index + 1);
        }
    }
}

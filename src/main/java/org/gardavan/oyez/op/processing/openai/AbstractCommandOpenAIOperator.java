/*
 * Gives operators that run an external Python script as a command a base for building the command
 * line and finding the script. The script is a classpath resource named by scriptFile. Its local
 * copy is looked up in the engine context under a short name and written out from the resource
 * only when no copy is known yet. Each input stream arrives as a map whose "streamName" and
 * "dataStream" entries give its name and content.
 */
package org.gardavan.oyez.op.processing.openai;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.BaseStreamCommandOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.util.io.InputStreamUtils;

/**
 * 基于命令行脚本的OpenAI算子基类
 *
 */
public abstract class AbstractCommandOpenAIOperator extends BaseStreamCommandOperator {
    // 脚本文件的资源路径
    protected String scriptFile;

    public AbstractCommandOpenAIOperator(final FlowNodeMetadata operatorMetadata, final FlowNode parent,
                                         final EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected void buildFeatureStates() {

    }

    @Override
    protected void operatorInitialize() {
    }

    @Override
    protected void operatorDestroy() {

    }

    @Override
    protected String getStreamName(Map<String, Object> stream) {
        return (String) stream.get("streamName");
    }

    @Override
    protected InputStream getDataStream(Map<String, Object> stream) {
        return (InputStream) stream.get("dataStream");
    }

    /**
     * The arguments follow the local script path in the order parameter file, data file, result
     * file, separated by single spaces.
     */
    protected String buildCommandLine(String paramFile, String dataFile, String resultFile) {
        System.out.println(String.format("python %s %s %s %s", getScriptLocalPath(), paramFile, dataFile, resultFile));
        return String.format("python %s %s %s %s", getScriptLocalPath(), paramFile, dataFile, resultFile);
    }

    /**
     * A non-null path already known to the engine context is reused. Otherwise the resource is
     * read through this class's loader and written out, and the path that comes back is used. An
     * IOException from reading or writing becomes an OperationRuntimeException.
     */
    protected String getScriptLocalPath() {
        String scriptName = getScriptName();
        try {
            String scriptPath = getEngineContext().getScriptPath(scriptName);
            if (scriptPath == null) {
                EngineContext engineContext = (EngineContext) getEngineContext();
                scriptPath = engineContext.writeOutScript(scriptName, InputStreamUtils
                        .readInputStreamFromResource(scriptFile, getClass().getClassLoader()));
            }
            return scriptPath;
        } catch (IOException e) {
            throw new OperationRuntimeException("Write local script failed!", e);
        }
    }

    /**
     * Strips everything up to the first '/', or up to the first ':' when there is no '/'. For
     * example, "scripts/chat.py" gives "chat.py", "res:chat.py" gives "chat.py", "a/b/c.py" gives
     * "b/c.py" because only the first '/' counts, and "chat.py" is returned unchanged.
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

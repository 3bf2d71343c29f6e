/*
 * Writes a per-instance copy of a Python script template and hands back its path as the script
 * location. getScriptLocalPath calls buildTemplate, then storeTemplate. buildTemplate reads the
 * scriptFile resource as text and fills each "@{...}" placeholder from the subclass's
 * getTemplateParameters map. storeTemplate writes the result to a temp file named from a hash of
 * the task and operator ids. Each call re-reads, re-fills and re-stores the template, so parameter
 * changes between calls are picked up.
 */
package org.gardavan.oyez.op;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.gardavan.algox.hash.Murmur3;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.lang.util.PropertyPlaceholder;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.util.io.InputStreamUtils;

public abstract class BasePythonTemplateOperator extends BasePythonOperator {

    public BasePythonTemplateOperator(FlowNodeMetadata operatorMetadata,
                                  FlowNode parent,
                                  EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    protected String getScriptLocalPath() {
        String template = buildTemplate();
        // The returned path is whatever store2Temp reports for the stored instance file.
        return storeTemplate(template);
    }

    protected String buildTemplate() {
        try {
            InputStream templateStream = InputStreamUtils
                    .readInputStreamFromResource(scriptFile, getClass().getClassLoader());
            String template = InputStreamUtils.readAsString(templateStream);
            Map<String, String> templateParams = getTemplateParameters();
            // Placeholders use "@{" as the opening and "}" as the closing delimiter.
            return PropertyPlaceholder
                    .resolvePlaceholders(template, templateParams, "@{", "}");
        } catch (IOException e) {
            throw new OperationRuntimeException(
                    String.format("Read template file '%s' failed!", scriptFile), e);
        }
    }

    protected String storeTemplate(String template) {
        // The task id and operator id are concatenated, so every call for the same operator in the
        // same task yields the same hash and file name, while different operators get different
        // names.
        String prefix = getEngineContext().getTaskId() + getId();
        String hash = Murmur3.strHash128(prefix.getBytes());
        String instanceFile = String.format("T%s_%s", hash, getScriptName());
        // getBytes() encodes with the platform default charset.
        ByteArrayInputStream bais = new ByteArrayInputStream(template.getBytes());
        try {
            return store2Temp(instanceFile, bais, false);
        } catch (IOException e) {
            throw new OperationRuntimeException(
                    String.format("Store template file '%s' failed!", instanceFile), e);
        }
    }

    /**
     * Supplies the values for buildTemplate's placeholder substitution; it is called once per
     * template build.
     */
    protected abstract Map<String, String> getTemplateParameters();
}

/*
 * Builds an operator's command text from a class-path template. buildTemplate loads templateFile
 * and fills its "@{name}" placeholders from getTemplateParameters. storeTemplate then writes the
 * filled text to a temporary file named after the operator and the template. templateFile must be
 * set before either call, since both methods dereference it.
 */
package org.gardavan.oyez.op;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.lang.util.PropertyPlaceholder;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.util.io.InputStreamUtils;

/**
 * 基于命令模版，通过模版来构建算子自己的命令
 */
public abstract class BaseCommandTemplateOperator extends BaseCommandOperator {

    /**
     * A resource location; the part after the first '/' or, when there is none, after the first
     * ':', becomes the stored file name.
     */
    protected String templateFile;

    public BaseCommandTemplateOperator(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    protected String buildTemplate() {
        try {
            InputStream templateStream = InputStreamUtils.readInputStreamFromResource(templateFile,
                    getClass().getClassLoader());
            String template = InputStreamUtils.readAsString(templateStream);
            Map<String, String> templateParams = getTemplateParameters();
            // Only the "@{" and "}" delimiters count as placeholders.
            return PropertyPlaceholder.resolvePlaceholders(template, templateParams,
                    "@{", "}");
        } catch (IOException e) {
            // The IOException is not kept as the cause; only the file name reaches the message.
            throw new OperationRuntimeException(String.format("Read template file '%s' failed!", templateFile));
        }
    }

    protected String storeTemplate(String template) {
        // Example: operator "sum" with templateFile "tpl/run.sh" gives "Tsum_run.sh".
        String instanceFile = String.format("T%s_%s", getOperatorName(), getTemplateFileName());
        ByteArrayInputStream bais = new ByteArrayInputStream(template.getBytes());
        try {
            return store2Temp(instanceFile, bais);
        } catch (IOException e) {
            throw new OperationRuntimeException(String.format("Store template file '%s' failed!", instanceFile));
        }
    }

    protected String getTemplateFileName() {
        // Only the first separator is cut, and '/' is looked for before ':', so "a/b/c.sh" gives
        // "b/c.sh" and "cp:x.sh" gives "x.sh".
        int index = templateFile.indexOf('/');
        if (index == -1) {
            index = templateFile.indexOf(':');
            if (index == -1) {
                return templateFile;
            } else {
                return templateFile.substring(index + 1);
            }
        } else {
            return templateFile.substring(index + 1);
        }
    }

    protected abstract Map<String, String> getTemplateParameters();
}

// Plain stand-in for the platform's prompt template service: templates are JSON files under conf/.
package org.gardavan.sengee.debug;

import java.util.Properties;

import org.gardavan.sengee.opa.PromptTemplateEntry;
import org.gardavan.sengee.service.PromptTemplateService;

/**
 * The template with id X is the file "&lt;dir&gt;/X.json" (param dir, default conf/prompts), a
 * JSON object of named prompts ("prompt", or "prefix", "prompt" and "suffix").
 */
public class PromptTemplateServiceMockup implements PromptTemplateService {
    protected final String dir;

    public PromptTemplateServiceMockup(Properties params) {
        this.dir = params.getProperty("dir", "conf/prompts");
    }

    @Override
    public PromptTemplateEntry getPromptTemplate(String templateId) {
        String text = JsonEntryFiles.read(dir, templateId);
        return text == null ? null : new PromptTemplateEntry(text);
    }
}

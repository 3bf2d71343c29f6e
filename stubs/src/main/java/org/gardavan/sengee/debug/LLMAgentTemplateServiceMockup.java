// Plain stand-in for the platform's agent template service: templates are JSON files under conf/.
package org.gardavan.sengee.debug;

import java.util.Properties;

import com.google.gson.Gson;

import org.gardavan.moo.opa.LLMAgentTemplateEntry;
import org.gardavan.moo.service.LLMAgentTemplateService;

/**
 * The template with id X is the file "&lt;dir&gt;/X.json" (param dir, default conf/agents/templates):
 * userRole, assistantRole, agentRole, llmMessages ([{role, message}]) and tools ([{id}]).
 */
public class LLMAgentTemplateServiceMockup implements LLMAgentTemplateService {
    protected final String dir;

    public LLMAgentTemplateServiceMockup(Properties params) {
        this.dir = params.getProperty("dir", "conf/agents/templates");
    }

    @Override
    public LLMAgentTemplateEntry getLLMAgentTemplate(String templateId) {
        String text = JsonEntryFiles.read(dir, templateId);
        return text == null ? null : new Gson().fromJson(text, LLMAgentTemplateEntry.class);
    }
}

// Stand-in for the maker's LLMAgentTemplateService: only the members this project calls.
package org.gardavan.moo.service;

import org.gardavan.moo.opa.LLMAgentTemplateEntry;

/**
 * Agent (application) templates by id.
 */
public interface LLMAgentTemplateService {
    /**
     * Null when there is no template with that id.
     */
    LLMAgentTemplateEntry getLLMAgentTemplate(String templateId);
}

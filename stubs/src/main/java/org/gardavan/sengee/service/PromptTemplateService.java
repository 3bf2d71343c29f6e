// Stand-in for the maker's PromptTemplateService: only the members this project calls.
package org.gardavan.sengee.service;

import org.gardavan.sengee.opa.PromptTemplateEntry;

/**
 * Prompt templates by id.
 */
public interface PromptTemplateService {
    /**
     * Null when there is no template with that id.
     */
    PromptTemplateEntry getPromptTemplate(String templateId);
}

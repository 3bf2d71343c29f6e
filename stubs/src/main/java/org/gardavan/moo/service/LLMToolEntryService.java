// Stand-in for the maker's LLMToolEntryService: only the members this project calls.
package org.gardavan.moo.service;

import org.gardavan.moo.opa.LLMToolEntry;

/**
 * Agent tools by id.
 */
public interface LLMToolEntryService {
    /**
     * Null when there is no tool with that id.
     */
    LLMToolEntry getLLMTool(String toolId);
}

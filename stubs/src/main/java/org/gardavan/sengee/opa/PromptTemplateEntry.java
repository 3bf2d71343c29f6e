// Stand-in for the maker's PromptTemplateEntry: only the members this project calls.
package org.gardavan.sengee.opa;

/**
 * A prompt template: its text is a JSON object of named prompts.
 */
public class PromptTemplateEntry {
    protected String promptTemplate;

    public PromptTemplateEntry(String promptTemplate) {
        this.promptTemplate = promptTemplate;
    }

    public String getPromptTemplate() {
        return promptTemplate;
    }
}

// Plain stand-in for the platform's agent tool service: tools are JSON files under conf/.
package org.gardavan.sengee.debug;

import java.util.Properties;

import com.google.gson.Gson;

import org.gardavan.moo.opa.LLMToolEntry;
import org.gardavan.moo.service.LLMToolEntryService;

/**
 * The tool with id X is the file "&lt;dir&gt;/X.json" (param dir, default conf/agents/tools): id,
 * name, description and parameters ([{name, type, description}]).
 */
public class LLMToolEntryServiceMockup implements LLMToolEntryService {
    protected final String dir;

    public LLMToolEntryServiceMockup(Properties params) {
        this.dir = params.getProperty("dir", "conf/agents/tools");
    }

    @Override
    public LLMToolEntry getLLMTool(String toolId) {
        String text = JsonEntryFiles.read(dir, toolId);
        return text == null ? null : new Gson().fromJson(text, LLMToolEntry.class);
    }
}

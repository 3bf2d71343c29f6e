/*
 * Holds a static table of ModelEntry objects keyed by model name, filled once when the class
 * loads; getModelEntry returns the matching entry, or null for a name not in the table.
 */
package org.gardavan.oyez.op.moo;

import java.util.HashMap;
import java.util.Map;

import org.gardavan.moo.opa.ModelEntry;

public abstract class OpenAIModelEntries
{
    protected static Map<String, ModelEntry> modelEntryMap;

    static {
        modelEntryMap = new HashMap<String, ModelEntry>();
        modelEntryMap.put("o1-preview", new ModelEntry("o1-preview", 128000, 32769));
        modelEntryMap.put("o1-mini", new ModelEntry("o1-mini", 128000, 65537));
    }

    public static ModelEntry getModelEntry(String modelName)
    {
        return modelEntryMap.get(modelName);
    }
}

// Stand-in for the maker's AbstractOpenAICompletionDescriptor: only the members this project calls.
package org.gardavan.sengee.op.processing.openai;

import java.util.HashMap;
import java.util.Map;

import org.gardavan.configx.parameter.GroupParameter;

/**
 * The completion operators' parameters.
 */
public abstract class AbstractOpenAICompletionDescriptor {
    /**
     * The request's parameters: "model" (default text-davinci-003), and the numbers temperature,
     * top_p, frequency_penalty, presence_penalty (decimals), n and best_of (integers) where given.
     */
    public static Map<String, Object> readCompletionParameters(GroupParameter groupParameter) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("model", groupParameter.getParameterValue("model", "text-davinci-003"));
        for (String name : new String[] {"temperature", "top_p", "frequency_penalty", "presence_penalty"}) {
            String v = groupParameter.getParameterValue(name, "").trim();
            if (!v.isEmpty()) {
                map.put(name, Double.parseDouble(v));
            }
        }
        for (String name : new String[] {"n", "best_of"}) {
            String v = groupParameter.getParameterValue(name, "").trim();
            if (!v.isEmpty()) {
                map.put(name, Integer.parseInt(v));
            }
        }
        return map;
    }
}

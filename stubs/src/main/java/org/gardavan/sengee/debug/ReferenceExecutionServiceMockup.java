// Plain stand-in for the platform's reference execution service (referenced graphs are files under conf/).
package org.gardavan.sengee.debug;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.gardavan.lang.util.PropertyPlaceholder;
import org.gardavan.sengee.exception.SengeeRuntimeException;
import org.gardavan.sengee.service.ProcessGraph;
import org.gardavan.sengee.service.ReferenceExecutionService;

/**
 * The graph an operator references is the file "&lt;graphDir&gt;/&lt;operator id&gt;.xml" (param
 * graphDir, default conf/graphs); each ${name} in it is replaced by the variable of that name.
 * Referenced graphs have no jar dependencies.
 */
public class ReferenceExecutionServiceMockup implements ReferenceExecutionService {
    protected final String graphDir;

    public ReferenceExecutionServiceMockup(Properties params) {
        this.graphDir = params.getProperty("graphDir", "conf/graphs");
    }

    @Override
    public ProcessGraph getProcessGraph(String operatorId, String taskId,
            Map<String, Object> variables) {
        Path file = Paths.get(graphDir, operatorId + ".xml");
        String text;
        try {
            text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new SengeeRuntimeException(String.format(
                    "There is no referenced graph for operator '%s' (%s)!", operatorId, file), e);
        }
        Properties values = new Properties();
        for (Map.Entry<String, Object> entry : variables.entrySet()) {
            if (entry.getValue() != null) {
                values.setProperty(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        String graphXml = PropertyPlaceholder.resolvePlaceholders(text, values);
        return new ProcessGraph() {
            private final Map<String, Set<String>> dependencies = new HashMap<String, Set<String>>();

            @Override
            public String getGraphXml() {
                return graphXml;
            }

            @Override
            public Map<String, Set<String>> getDependencies() {
                return dependencies;
            }
        };
    }
}

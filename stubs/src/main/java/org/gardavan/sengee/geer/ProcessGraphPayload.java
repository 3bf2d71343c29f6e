// Stand-in for the maker's ProcessGraphPayload: only the members this project calls.
package org.gardavan.sengee.geer;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * Payload of a process-graph task: the graph id, the graph XML, the task properties and the jar
 * dependencies grouped by component ("public" feeds the shared loader).
 */
public class ProcessGraphPayload implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String processGraphId;
    protected String processGraph;
    protected Map<String, String> properties;
    protected Map<String, Set<String>> dependencies;

    public ProcessGraphPayload() {
    }

    public String getProcessGraphId() {
        return processGraphId;
    }

    public void setProcessGraphId(String processGraphId) {
        this.processGraphId = processGraphId;
    }

    public String getProcessGraph() {
        return processGraph;
    }

    public void setProcessGraph(String processGraph) {
        this.processGraph = processGraph;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    public Map<String, Set<String>> getDependencies() {
        return dependencies;
    }

    public void setDependencies(Map<String, Set<String>> dependencies) {
        this.dependencies = dependencies;
    }
}

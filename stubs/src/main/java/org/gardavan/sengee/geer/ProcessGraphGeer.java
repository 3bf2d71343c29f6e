// Stand-in for the maker's ProcessGraphGeer: only the members this project calls.
package org.gardavan.sengee.geer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.gardavan.wangee.job.GeeTask;

/**
 * Reads a process-graph task: ids and job type from the GeeTask, the graph, properties and
 * dependencies from its ProcessGraphPayload. The named properties are "devLang", "mainCommand",
 * "mainArchive", "owner", "encrypt" ("true") and "maxExpectedRuntime" (milliseconds).
 */
public class ProcessGraphGeer {
    public static final String PROP_DEV_LANG = "devLang";
    public static final String PROP_MAIN_COMMAND = "mainCommand";
    public static final String PROP_MAIN_ARCHIVE = "mainArchive";
    public static final String PROP_OWNER = "owner";
    public static final String PROP_ENCRYPT = "encrypt";
    public static final String PROP_MAX_EXPECTED_RUNTIME = "maxExpectedRuntime";

    protected GeeTask geeTask;
    protected String processGraphId;
    protected String processGraph;
    protected Map<String, String> properties;
    protected Map<String, Set<String>> dependencies;

    public ProcessGraphGeer(GeeTask geeTask) {
        if (geeTask == null) {
            throw new IllegalArgumentException("geeTask is null!");
        }
        this.geeTask = geeTask;
        Object payload = geeTask.getPayload();
        if (payload instanceof ProcessGraphPayload) {
            ProcessGraphPayload graphPayload = (ProcessGraphPayload) payload;
            processGraphId = graphPayload.getProcessGraphId();
            processGraph = graphPayload.getProcessGraph();
            properties = graphPayload.getProperties();
            dependencies = graphPayload.getDependencies();
        } else if (payload instanceof String) {
            // A bare string payload is the graph XML itself.
            processGraph = (String) payload;
        } else {
            throw new IllegalArgumentException(String.format(
                    "Task '%s' carries no process graph payload (%s)!", geeTask.getTaskId(),
                    payload == null ? "null" : payload.getClass().getName()));
        }
        properties = properties == null ? new HashMap<String, String>()
                : new HashMap<String, String>(properties);
        // Callers remove groups from this map, so it is a private copy.
        Map<String, Set<String>> deps = new HashMap<String, Set<String>>();
        if (dependencies != null) {
            for (Map.Entry<String, Set<String>> entry : dependencies.entrySet()) {
                deps.put(entry.getKey(), entry.getValue() == null ? new HashSet<String>()
                        : new HashSet<String>(entry.getValue()));
            }
        }
        dependencies = deps;
    }

    public GeeTask getGeeTask() {
        return geeTask;
    }

    public String getJobId() {
        return geeTask.getJobId();
    }

    public String getTaskId() {
        return geeTask.getTaskId();
    }

    public String getJobType() {
        return geeTask.getJobType();
    }

    public String getProcessGraphId() {
        return processGraphId;
    }

    public String getProcessGraph() {
        return processGraph;
    }

    public void setProcessGraph(String processGraph) {
        this.processGraph = processGraph;
    }

    /**
     * The task properties; the map is this geer's own.
     */
    public Map<String, String> getProperties() {
        return properties;
    }

    public String getProperty(String key, String defaultValue) {
        String value = properties.get(key);
        return value == null ? defaultValue : value;
    }

    /**
     * Never null; the map is this geer's own, so callers may remove entries.
     */
    public Map<String, Set<String>> getDependencies() {
        return dependencies;
    }

    public String getDevLang() {
        return properties.get(PROP_DEV_LANG);
    }

    public String getMainCommand() {
        return properties.get(PROP_MAIN_COMMAND);
    }

    public String getMainArchive() {
        return properties.get(PROP_MAIN_ARCHIVE);
    }

    public String getOwner() {
        return properties.get(PROP_OWNER);
    }

    public boolean isEncrypt() {
        return Boolean.parseBoolean(properties.get(PROP_ENCRYPT));
    }

    /**
     * Milliseconds the run may take; 0 (the default) means no limit; a value that is not a number is refused.
     */
    public long getMaxExpectedRuntime() {
        String value = properties.get(PROP_MAX_EXPECTED_RUNTIME);
        if (value == null || value.trim().isEmpty()) {
            return 0;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(String.format(
                    "Invalid %s '%s': milliseconds expected!", PROP_MAX_EXPECTED_RUNTIME, value), e);
        }
    }
}

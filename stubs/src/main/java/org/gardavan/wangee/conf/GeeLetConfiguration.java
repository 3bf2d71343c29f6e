// Stand-in for the maker's GeeLetConfiguration: only the members this project calls.
package org.gardavan.wangee.conf;

import java.util.Map;

/**
 * Let settings read from the let's YAML: the tags given to every source, and the loopback port
 * on which the WangeeLet stand-in takes task commands.
 */
public class GeeLetConfiguration {

    public static final int DEFAULT_TASK_PORT = 32570;

    protected Map<String, String> tags;
    protected int taskPort = DEFAULT_TASK_PORT;

    public Map<String, String> getTags() {
        return tags;
    }

    public void setTags(Map<String, String> tags) {
        this.tags = tags;
    }

    public int getTaskPort() {
        return taskPort;
    }

    public void setTaskPort(int taskPort) {
        this.taskPort = taskPort;
    }
}

// Stand-in for the maker's AbstractTenonService: only the members this project calls.
package org.gardavan.morten.component;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.morten.mortise.ContainerContext;

/**
 * A component of a node: an id, its parameters and the node's context. The node calls
 * initialize, start, stop and destroy, which run the subclass's innerXxx.
 */
public abstract class AbstractTenonService {

    protected String id;
    protected GroupParameter parameters;
    protected ContainerContext containerContext;

    public AbstractTenonService(String id, GroupParameter settings,
            ContainerContext containerContext) {
        this.id = id;
        this.parameters = settings != null ? settings : new GroupParameter();
        this.containerContext = containerContext;
    }

    public AbstractTenonService(FlowNodeMetadata flowNodeMetadata,
            ContainerContext containerContext) {
        this(flowNodeMetadata.getId(), flowNodeMetadata.getParameters(), containerContext);
    }

    public String getId() {
        return id;
    }

    public GroupParameter getParameters() {
        return parameters;
    }

    public ContainerContext getContainerContext() {
        return containerContext;
    }

    public void initialize() {
        innerInitialize();
    }

    public void start() {
        innerStart();
    }

    public void stop() {
        innerStop();
    }

    public void destroy() {
        innerDestroy();
    }

    protected abstract void innerInitialize();

    protected abstract void innerStart();

    protected abstract void innerStop();

    protected abstract void innerDestroy();
}

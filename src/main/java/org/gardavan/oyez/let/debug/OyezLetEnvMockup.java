/*
 * Container service that, when initialized, puts mockup implementations of the jar dependency
 * service and the process running service into the container context. Code that needs those
 * services can then run without the real ones. Start, stop and destroy do nothing, so
 * initialization is the only step with any effect.
 */
package org.gardavan.oyez.let.debug;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.morten.component.AbstractTenonService;
import org.gardavan.morten.exception.MortenRuntimeException;
import org.gardavan.morten.exception.MortenServiceException;
import org.gardavan.morten.mortise.ContainerContext;
import org.gardavan.sengee.debug.ProcessRunningServiceMockup;
import org.gardavan.sengee.jg.JarDependencyService;
import org.gardavan.sengee.jg.JarDependencyServiceMockup;
import org.gardavan.sengee.service.ProcessRunningService;

public class OyezLetEnvMockup extends AbstractTenonService {

    /**
     * Both constructors only pass their arguments to the base service, and this class keeps no
     * state of its own.
     */
    public OyezLetEnvMockup(FlowNodeMetadata flowNodeMetadata,
            ContainerContext containerContext) {
        super(flowNodeMetadata, containerContext);
    }

    public OyezLetEnvMockup(String id, GroupParameter settings,
            ContainerContext containerContext) {
        super(id, settings, containerContext);
    }

    @Override
    protected void innerStart() {
    }

    @Override
    protected void innerStop() {
    }

    // Registers mockup services so the let can run without a real environment
    @Override
    protected void innerInitialize() {
        try {
            getContainerContext().registService(JarDependencyService.class,
                    new JarDependencyServiceMockup());
            getContainerContext().registService(ProcessRunningService.class,
                    new ProcessRunningServiceMockup());
        } catch (MortenServiceException e) {
            // A checked registration failure is rethrown unchecked, with the original kept as the
            // cause, because this override declares no checked exceptions.
            throw new MortenRuntimeException(e.getMessage(), e);
        }
    }

    @Override
    protected void innerDestroy() {
    }
}

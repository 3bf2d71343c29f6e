/*
 * Base for operators that publish bytes to a message topic. presetAttributes reads the topic name
 * on top of the byte-output setup. operatorInitialize, after the parent's initialization, reports
 * that topic as a channel output attributed to the upstream operator. getServiceSettings fetches
 * the configured service's settings by id.
 */
package org.gardavan.oyez.op.output.event;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.op.output.bytes.AbstractBytesOutput;
import org.gardavan.sengee.io.IOType;
import org.gardavan.sengee.io.MediaType;
import org.gardavan.sengee.op.output.event.AbstractMessageOutputDescriptor;
import org.gardavan.sengee.util.OpParameterHelper;

public abstract class AbstractMessageOutput extends AbstractBytesOutput
{
    protected String topicName;

    public AbstractMessageOutput(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext)
    {
        super(operatorMetadata, parent, engineContext);
    }

    protected void buildFeatureStates()
    {
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter)
    {
        super.presetAttributes(groupParameter);
        // Runs after the parent's setup, so topicName is ready before operatorInitialize reports
        // it.
        topicName = groupParameter.getParameterValue(AbstractMessageOutputDescriptor.PARAM_TOPIC);
    }

    @Override
    protected void operatorInitialize()
    {
        super.operatorInitialize();
        // Depends on presetAttributes having already set topicName; otherwise a null channel name
        // is reported.
        reportIOAction();
    }

    protected GroupParameter getServiceSettings()
    {
        GroupParameter groupParameter = settingsService.getSettings(settingServiceParameter.getServiceId());
        OpParameterHelper.stripOffTabParameter(groupParameter);
        return groupParameter;
    }

    protected void reportIOAction()
    {
        // Uses the first upstream node's id; getFrom must hold at least one node, or next throws
        // NoSuchElementException.
        String fromOpId = getFrom().iterator().next().getId();
        super.reportIOAction(fromOpId, IOType.OUTPUT, MediaType.CHANNEL, MediaType.CHANNEL.name(), topicName, null, -1,
                -1L);
    }
}

/*
 * Base for operators that read messages from channels. presetAttributes captures the
 * setting-service group and stream metadata from the operator parameters. operatorInitialize then
 * looks up the SettingsService from the engine context and reports each subscribed topic as a
 * channel input. getServiceSettings later fetches that service's settings by id. The service
 * reference also serves as an initialized flag, so initialization does its work once until
 * operatorDestroy clears it.
 */
package org.gardavan.oyez.op.input.event;

import java.util.List;
import java.util.Map;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.BaseInputOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.io.IOType;
import org.gardavan.sengee.io.MediaType;
import org.gardavan.sengee.op.SengeeOperatorConstants;
import org.gardavan.sengee.op.input.event.AbstractMessageInputDescriptor;
import org.gardavan.sengee.op.util.ColumnSetMetadataLibrary;
import org.gardavan.sengee.opa.SettingServiceParameter;
import org.gardavan.sengee.service.SettingsService;
import org.gardavan.sengee.util.OpParameterHelper;

public abstract class AbstractMessageInput extends BaseInputOperator
{
    protected SettingServiceParameter settingServiceParameter;
    protected SettingsService settingsService;
    protected Map<String, Object> streamMetas;

    public AbstractMessageInput(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext)
    {
        super(operatorMetadata, parent, engineContext);
    }

    /**
     * Reads from the inherited parameters rather than the passed group; settingServiceParameter
     * stays unset when no setting-service group exists, and getServiceSettings relies on it being
     * set.
     */
    protected void presetAttributes(GroupParameter groupParameter)
    {
        GroupParameter dataSourceParameter = (GroupParameter) parameters
                .getParameter(SengeeOperatorConstants.PARAM_SETTING_SERVICE);
        if (dataSourceParameter != null)
        {
            settingServiceParameter = new SettingServiceParameter(dataSourceParameter);
        }
        streamMetas = AbstractMessageInputDescriptor.readStreamMetas(parameters);
    }

    protected ColumnSetMetadata createColumnSetMetadata()
    {
        return ColumnSetMetadataLibrary.createDataStreamMetadata();
    }

    protected void buildFeatureStates()
    {
    }

    protected void operatorInitialize()
    {
        // A non-null service means initialization already ran, so the lookup and IO reporting are
        // skipped and topics are not reported twice.
        if (settingsService != null)
        {
            return;
        }
        EngineContext engineContext = (EngineContext) flowContext;
        settingsService = (SettingsService) engineContext.lookupService(SettingsService.class);
        reportIOActions();
    }

    protected GroupParameter getServiceSettings()
    {
        // Requires operatorInitialize to have set the service and presetAttributes to have found a
        // setting-service group.
        GroupParameter groupParameter = settingsService.getSettings(settingServiceParameter.getServiceId());
        OpParameterHelper.stripOffTabParameter(groupParameter);
        return groupParameter;
    }

    protected void reportIOActions()
    {
        List<String> topics = getSubscribedTopics();
        // Each topic returned by the subclass yields one channel input report; an empty list
        // reports nothing.
        for (String topic : topics)
        {
            reportIOAction(topic);
        }
    }

    protected abstract List<String> getSubscribedTopics();

    protected void operatorDestroy()
    {
        if (settingsService == null)
        {
            return;
        }
        // Clearing the reference lets a later operatorInitialize look the service up and report
        // the topics again.
        settingsService = null;
    }

    protected void reportIOAction(String channelName)
    {
        // An input has no upstream operator, so the source id is null, and -1 is passed for both
        // numeric arguments.
        super.reportIOAction(null, IOType.INPUT, MediaType.CHANNEL, MediaType.CHANNEL.name(), channelName, null, -1, -1L);
    }
}

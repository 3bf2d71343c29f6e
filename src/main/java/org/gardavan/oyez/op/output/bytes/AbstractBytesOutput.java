/*
 * Base for byte-output operators that holds the configured setting service and the SettingsService
 * used to read its settings. presetAttributes wraps the setting-service parameter,
 * operatorInitialize looks up SettingsService in the engine context, and operatorDestroy drops it
 * again.
 */
package org.gardavan.oyez.op.output.bytes;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.BaseOutputOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.op.SengeeOperatorConstants;
import org.gardavan.sengee.opa.SettingServiceParameter;
import org.gardavan.sengee.service.SettingsService;

public abstract class AbstractBytesOutput extends BaseOutputOperator {
    protected SettingServiceParameter settingServiceParameter;
    protected SettingsService settingsService;

    public AbstractBytesOutput(FlowNodeMetadata operatorMetadata,
            FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        // checkAndGetParameter fetches the group stored under PARAM_SETTING_SERVICE; subclasses
        // read the service id from the wrapper.
        GroupParameter dataSourceParameter = (GroupParameter) parameters
                .checkAndGetParameter(SengeeOperatorConstants.PARAM_SETTING_SERVICE);
        this.settingServiceParameter = new SettingServiceParameter(
                dataSourceParameter);
    }

    @Override
    protected void buildFeatureStates() {

    }

    @Override
    protected void operatorInitialize() {
        // A second initialize call keeps the service already looked up.
        if (settingsService != null) {
            return;
        }
        // flowContext is cast to EngineContext to reach lookupService.
        EngineContext engineContext = (EngineContext) (flowContext);
        this.settingsService = (SettingsService) engineContext
                .lookupService(SettingsService.class);
    }

    @Override
    protected void operatorDestroy() {
        if (settingsService == null) {
            return;
        }
        this.settingsService = null;
    }
}

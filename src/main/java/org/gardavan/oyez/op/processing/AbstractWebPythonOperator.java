/*
 * Gives Python operators the same proxy and OAuth2 setup as the web operator base, and exposes the
 * results as running parameters. presetAttributes keeps the setting-service and auth parameters,
 * and operatorInitialize looks up the services and fills httpProxy and authSettings before the
 * base initialisation runs. getRunningParameters then turns these fields into account, token and
 * proxy entries. operatorDestroy clears the looked-up services after the base has been destroyed.
 */
package org.gardavan.oyez.op.processing;

import java.util.HashMap;
import java.util.Map;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.footstone.auth.AuthSettingsService;
import org.gardavan.footstone.auth.oauth2.OAuth2AuthSettings;
import org.gardavan.footstone.auth.utils.AuthSettingsServiceParameter;
import org.gardavan.footstone.auth.utils.AuthSettingsServiceUtils;
import org.gardavan.oyez.op.BasePythonOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.op.SengeeOperatorConstants;
import org.gardavan.sengee.opa.SettingServiceParameter;
import org.gardavan.sengee.service.SettingsService;
import org.gardavan.sengee.util.OpParameterHelper;
import org.gardavan.sengee.util.SettingsServiceHelper;
import org.gardavan.util.http.HttpProxy;

/**
 * 基于网络请求的PYTHON操作器
 *
 */
public abstract class AbstractWebPythonOperator extends BasePythonOperator
{
    /**
     * Present only when the operator's parameters hold the setting-service group; its service id
     * selects the proxy settings.
     */
    protected SettingServiceParameter settingServiceParameter;
    protected SettingsService settingsService;
    protected AuthSettingsServiceParameter authSettingsServiceParameter;
    protected AuthSettingsService authSettingsService;
    /**
     * Stays null unless an auth service id is configured, and its account name and token feed
     * getRunningParameters.
     */
    protected OAuth2AuthSettings authSettings;
    /**
     * Stays null unless a setting service id is configured; getRunningParameters uses only its
     * address and port.
     */
    protected HttpProxy httpProxy;

    public AbstractWebPythonOperator(FlowNodeMetadata operatorMetadata,
            FlowNode parent, EngineContext engineContext)
    {
        super(operatorMetadata, parent, engineContext);
    }

    /**
     * The setting-service group is read from the operator's own parameters, while the auth
     * parameter is read from the given group.
     */
    protected void presetAttributes(GroupParameter groupParameter)
    {
        GroupParameter httpProxyParameter = (GroupParameter) parameters
                .getParameter(SengeeOperatorConstants.PARAM_SETTING_SERVICE);
        if (httpProxyParameter != null) {
            settingServiceParameter = new SettingServiceParameter(
                    httpProxyParameter);
        }
        authSettingsServiceParameter = AuthSettingsServiceUtils
                .readAuthServiceParameter(groupParameter);
    }

    protected void buildFeatureStates()
    {

    }

    /**
     * The port entry must be an Integer, or the cast throws a ClassCastException.
     */
    protected void initHttpProxyService(GroupParameter settingParameter)
    {
        Map<String, Object> proxyParams = SettingsServiceHelper
                .getProxyServiceSettings(settingParameter);
        httpProxy = new HttpProxy((String) proxyParams.get("address"),
                (Integer) proxyParams.get("port"),
                (String) proxyParams.get("protocol"),
                (String) proxyParams.get("user"),
                (String) proxyParams.get("password"));
    }

    @Override
    protected void operatorInitialize()
    {
        // This skips only when an auth service has already been looked up, and then
        // super.operatorInitialize is skipped too.
        if (authSettingsService != null) {
            return;
        }

        EngineContext engineContext = (EngineContext) this.flowContext;
        if (settingServiceParameter != null) {
            settingsService = engineContext
                    .lookupService(SettingsService.class);
            if (settingServiceParameter.getServiceId() != null) {
                GroupParameter proxyParameter = settingsService
                        .getSettings(settingServiceParameter.getServiceId());
                // The tab wrapper is removed before SettingsServiceHelper reads the proxy entries.
                OpParameterHelper.stripOffTabParameter(proxyParameter);
                initHttpProxyService(proxyParameter);
            }
        }
        if (authSettingsServiceParameter != null) {
            authSettingsService = engineContext
                    .lookupService(AuthSettingsService.class);
            if (authSettingsServiceParameter.getServiceId() != null) {
                authSettings = (OAuth2AuthSettings) authSettingsService
                        .getSettings(authSettingsServiceParameter.getServiceId());
            }
        }
        // The base runs last, so httpProxy and authSettings are already set for anything it
        // starts.
        super.operatorInitialize();
    }

    @Override
    protected void operatorDestroy()
    {
        // The base is destroyed whether or not the auth service was looked up.
        super.operatorDestroy();
        // These references are cleared unconditionally, unlike in the web operator base.
        authSettingsService = null;
        settingsService = null;
    }

    public Map<String, Object> getRunningParameters()
    {
        Map<String, Object> runningParameters = new HashMap<>();
        // Account and token are added only when authSettings is set, which happens only when an
        // auth service id is configured.
        if (authSettings != null) {
            runningParameters.put("account", authSettings.getAccountName());
            runningParameters.put("token", authSettings.getAccessToken());
        }
        if (httpProxy != null) {
            String proxy = String.format("http://%s:%d",
                    httpProxy.getAddress(), httpProxy.getPort());
            runningParameters.put("http_proxy", proxy);
            runningParameters.put("https_proxy", proxy);
        }
        return runningParameters;
    }
}

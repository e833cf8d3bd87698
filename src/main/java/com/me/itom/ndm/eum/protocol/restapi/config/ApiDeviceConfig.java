/*
 * Bundles one device type's parsed template, its discovery operation and its monitor operations by
 * name, with two mutable fields that tasks fill in. The provider keeps one instance per device
 * type, so additionalProps and onDemandApiRequestKeys set during one task are seen by every later
 * task of that type.
 */
package com.me.itom.ndm.eum.protocol.restapi.config;

import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * One device type's template, kept across tasks along with the latest additional props and
 * on-demand API keys.
 */
public class ApiDeviceConfig {

    private final String deviceType;
    private final String authType;
    /**
     * True only when the template attribute reads "true", ignoring case, as Boolean.parseBoolean
     * decides.
     */
    private final boolean appendAPICredentialDetails;
    private final AbstractApiDcConfig discoveryConfig;
    private final Map<String, AbstractApiDcConfig> monitorConfigMap;
    /**
     * Starts as an empty table, not null. setAdditionalProps replaces the whole table, while
     * addAdditionalProps adds one named table to the current one.
     */
    private Properties additionalProps = new Properties();
    /**
     * Null until a task sets it.
     */
    private List<String> onDemandApiRequestKeys;

    public ApiDeviceConfig(String deviceType, String authType, boolean appendAPICredentialDetails,
                           AbstractApiDcConfig discoveryConfig, Map<String, AbstractApiDcConfig> monitorConfigMap) {
        this.deviceType = deviceType;
        this.authType = authType;
        this.appendAPICredentialDetails = appendAPICredentialDetails;
        this.discoveryConfig = discoveryConfig;
        this.monitorConfigMap = monitorConfigMap;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getAuthType() {
        return authType;
    }

    public boolean isAppendAPICredentialDetails() {
        return appendAPICredentialDetails;
    }

    public AbstractApiDcConfig getDiscoveryConfig() {
        return discoveryConfig;
    }

    public Map<String, AbstractApiDcConfig> getMonitorConfigMap() {
        return monitorConfigMap;
    }

    public Properties getAdditionalProps() {
        return additionalProps;
    }

    public void setAdditionalProps(Properties additionalProps) {
        this.additionalProps = additionalProps;
    }

    public void addAdditionalProps(String key, Properties tableProps) {
        additionalProps.put(key, tableProps);
    }

    public List<String> getOnDemandApiRequestKeys() {
        return onDemandApiRequestKeys;
    }

    public void setOnDemandApiRequestKeys(List<String> onDemandApiRequestKeys) {
        this.onDemandApiRequestKeys = onDemandApiRequestKeys;
    }
}

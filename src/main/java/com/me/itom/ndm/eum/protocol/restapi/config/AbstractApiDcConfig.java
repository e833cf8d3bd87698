package com.me.itom.ndm.eum.protocol.restapi.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * One operation of a device type, its discovery or a monitor, and the rows of its last leaf level.
 */
public abstract class AbstractApiDcConfig {

    private final String executionCount;
    private final List<String> preProps;
    private final List<ApiConfig> apis;
    private Properties responseProps = new Properties();

    protected AbstractApiDcConfig(String executionCount, List<String> preProps, List<ApiConfig> apis) {
        this.executionCount = executionCount;
        this.preProps = preProps;
        this.apis = apis;
    }

    public List<ApiConfig> getApis() {
        return apis;
    }

    public String getExecutionCount() {
        return executionCount;
    }

    public Properties getResponseProps() {
        return responseProps;
    }

    /**
     * The top-level APIs whose ids are among the keys.
     */
    public List<ApiConfig> getOnDemandApis(List<String> onDemandApiRequestKeys) {
        List<ApiConfig> onDemandApis = new ArrayList<>();
        for (ApiConfig api : apis) {
            if (onDemandApiRequestKeys.contains(api.getId())) {
                onDemandApis.add(api);
            }
        }
        return onDemandApis;
    }

    /**
     * For each pre-prop table, that table of the props' preLoadDataProps, under its own name.
     */
    public Properties loadPreProps(Properties props) {
        Properties preLoadDataProps = (Properties) props.get("preLoadDataProps");
        Properties loadedPreProps = new Properties();
        for (String table : preProps) {
            loadedPreProps.put(table, preLoadDataProps.get(table));
        }
        return loadedPreProps;
    }

    public void resetAllApiPreviousResponse(List<ApiConfig> apis) {
        for (ApiConfig api : apis) {
            resetApiPreviousResponse(api);
        }
    }

    public void resetApiPreviousResponse(ApiConfig api) {
        api.setPreviousResponse(null, null);
    }

    public void parseAndLoadTableProps(ApiConfig api, Properties targetProps) {
        List<Properties> rows = api.parseRows();
        for (int i = 0; i < rows.size(); i++) {
            targetProps.put("ROW_" + i, rows.get(i));
        }
    }

    /**
     * Builds the rows afresh: row i of every API is merged into row i.
     */
    public void parseAndLoadTableProps(List<ApiConfig> apis) {
        responseProps = new Properties();
        for (ApiConfig api : apis) {
            List<Properties> rows = api.parseRows();
            for (int i = 0; i < rows.size(); i++) {
                ((Properties) responseProps.computeIfAbsent("ROW_" + i, key -> new Properties())).putAll(rows.get(i));
            }
        }
    }
}

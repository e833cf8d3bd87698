package com.me.itom.ndm.eum.protocol.restapi.config;

import java.util.List;

/**
 * The operation config that the template provider creates for discovery and for each monitor.
 */
public class ApiDcConfig extends AbstractApiDcConfig {

    public ApiDcConfig(String executionCount, List<String> preProps, List<ApiConfig> apis) {
        super(executionCount, preProps, apis);
    }
}

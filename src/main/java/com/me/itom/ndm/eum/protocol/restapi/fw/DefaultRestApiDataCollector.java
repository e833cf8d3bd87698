/*
 * Collects data from a device's REST APIs, as the device's template configuration describes them,
 * and returns the rows as XML. Both discovery and data collection follow the same steps: they
 * resolve the ApiDeviceConfig, build a RestApiBuilder from the credential details and ask
 * preProcessRequest whether to go on. They then run executeProcess and pass its status to
 * processRequest. executeProcess seeds the request properties from stored tables and may repeat
 * the API run once per row of one table. It walks the API tree recursively, so each row of an
 * outer API's response drives its inner APIs. Responses at leaf levels become DCProperties rows,
 * which are returned together with the request properties built up during the run.
 */
package com.me.itom.ndm.eum.protocol.restapi.fw;

import com.me.itom.ndm.eum.fw.AbstractDataCollector;
import com.me.itom.ndm.eum.fw.DCProperties;
import com.me.itom.ndm.eum.fw.DCStatusCode;
import com.me.itom.ndm.eum.fw.DiscoveryInterface;
import com.me.itom.ndm.eum.fw.EUMConstants;
import com.me.itom.ndm.eum.fw.EUMException;
import com.me.itom.ndm.eum.fw.EUMUtil;
import com.me.itom.ndm.eum.protocol.restapi.config.AbstractApiDcConfig;
import com.me.itom.ndm.eum.protocol.restapi.config.ApiConfig;
import com.me.itom.ndm.eum.protocol.restapi.config.ApiDeviceConfig;
import com.me.itom.ndm.eum.protocol.restapi.xmlparser.RestApiConfigConstants;
import com.me.itom.ndm.eum.protocol.restapi.xmlparser.RestApiTemplateProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

public class DefaultRestApiDataCollector extends AbstractDataCollector {

    /**
     * Runs the discovery API set, which is chosen by passing a null monitor name. When
     * preProcessRequest gives anything but PROCEED, only a CREDENTIAL_FAILURE status is returned.
     * Otherwise the map holds xmlResponse, additionalProps and status.
     */
    @Override
    public HashMap doDiscovery(Hashtable objectDetails) throws EUMException {
        HashMap monitorDetails = new HashMap();
        ApiDeviceConfig apiDeviceConfig = getDeviceConfig(objectDetails);
        List<String> onDemandApiRequestKeys = (List<String>) objectDetails.getOrDefault("onDemandApiRequestKeys", new ArrayList());
        // executeProcess reads these keys only when a monitor name is given, so here they leave
        // the discovery API list unchanged.
        apiDeviceConfig.setOnDemandApiRequestKeys(onDemandApiRequestKeys);
        // isDataCollection is false, so collectMachineName never replaces the credential host name
        // during discovery.
        RestApiBuilder restApiBuilder = createRestApiBuilder(objectDetails, false, apiDeviceConfig);
        DiscoveryInterface.Operation operation =  preProcessRequest(objectDetails, apiDeviceConfig, monitorDetails, DiscoveryInterface.TaskType.DISCOVERY);

        if (operation == DiscoveryInterface.Operation.PROCEED) {
            List<DCProperties> dcPropsList = new ArrayList<>();
            Properties toBeSend            = new Properties();
            DCStatusCode status            = executeProcess(restApiBuilder, apiDeviceConfig, null, toBeSend, dcPropsList);
            // The operation returned here is ignored, so discovery never retries.
            processRequest(objectDetails, apiDeviceConfig, monitorDetails, status, DiscoveryInterface.TaskType.DISCOVERY);
            monitorDetails.put("xmlResponse",EUMUtil.convertPropsListToXML(dcPropsList));
            monitorDetails.put("additionalProps",toBeSend);
            monitorDetails.put("status",status.getCode());
        } else {
            monitorDetails.put("status", DCStatusCode.CREDENTIAL_FAILURE.getCode());
        }
        return monitorDetails;

    }

    /**
     * Unlike discovery, this method adds no status of its own when preProcessRequest does not
     * return PROCEED; whatever preProcessRequest put into monitorDetails is returned as is.
     */
    @Override
    public HashMap doDataCollection(Hashtable objectDetails) throws EUMException {
        HashMap<String, Object> monitorDetails = new HashMap<>();
        ApiDeviceConfig apiDeviceConfig = getDeviceConfig(objectDetails);
        apiDeviceConfig.setAdditionalProps((Properties)objectDetails.getOrDefault("additionalProps",new Properties()));
        RestApiBuilder restApiBuilder = createRestApiBuilder(objectDetails, true, apiDeviceConfig);
        DiscoveryInterface.Operation operation =  preProcessRequest(objectDetails, apiDeviceConfig, monitorDetails, DiscoveryInterface.TaskType.DC);
        if (operation == DiscoveryInterface.Operation.PROCEED) {
            // PDProps, MOProps and preLoadDataProps are added only after preProcessRequest, as
            // one-row tables that executeProcess copies into the request properties.
            setAdditionalProps(apiDeviceConfig, objectDetails);
            String monitorName         = (String) objectDetails.get("monitorName");
            // An unknown monitor name ends the call with MONITOR_NOT_CONFIGURED_IN_EUM, and no API
            // is sent.
            if (!apiDeviceConfig.getMonitorConfigMap().containsKey(monitorName)) {
                monitorDetails.put("status", DCStatusCode.MONITOR_NOT_CONFIGURED_IN_EUM.getCode());
            } else {
                List<DCProperties> dcPropsList = new ArrayList<>();
                Properties toBeSend            = new Properties();
                DCStatusCode status            = executeProcess(restApiBuilder, apiDeviceConfig, monitorName, toBeSend, dcPropsList);
                operation = processRequest(objectDetails, apiDeviceConfig, monitorDetails, status, DiscoveryInterface.TaskType.DC);
                // There is at most one retry. It reuses toBeSend; the rows gathered by the first
                // attempt are dropped so that each row is returned once.
                if (operation == DiscoveryInterface.Operation.RETRY) {
                    dcPropsList.clear();
                    // The retry's status replaces the first one and is not passed to
                    // processRequest again.
                    status = executeProcess(restApiBuilder, apiDeviceConfig, monitorName, toBeSend, dcPropsList);
                }
                monitorDetails.put("xmlResponse", EUMUtil.convertPropsListToXML(dcPropsList));
                monitorDetails.put("additionalProps",toBeSend);
                monitorDetails.put("status", status.getCode());
            }
        }
        return monitorDetails;
    }

    /**
     * After the base checks, a template that asks for credential details to be appended must have
     * credentialDetails with both port and protocol. createRestApiBuilder reads these without
     * guarding them. The host name is not checked here.
     */
    @Override
    protected void validateConfig(Hashtable objectDetails) throws EUMException {
        super.validateConfig(objectDetails);
        ApiDeviceConfig apiDeviceConfig = getDeviceConfig(objectDetails);
        if (apiDeviceConfig.isAppendAPICredentialDetails()){
            Properties credentialDetails   = (Properties) objectDetails.get("credentialDetails");
            if (credentialDetails == null || !credentialDetails.containsKey("port") || !credentialDetails.containsKey("protocol")){
                EUMUtil.throwEUMException("Credential details are missing or incomplete");
            }
        }
    }

    /**
     * The device config is looked up by deviceType together with the dcXML template text. Both
     * methods above change the returned object through its setters.
     */
    private ApiDeviceConfig getDeviceConfig(Hashtable objectDetails) throws EUMException {
        String deviceType = (String) objectDetails.get("deviceType");
        String dcXML =  (String) objectDetails.get("dcXML");
        return RestApiTemplateProvider.getInstance().getDeviceConfigMap(deviceType,dcXML);

    }

    /**
     * Any exception, such as a non-numeric timeout or a missing apiKey (Properties rejects null
     * keys), is logged and thrown on as an EUMException.
     */
    private RestApiBuilder createRestApiBuilder(Hashtable objectDetails, boolean isDataCollection, ApiDeviceConfig apiDeviceConfig) throws EUMException {
        // When credentialDetails is null, only the additional props and the proxy are applied,
        // unless the template asks for credentials to be appended. In that case reading them
        // throws, and the error is reported as an EUMException.
        try {
            Properties credentialDetails = (Properties) objectDetails.get("credentialDetails");
            Properties additionalProps = (Properties) objectDetails.getOrDefault("additionalProps",new Properties());

            if (credentialDetails != null && !credentialDetails.isEmpty()){
                RestApiConfigConstants.AuthenticationType authenticationType = RestApiConfigConstants.AuthenticationType.fromString(apiDeviceConfig.getAuthType());

                // For API-based authentication the key and value pair becomes a one-row table. For
                // example, apiKey "X-Token" with apiValue "abc" gives
                // additionalProps.apiKeyDetails = {ROW_0: {X-Token: abc}}.
                if(authenticationType == RestApiConfigConstants.AuthenticationType.API_BASED) {
                    Properties apiDetails = new Properties();
                    Properties credentialProps = new Properties();
                    credentialProps.put(credentialDetails.get("apiKey"), credentialDetails.get("apiValue"));
                    apiDetails.put("ROW_0", credentialProps);
                    additionalProps.put("apiKeyDetails", apiDetails);
                    // The map is stored back because getOrDefault may have supplied a fresh one
                    // that objectDetails did not yet hold.
                    objectDetails.put("additionalProps", additionalProps);
                }

            }

            apiDeviceConfig.setAdditionalProps(additionalProps);
            RestApiBuilder restApiBuilder = new RestApiBuilder();
            if (apiDeviceConfig.isAppendAPICredentialDetails()){
                String hostname = (String) credentialDetails.get("hostName");
                // During data collection, a non-null collectMachineName takes the place of the
                // credential hostName as the target host.
                if (isDataCollection && objectDetails.containsKey("collectMachineName") && objectDetails.get("collectMachineName")!=null){
                    hostname = (String) objectDetails.get("collectMachineName");
                }

                String port     = (String) credentialDetails.get("port");
                String protocol = (String) credentialDetails.get("protocol");
                restApiBuilder.setCredentialDetails(hostname,port,protocol,"");
                String timeOut = (String) credentialDetails.get("timeout");
                if (timeOut != null) {
                    restApiBuilder.setTimeout(Integer.parseInt(timeOut));
                }
            }else if(credentialDetails != null){
                String timeOut = (String) credentialDetails.get("timeout");
                if (timeOut != null) {
                    restApiBuilder.setTimeout(Integer.parseInt(timeOut));
                }
            }
            restApiBuilder.setProxyProperties(EUMUtil.getProxyProperties());

            return restApiBuilder;
        } catch (Exception e){
            EUMConstants.LOGERR.log(Level.SEVERE,"DefaultRestApiDataCollector.createRestApiBuilder() :: Exception when creating REST API instance builder :: ",e);
            EUMUtil.throwEUMException("Credential details cannot be used :: " + e);
        }
        return null;
    }

    /**
     * Wraps PDProps and MOProps each under ROW_0, so that applyTableLevelProps copies their
     * entries into the request. If either is absent from objectDetails, put throws
     * NullPointerException, because Properties rejects null values.
     */
    private void setAdditionalProps(ApiDeviceConfig deviceConfig, Hashtable objectDetails) {
        Properties pDProps = new Properties();
        pDProps.put("ROW_0", objectDetails.get("PDProps"));
        deviceConfig.addAdditionalProps("PDProps", pDProps);

        Properties mOProps = new Properties();
        mOProps.put("ROW_0", objectDetails.get("MOProps"));
        deviceConfig.addAdditionalProps("MOProps", mOProps);

        Properties preLoadDataProps = (Properties) objectDetails.get("preLoadDataProps");
        deviceConfig.addAdditionalProps("preLoadDataProps",preLoadDataProps);
    }

    /**
     * Works on a copy of the config's additional props, so that loaded pre-props do not enter the
     * config. Returns the first status that is not a success. Any exception is logged and turned
     * into DATA_COLLECTION_FAILURE.
     */
    private DCStatusCode executeProcess(RestApiBuilder builder, ApiDeviceConfig apiDeviceConfig, String monitorName, Properties toBeSend, List<DCProperties> dcProps){

        try{
            // clone copies only the top-level map; the nested row tables stay shared with the
            // config.
            Properties previousProps = (Properties) apiDeviceConfig.getAdditionalProps().clone();

            AbstractApiDcConfig operationConfig;

            if (monitorName  != null){
                operationConfig = apiDeviceConfig.getMonitorConfigMap().get(monitorName);
            } else {
                operationConfig = apiDeviceConfig.getDiscoveryConfig();
            }
            List<ApiConfig> apis                      = operationConfig.getApis();
            // When on-demand request keys are set, a monitor's full API list is replaced by the
            // subset that getOnDemandApis picks.
            if (monitorName != null && apiDeviceConfig.getOnDemandApiRequestKeys() != null && !apiDeviceConfig.getOnDemandApiRequestKeys().isEmpty()){
                apis = operationConfig.getOnDemandApis(apiDeviceConfig.getOnDemandApiRequestKeys());
            }
            // The execution count is either "1" for a single pass or the key of a table whose rows
            // each trigger a full run. For example, "devices" with ROW_0 to ROW_2 gives three
            // runs.
            String outerLoopExecutionCount            = operationConfig.getExecutionCount();

            loadPreProps(previousProps, operationConfig);
            int loopCount = getLoopCount(previousProps, outerLoopExecutionCount);
            // Other tables contribute their first row once, before any looping starts.
            applyTableLevelProps(toBeSend,previousProps,outerLoopExecutionCount);
            Properties mainLevelProps = (Properties) previousProps.get(outerLoopExecutionCount);
            if (!outerLoopExecutionCount.equals("1") && mainLevelProps != null && !mainLevelProps.isEmpty()) {
                for (int i = 0; i < loopCount; i++) {
                    // Rows are read as ROW_0 up to ROW_(size-1), so the keys must run without
                    // gaps. A missing row makes putAll throw, and the run ends as a failure. Keys
                    // from an earlier row remain in toBeSend unless a later row overwrites them.
                    toBeSend.putAll((Properties) mainLevelProps.get("ROW_" + i));
                    DCStatusCode status = hitAndCollectData(apis,builder,operationConfig,toBeSend,dcProps);
                    if (DCStatusCode.DATA_COLLECTION_SUCCESS != status){
                        return status;
                    }
                }
            } else {
                DCStatusCode status = hitAndCollectData(apis,builder,operationConfig,toBeSend,dcProps);
                if (DCStatusCode.DATA_COLLECTION_SUCCESS != status){
                    return status;
                }
            }

        }catch (Exception e){
            EUMConstants.LOGERR.log(Level.SEVERE,"DefaultRestApiDataCollector.executeProcess() :: Exception when starting discovery for deviceType :: " + apiDeviceConfig.getDeviceType(),e);
            return DCStatusCode.DATA_COLLECTION_FAILURE;
        }
        return DCStatusCode.DATA_COLLECTION_SUCCESS;
    }

    /**
     * The operation config receives a clone, and its result is merged back. A failure is only
     * logged, and the run continues without the pre-props.
     */
    private void loadPreProps(Properties previousProps, AbstractApiDcConfig operationConfig) {
        try {
            Properties loadedPreProps = operationConfig.loadPreProps((Properties) previousProps.clone());
            previousProps.putAll(loadedPreProps);
        } catch (Exception ex){
            EUMConstants.LOGERR.log(Level.SEVERE,"DefaultRestApiDataCollector.loadPreProps() :: Exception when loading preProps :: ",ex);
        }
    }

    /**
     * Returns the number of entries in the named table. It returns 1 when the count is "1" or when
     * no such table exists.
     */
    private int getLoopCount(Properties previousProps, String outerLoopExecutionCount) {
        if (!"1".equals(outerLoopExecutionCount)) {
            Properties mainProps = (Properties) previousProps.get(outerLoopExecutionCount);
            if (mainProps != null) {
                return mainProps.size();
            }
        }
        return 1;
    }

    /**
     * Copies ROW_0 of every Properties-valued entry except the looped table. The iteration order
     * of the Hashtable is unspecified, so if two tables share a key, which value wins is not
     * defined. Values that are not Properties are skipped.
     */
    private void applyTableLevelProps(Properties toBeSend, Properties previousProps, String outerLoopExecutionCount) {
        for (Map.Entry<Object, Object> entry : previousProps.entrySet()) {
            String key = (String) entry.getKey();
            if (!key.equals(outerLoopExecutionCount) && entry.getValue() instanceof Properties) {
                Properties typeProps = (Properties) entry.getValue();
                Properties row0Props = (Properties) typeProps.get("ROW_0");
                if (row0Props != null) {
                    toBeSend.putAll(row0Props);
                }
            }
        }
    }

    /**
     * Clears earlier responses of the top-level APIs so that one loop row does not see another's
     * data. It then starts the recursion with no outer row.
     */
    private DCStatusCode hitAndCollectData(List<ApiConfig> apis, RestApiBuilder builder, AbstractApiDcConfig operationConfig, Properties additionalProps, List<DCProperties> dcProps){
        try {
            operationConfig.resetAllApiPreviousResponse(apis);
            return processApiRecursively(apis, builder, operationConfig, additionalProps, dcProps, null);
        } catch (Exception e){
            EUMConstants.LOGERR.log(Level.SEVERE,"DefaultRestApiDataCollector.hitAndCollectData() :: Exception when hitting and collecting data :: ",e);
        }
        return DCStatusCode.DATA_COLLECTION_FAILURE;
    }
    /**
     * Sends each API at this level in order. A response that starts with "Error" stops everything:
     * it gives DATA_COLLECTION_FAILURE if it mentions being unable to parse data, and
     * SESSION_FAILURE otherwise. Only levels where no API has inner APIs emit rows.
     */
    private DCStatusCode processApiRecursively(List<ApiConfig> apis, RestApiBuilder builder, AbstractApiDcConfig operationConfig, Properties additionalProps, List<DCProperties> dcProps, Properties outerApiProps) {
            // If a level mixes APIs with and without inner APIs, the flag becomes false, so the
            // responses of APIs without inner ones are not emitted as rows.
            boolean isLeafLevel = true;
        // Process all APIs at the current level
        for (ApiConfig api : apis) {
            String apiResponse = api.sendAPI(builder, additionalProps, outerApiProps);
            if (apiResponse != null && apiResponse.startsWith("Error")) {
                  EUMConstants.LOGERR.log(Level.SEVERE,"DefaultRestApiDataCollector.hitAndCollectData() :: Error in API response: {0}", apiResponse);
                  return apiResponse.contains("Unable to parse data") ? DCStatusCode.DATA_COLLECTION_FAILURE : DCStatusCode.SESSION_FAILURE;
            }

            List<ApiConfig> innerApis = api.getInnerApis();
            if (!innerApis.isEmpty()) {
                isLeafLevel = false;
                // Parse responses and generate loop variables
                Properties outerApiResponseProps = new Properties();
                    operationConfig.parseAndLoadTableProps(api, outerApiResponseProps);

                    // Run the inner APIs once for each row of the outer API response
                    for (Map.Entry<Object, Object> entry : outerApiResponseProps.entrySet()) {
                        // Inner responses are cleared before each row, so one row's results do not
                        // carry into the next.
                        operationConfig.resetAllApiPreviousResponse(innerApis);
                        Properties rowProps = (Properties) entry.getValue();
                        // Each row runs against its own copy of the request properties, so its
                        // values do not leak into sibling rows or later APIs.
                        Properties clonedAdditionalProps = (Properties) additionalProps.clone();

                        clonedAdditionalProps.putAll(rowProps);
                        DCStatusCode status = processApiRecursively(innerApis, builder, operationConfig, clonedAdditionalProps, dcProps, rowProps);
                        if (status != DCStatusCode.DATA_COLLECTION_SUCCESS) {
                           EUMConstants.LOGERR.log(Level.SEVERE,"DefaultRestApiDataCollector.hitAndCollectData() :: Error in processing inner APIs.");
                            return status;
                        }
                    }
                    // Clears the outer API's response once all of its rows are done.
                    operationConfig.resetApiPreviousResponse(api);

            }
        }
        if (isLeafLevel) {

                // Parses all responses at this leaf level together into the config's response
                // table, which is read on the next line.
                operationConfig.parseAndLoadTableProps(apis);
                Properties multipleRowsOfData = operationConfig.getResponseProps();
                processAPIResponse(multipleRowsOfData, dcProps);

        }
        return DCStatusCode.DATA_COLLECTION_SUCCESS;
    }
    /**
     * Each value in the response map is one row, copied into a new DCProperties and appended. Rows
     * follow the iteration order of the Hashtable, and they accumulate across loop passes and
     * recursive calls.
     */
    private void processAPIResponse(Properties multipleRowsOfData, List<DCProperties> dcPropsList){
        for (Object propKey : multipleRowsOfData.keySet()) {
            Properties singleRowProps = (Properties) multipleRowsOfData.get(propKey);
            DCProperties dcProps    = new DCProperties();
            dcProps.putAll(singleRowProps);
            dcPropsList.add(dcProps);
        }
    }
}

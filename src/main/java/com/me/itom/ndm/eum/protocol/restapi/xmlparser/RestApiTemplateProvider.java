/*
 * Parses device type templates from XML into ApiDeviceConfig objects and caches them in one shared
 * instance. A Discovery element and each Monitor element become an operation with an execution
 * count, pre-prop tables and a tree of APIs. Within an Api element, its Header and Column children
 * become name maps and its Api children become its inner APIs. At each level only direct children
 * are read.
 */
package com.me.itom.ndm.eum.protocol.restapi.xmlparser;

import com.me.itom.ndm.eum.fw.EUMConstants;
import com.me.itom.ndm.eum.fw.EUMException;
import com.me.itom.ndm.eum.protocol.restapi.config.AbstractApiDcConfig;
import com.me.itom.ndm.eum.protocol.restapi.config.ApiConfig;
import com.me.itom.ndm.eum.protocol.restapi.config.ApiDcConfig;
import com.me.itom.ndm.eum.protocol.restapi.config.ApiDeviceConfig;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import static com.me.itom.ndm.eum.protocol.restapi.xmlparser.RestApiConfigConstants.*;

public class RestApiTemplateProvider {

    private static final RestApiTemplateProvider INSTANCE = new RestApiTemplateProvider();

    /**
     * Keyed by device type and only touched under the lock of getDeviceConfigMap, since a HashMap
     * is not thread-safe.
     */
    private final Map<String, ApiDeviceConfig> deviceConfigMap = new HashMap<>();

    public static RestApiTemplateProvider getInstance() {
        return INSTANCE;
    }

    /**
     * The template is parsed once per device type; later calls for the type get the same config.
     */
    public synchronized ApiDeviceConfig getDeviceConfigMap(String deviceType, String dcXML) throws EUMException {
        ApiDeviceConfig deviceConfig = deviceConfigMap.get(deviceType);
        if (deviceConfig == null) {
            // Once a type is cached, its dcXML argument is ignored. A parse failure throws before
            // the put, so nothing is cached and the next call parses again.
            deviceConfig = parseTemplate(deviceType, dcXML);
            deviceConfigMap.put(deviceType, deviceConfig);
        }
        return deviceConfig;
    }

    private ApiDeviceConfig parseTemplate(String deviceType, String dcXML) throws EUMException {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(dcXML))).getDocumentElement();
            AbstractApiDcConfig discoveryConfig = null;
            Map<String, AbstractApiDcConfig> monitorConfigMap = new HashMap<>();
            // With several Discovery elements the last one wins; with none, the config stays null.
            for (Element discovery : children(root, DISCOVERY)) {
                discoveryConfig = parseOperation(discovery);
            }
            for (Element monitor : children(root, MONITOR)) {
                // DOM reads a missing name attribute as an empty string, and a repeated name keeps
                // the later monitor.
                monitorConfigMap.put(monitor.getAttribute(NAME), parseOperation(monitor));
            }
            return new ApiDeviceConfig(deviceType, root.getAttribute(AUTH_TYPE),
                    Boolean.parseBoolean(root.getAttribute(APPEND_API_CREDENTIAL_DETAILS)), discoveryConfig, monitorConfigMap);
        } catch (Exception e) {
            EUMConstants.LOGERR.log(Level.SEVERE, "RestApiTemplateProvider.parseTemplate() :: Exception when parsing the template of deviceType :: " + deviceType, e);
            // Any failure, malformed XML included, becomes an EUMException whose cause is only
            // logged.
            throw new EUMException("Unable to parse the template of device type " + deviceType);
        }
    }

    private AbstractApiDcConfig parseOperation(Element operation) {
        String executionCount = operation.getAttribute(EXECUTION_COUNT);
        List<String> preProps = new ArrayList<>();
        for (Element preProp : children(operation, PRE_PROP)) {
            preProps.add(preProp.getAttribute(TABLE));
        }
        // An absent executionCount reads as "" and becomes "1"; any other text, such as a table
        // name, is kept as written.
        return new ApiDcConfig(executionCount.isEmpty() ? "1" : executionCount, preProps, parseApis(operation));
    }

    private List<ApiConfig> parseApis(Element parent) {
        List<ApiConfig> apis = new ArrayList<>();
        for (Element api : children(parent, API)) {
            // Absent attributes give "", so an Api without rows maps the whole response.
            apis.add(new ApiConfig(api.getAttribute(ID), api.getAttribute(URL), api.getAttribute(ROWS),
                    attributePairs(api, HEADER, VALUE), attributePairs(api, COLUMN, PATH), parseApis(api)));
        }
        return apis;
    }

    /**
     * The name attribute of each child with the tag, mapped to its valueAttribute, in template order.
     */
    private Map<String, String> attributePairs(Element parent, String tagName, String valueAttribute) {
        Map<String, String> pairs = new LinkedHashMap<>();
        for (Element child : children(parent, tagName)) {
            // A repeated name overwrites the value but keeps its first position in the
            // LinkedHashMap.
            pairs.put(child.getAttribute(NAME), child.getAttribute(valueAttribute));
        }
        return pairs;
    }

    private List<Element> children(Element parent, String tagName) {
        List<Element> elements = new ArrayList<>();
        // Walks siblings instead of searching descendants, so an Api nested in another is read
        // only as that API's inner API.
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && tagName.equals(node.getNodeName())) {
                elements.add((Element) node);
            }
        }
        return elements;
    }
}

/*
 * Holds one configured GET call and turns its JSON reply into rows of string properties. sendAPI
 * fills ${key} placeholders in the url and header values from props, then stores the parsed body
 * together with the outer row it was sent for. parseRows reads that stored pair, so its rows
 * reflect the last successful sendAPI. Each row starts from the outer row and adds the columns
 * found by dotted paths in each element at the rows path.
 */
package com.me.itom.ndm.eum.protocol.restapi.config;

import com.me.itom.ndm.eum.fw.EUMConstants;
import com.me.itom.ndm.eum.protocol.restapi.fw.RestApiBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One GET API of the template, with its inner APIs and its previous response.
 */
public class ApiConfig {

    /**
     * Group 1 is the text between "${" and the first "}": "/sites/${site}/hosts" yields "site".
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)}");

    private final String id;
    private final String url;
    private final String rowsPath;
    private final Map<String, String> headers;
    private final Map<String, String> columns;
    private final List<ApiConfig> innerApis;
    /**
     * The JSONArray or JSONObject of the last body that parsed; when it is null, parseRows yields
     * no rows.
     */
    private Object previousResponse;
    /**
     * The outer API's row for this response, copied into every row parseRows builds; when null,
     * rows start empty.
     */
    private Properties outerApiProps;

    public ApiConfig(String id, String url, String rowsPath, Map<String, String> headers,
                     Map<String, String> columns, List<ApiConfig> innerApis) {
        this.id = id;
        this.url = url;
        this.rowsPath = rowsPath;
        this.headers = headers;
        this.columns = columns;
        this.innerApis = innerApis;
    }

    public String getId() {
        return id;
    }

    public List<ApiConfig> getInnerApis() {
        return innerApis;
    }

    public void setPreviousResponse(Object previousResponse, Properties outerApiProps) {
        this.previousResponse = previousResponse;
        this.outerApiProps = outerApiProps;
    }

    /**
     * Sends the request with ${key} placeholders taken from props and keeps the JSON body as the
     * previous response. Returns the body, or a string starting with "Error".
     */
    public String sendAPI(RestApiBuilder builder, Properties props, Properties outerApiProps) {
        Map<String, String> requestHeaders = new LinkedHashMap<>();
        headers.forEach((name, value) -> requestHeaders.put(name, resolvePlaceholders(value, props)));
        String response = builder.sendGet(resolvePlaceholders(url, props), requestHeaders);
        // An error from the builder returns before setPreviousResponse, so the stored response and
        // outer row stay as they were.
        if (response.startsWith("Error")) {
            return response;
        }
        try {
            // A body whose trimmed text starts with "[" is read as an array and any other body as
            // an object, so plain text such as "not json" fails here.
            setPreviousResponse(response.trim().startsWith("[") ? new JSONArray(response) : new JSONObject(response), outerApiProps);
        } catch (JSONException e) {
            EUMConstants.LOGERR.log(Level.SEVERE, "ApiConfig.sendAPI() :: Exception when parsing the response of API :: " + id, e);
            return "Error: Unable to parse data";
        }
        return response;
    }

    /**
     * A row for each element of the node at the rows path (one for an object), holding the outer
     * row's values and each column found at its path.
     */
    List<Properties> parseRows() {
        Object node = valueAt(previousResponse, rowsPath);
        List<Properties> rows = new ArrayList<>();
        // An array gives one row per element and an object gives one row. Anything else, such as a
        // missing path or a scalar, gives no rows.
        for (Object element : node instanceof JSONArray ? (JSONArray) node : node instanceof JSONObject ? List.of(node) : List.of()) {
            Properties row = new Properties();
            if (outerApiProps != null) {
                row.putAll(outerApiProps);
            }
            for (Map.Entry<String, String> column : columns.entrySet()) {
                Object value = valueAt(element, column.getValue());
                // org.json's NULL equals both a JSON null and a Java null. A missing key or a null
                // value therefore leaves the column out, and an outer value of that name stands; a
                // found value replaces it.
                if (!JSONObject.NULL.equals(value)) {
                    row.put(column.getKey(), value.toString());
                }
            }
            rows.add(row);
        }
        return rows;
    }

    private static Object valueAt(Object node, String path) {
        // An empty path means the node itself. Otherwise each dotted key steps into a JSONObject,
        // and a step on anything else, arrays included, gives null for the rest: "list.sites" on
        // {"list":{"sites":[…]}} gives the array.
        if (!path.isEmpty()) {
            for (String key : path.split("\\.")) {
                node = node instanceof JSONObject ? ((JSONObject) node).opt(key) : null;
            }
        }
        return node;
    }

    private static String resolvePlaceholders(String text, Properties props) {
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder resolved = new StringBuilder();
        while (matcher.find()) {
            // A key absent from props, or mapped to a non-string, keeps the whole placeholder
            // text. quoteReplacement keeps $ and \ in values literal.
            matcher.appendReplacement(resolved, Matcher.quoteReplacement(props.getProperty(matcher.group(1), matcher.group())));
        }
        return matcher.appendTail(resolved).toString();
    }
}

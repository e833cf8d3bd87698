/*
 * Exercises DefaultRestApiDataCollector end to end against a local JDK HTTP server that plays the
 * device. Each test sets bodies per path and builds an objectDetails table with credentials, empty
 * PDProps, MOProps and preLoadDataProps, and a template. It then checks the status and XML the
 * collector returns. The template provider caches one config per device type for the whole JVM, so
 * every test uses its own device type. The leaf test relies on that cache to carry on-demand keys
 * from discovery into collection.
 */
package com.me.itom.ndm.eum.protocol.restapi.fw;

import com.me.itom.ndm.eum.fw.EUMException;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The device serves the body set for each path; a body "500:rest" answers 500 once, then "rest".
 */
class DefaultRestApiDataCollectorTest {

    /**
     * Maps each path to its body and is shared by the server thread and the tests. It lives across
     * tests, so each test uses its own paths.
     */
    private static final Map<String, String> BODIES = new ConcurrentHashMap<>();
    /**
     * Last X-Key header per path; an absent header is stored as the text "null", since the map
     * refuses null values.
     */
    private static final Map<String, String> API_KEYS = new ConcurrentHashMap<>();
    private static HttpServer server;
    private final DefaultRestApiDataCollector collector = new DefaultRestApiDataCollector();

    @BeforeAll
    static void startDevice() throws Exception {
        // Port 0 lets the system choose a free port, which details reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = BODIES.getOrDefault(path, "");
            API_KEYS.put(path, String.valueOf(exchange.getRequestHeaders().getFirst("X-Key")));
            // The stored body for the next request drops one "500:" prefix, while this request
            // still answers 500 with the prefixed body: "500:500:{}" answers 500, then 500, then
            // 200 with "{}".
            if (body.startsWith("500:")) {
                BODIES.put(path, body.substring(4));
            }
            exchange.sendResponseHeaders(body.startsWith("500:") ? 500 : 200, body.length());
            exchange.getResponseBody().write(body.getBytes());
            exchange.close();
        });
        server.start();
    }

    private static Hashtable<String, Object> details(String deviceType, String template, String monitorName) {
        Properties credentialDetails = new Properties();
        // The discovery test expects the header value ${key} to resolve to "secret", the apiValue
        // of these credentials.
        credentialDetails.putAll(Map.of("hostName", "127.0.0.1", "port", "" + server.getAddress().getPort(),
                "protocol", "http", "apiKey", "key", "apiValue", "secret"));
        Hashtable<String, Object> objectDetails = new Hashtable<>(Map.of("deviceType", deviceType, "monitorName", monitorName,
                "credentialDetails", credentialDetails, "PDProps", new Properties(), "MOProps", new Properties(),
                "preLoadDataProps", new Properties()));
        objectDetails.put("dcXML", "<DeviceType authType=\"API_BASED\" appendAPICredentialDetails=\"true\">" + template + "</DeviceType>");
        return objectDetails;
    }

    /**
     * preLoad(d, "ports", "port", "p1", "p2") gives ROW_0 {port=p1} and ROW_1 {port=p2} under
     * preLoadDataProps, where a PreProp table of that name is looked up.
     */
    private static void preLoad(Hashtable<String, Object> objectDetails, String table, String column, String... values) {
        Properties rows = new Properties();
        for (int i = 0; i < values.length; i++) {
            rows.put("ROW_" + i, new Properties());
            ((Properties) rows.get("ROW_" + i)).put(column, values[i]);
        }
        ((Properties) objectDetails.get("preLoadDataProps")).put(table, rows);
    }

    private String collect(Hashtable<String, Object> objectDetails) throws EUMException {
        Map result = collector.doDataCollection(objectDetails);
        // Joins the status code and the XML with a space, such as "1 <Data>…</Data>", or "5 null"
        // when no XML is returned.
        return result.get("status") + " " + result.get("xmlResponse");
    }

    @Test
    void discoveryRunsInnerApisPerOuterRowWithTheApiKey() throws Exception {
        BODIES.put("/sites", "{\"list\": {\"sites\": [{\"id\": \"s1\", \"zone\": \"north\"}]}}");
        BODIES.put("/sites/s1/hosts", "[{\"name\": \"h1\", \"zone\": \"south\"}, {\"name\": \"h2\"}]");
        Map result = collector.doDiscovery(details("discovery", "<Discovery><Api url=\"/sites\" rows=\"list.sites\">"
                + "<Header name=\"X-Key\" value=\"${key}\"/><Column name=\"site\" path=\"id\"/><Column name=\"zone\" path=\"zone\"/>"
                + "<Api url=\"/sites/${site}/hosts\"><Column name=\"host\" path=\"name\"/><Column name=\"zone\" path=\"zone\"/>"
                + "</Api></Api></Discovery>", ""));
        // h1's own zone replaces the site's north, while h2 has none and keeps it. Only leaf rows
        // appear, with attributes in name order.
        assertEquals("<Data><Row host=\"h1\" site=\"s1\" zone=\"south\"/><Row host=\"h2\" site=\"s1\" zone=\"north\"/></Data>",
                result.get("xmlResponse"));
        assertEquals(1, result.get("status"));
        assertEquals("secret", API_KEYS.get("/sites"));
    }

    @Test
    void dataCollectionLoopsOverThePreLoadedTableWithPdPropsInTheUrl() throws Exception {
        BODIES.put("/r1/p1", "{\"in\": 5}");
        BODIES.put("/r1/p2", "{\"in\": 7}");
        Hashtable<String, Object> objectDetails = details("dc", "<Monitor name=\"M\" executionCount=\"ports\">"
                + "<PreProp table=\"ports\"/><Api url=\"/${router}/${port}\"><Column name=\"in\" path=\"in\"/></Api></Monitor>", "M");
        ((Properties) objectDetails.get("PDProps")).put("router", "r1");
        preLoad(objectDetails, "ports", "port", "p1", "p2");
        // executionCount names the preloaded table, so one request per row is expected: /r1/p1,
        // then /r1/p2, with router taken from PDProps.
        assertEquals("1 <Data><Row in=\"5\"/><Row in=\"7\"/></Data>", collect(objectDetails));
    }

    @Test
    void validateConfigRefusesAppendedCredentialsWithoutPort() {
        Hashtable<String, Object> objectDetails = details("validate", "", "");
        ((Properties) objectDetails.get("credentialDetails")).remove("port");
        assertThrows(EUMException.class, () -> collector.validateConfig(objectDetails));
    }

    @Test
    void failuresEndWithTheirStatus() throws Exception {
        BODIES.put("/text", "not json");
        BODIES.put("/down", "500:500:{}");
        String monitors = "<Monitor name=\"Text\"><Api url=\"/text\"/></Monitor><Monitor name=\"Down\"><Api url=\"/down\"/></Monitor>";
        // Other is not a monitor of the template, giving 5. "not json" fails to parse, giving 2.
        // /down answers 500 twice, so a single retry also fails and 3 is expected.
        assertEquals("5 null", collect(details("errors", monitors, "Other")));
        assertEquals("2 <Data></Data>", collect(details("errors", monitors, "Text")));
        assertEquals("3 <Data></Data>", collect(details("errors", monitors, "Down")));
    }

    @Test
    void retryAfterASessionFailureReturnsEachRowOnce() throws Exception {
        BODIES.put("/a", "{\"v\": \"a\"}");
        BODIES.put("/b", "500:{\"v\": \"b\"}");
        Hashtable<String, Object> objectDetails = details("retry", "<Monitor name=\"M\" executionCount=\"t\"><PreProp table=\"t\"/>"
                + "<Api url=\"/${k}\"><Column name=\"v\" path=\"v\"/></Api></Monitor>", "M");
        preLoad(objectDetails, "t", "k", "a", "b");
        // /b fails once and succeeds on retry, yet a's row must still appear only once.
        assertEquals("1 <Data><Row v=\"a\"/><Row v=\"b\"/></Data>", collect(objectDetails));
    }

    @Test
    void leafApisMergeByRowAndOnDemandKeysFromDiscoveryNarrowThem() throws Exception {
        BODIES.put("/names", "[{\"n\": \"x\"}, {\"n\": \"y\"}]");
        BODIES.put("/speeds", "[{\"s\": \"1\"}, {\"s\": \"2\"}]");
        String template = "<Discovery/><Monitor name=\"M\"><Api id=\"names\" url=\"/names\"><Column name=\"n\" path=\"n\"/></Api>"
                + "<Api id=\"speeds\" url=\"/speeds\"><Column name=\"s\" path=\"s\"/></Api></Monitor>";
        // Row i of names and row i of speeds merge into one row.
        assertEquals("1 <Data><Row n=\"x\" s=\"1\"/><Row n=\"y\" s=\"2\"/></Data>", collect(details("leaf", template, "M")));
        Hashtable<String, Object> discoveryDetails = details("leaf", template, "");
        // Discovery for the same device type stores the keys on the cached config, so the next
        // collection runs only the speeds API.
        discoveryDetails.put("onDemandApiRequestKeys", List.of("speeds"));
        collector.doDiscovery(discoveryDetails);
        assertEquals("1 <Data><Row s=\"1\"/><Row s=\"2\"/></Data>", collect(details("leaf", template, "M")));
    }
}

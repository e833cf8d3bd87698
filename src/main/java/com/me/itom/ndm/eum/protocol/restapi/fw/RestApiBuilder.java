package com.me.itom.ndm.eum.protocol.restapi.fw;

import com.me.itom.ndm.eum.fw.EUMConstants;

import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

public class RestApiBuilder {

    private String baseUrl = "";
    private int timeout = 30;
    private Properties proxyProperties = new Properties();
    private HttpClient client;

    /**
     * Every API url is then a path put after protocol://hostName:port and the given path.
     */
    public void setCredentialDetails(String hostName, String port, String protocol, String path) {
        baseUrl = protocol + "://" + hostName + ":" + port + path;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setProxyProperties(Properties proxyProperties) {
        this.proxyProperties = proxyProperties;
    }

    /**
     * The client is built at the first request, once timeout and proxy are set. Returns the body,
     * or a string starting with "Error" for a status of 400 or more, a refused connection or a
     * timeout.
     */
    public String sendGet(String url, Map<String, String> headers) {
        try {
            if (client == null) {
                HttpClient.Builder clientBuilder = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(timeout));
                if (proxyProperties.containsKey("host")) {
                    int proxyPort = Integer.parseInt(proxyProperties.getProperty("port", "80"));
                    clientBuilder.proxy(ProxySelector.of(new InetSocketAddress(proxyProperties.getProperty("host"), proxyPort)));
                }
                client = clientBuilder.build();
            }
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(baseUrl + url)).timeout(Duration.ofSeconds(timeout)).GET();
            headers.forEach(request::header);
            HttpResponse<String> response = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() >= 400) {
                return "Error: status " + response.statusCode() + " from " + baseUrl + url;
            }
            return response.body();
        } catch (Exception e) {
            EUMConstants.LOGERR.log(Level.SEVERE, "RestApiBuilder.sendGet() :: Exception when sending request to " + baseUrl + url + " :: ", e);
            return "Error: " + e;
        }
    }
}

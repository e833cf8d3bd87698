// Stand-in of the monitoring host that loads this plug-in: the real host provides this class.
package com.me.itom.ndm.eum.fw;

import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

public class EUMUtil {

    public static void throwEUMException(String message) throws EUMException {
        throw new EUMException(message);
    }

    /**
     * The proxy named by the http.proxyHost and http.proxyPort system properties; empty when unset.
     */
    public static Properties getProxyProperties() {
        Properties proxyProperties = new Properties();
        if (System.getProperty("http.proxyHost") != null) {
            proxyProperties.put("host", System.getProperty("http.proxyHost"));
        }
        if (System.getProperty("http.proxyPort") != null) {
            proxyProperties.put("port", System.getProperty("http.proxyPort"));
        }
        return proxyProperties;
    }

    /**
     * One Row element per row, its keys as attributes in key order.
     */
    public static String convertPropsListToXML(List<DCProperties> propsList) {
        StringBuilder xml = new StringBuilder("<Data>");
        for (DCProperties props : propsList) {
            xml.append("<Row");
            for (String key : new TreeSet<>(props.stringPropertyNames())) {
                String value = props.getProperty(key).replace("&", "&amp;").replace("<", "&lt;")
                        .replace(">", "&gt;").replace("\"", "&quot;");
                xml.append(' ').append(key).append("=\"").append(value).append('"');
            }
            xml.append("/>");
        }
        return xml.append("</Data>").toString();
    }
}

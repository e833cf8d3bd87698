// Stand-in of the monitoring host that loads this plug-in: it starts the collector as the host does.
package com.me.itom.ndm.eum.fw;

import com.me.itom.ndm.eum.protocol.restapi.fw.DefaultRestApiDataCollector;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

/**
 * CollectorHost &lt;discovery|dc&gt; &lt;details.properties&gt; [&lt;discovery|dc&gt; &lt;details.properties&gt;]...
 * runs each task in turn on one collector and prints the map it returns.
 */
public class CollectorHost {

    public static void main(String[] args) throws IOException {
        AbstractDataCollector collector = new DefaultRestApiDataCollector();
        for (int i = 0; i < args.length; i += 2) {
            Hashtable<Object, Object> objectDetails = loadObjectDetails(Path.of(args[i + 1]));
            try {
                collector.validateConfig(objectDetails);
                HashMap result = "discovery".equals(args[i]) ? collector.doDiscovery(objectDetails) : collector.doDataCollection(objectDetails);
                System.out.println(args[i] + ": " + result);
            } catch (EUMException e) {
                System.out.println(args[i] + " refused: " + e.getMessage());
                System.exit(1);
            }
        }
    }

    /**
     * Dotted keys nest: credentialDetails.port=8080 puts port into the credentialDetails table.
     */
    private static Hashtable<Object, Object> loadObjectDetails(Path file) throws IOException {
        Properties details = new Properties();
        try (Reader reader = Files.newBufferedReader(file)) {
            details.load(reader);
        }
        Hashtable<Object, Object> objectDetails = new Hashtable<>();
        for (String table : new String[] {"PDProps", "MOProps", "preLoadDataProps"}) {
            objectDetails.put(table, new Properties());
        }
        for (String key : details.stringPropertyNames()) {
            String value = details.getProperty(key);
            if (key.equals("dcXMLFile")) {
                objectDetails.put("dcXML", Files.readString(file.resolveSibling(value)));
            } else if (key.equals("onDemandApiRequestKeys")) {
                objectDetails.put(key, new ArrayList<>(Arrays.asList(value.split(","))));
            } else {
                String[] parts = key.split("\\.");
                Map<Object, Object> table = objectDetails;
                for (int part = 0; part < parts.length - 1; part++) {
                    table = (Map<Object, Object>) table.computeIfAbsent(parts[part], name -> new Properties());
                }
                table.put(parts[parts.length - 1], value);
            }
        }
        return objectDetails;
    }
}

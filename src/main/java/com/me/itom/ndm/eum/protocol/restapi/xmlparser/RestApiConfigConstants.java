/*
 * Names the elements and attributes the template parser looks up, matched exactly and
 * case-sensitively against the XML, plus the one recognised authentication type.
 */
package com.me.itom.ndm.eum.protocol.restapi.xmlparser;

/**
 * The tag and attribute names of the device type template.
 */
public final class RestApiConfigConstants {

    public static final String AUTH_TYPE = "authType";
    public static final String APPEND_API_CREDENTIAL_DETAILS = "appendAPICredentialDetails";
    public static final String DISCOVERY = "Discovery";
    public static final String MONITOR = "Monitor";
    public static final String NAME = "name";
    public static final String EXECUTION_COUNT = "executionCount";
    public static final String PRE_PROP = "PreProp";
    public static final String TABLE = "table";
    public static final String API = "Api";
    public static final String ID = "id";
    public static final String URL = "url";
    /**
     * Dotted JSON path to the node whose elements become rows; an empty value means the whole
     * response.
     */
    public static final String ROWS = "rows";
    public static final String HEADER = "Header";
    public static final String VALUE = "value";
    public static final String COLUMN = "Column";
    public static final String PATH = "path";

    private RestApiConfigConstants() {
    }

    public enum AuthenticationType {
        API_BASED;

        /**
         * Null for any other value: no authentication.
         */
        public static AuthenticationType fromString(String authType) {
            for (AuthenticationType type : values()) {
                // The match is exact and case-sensitive against the constant name, so "api_based",
                // an empty attribute or null all give null.
                if (type.name().equals(authType)) {
                    return type;
                }
            }
            return null;
        }
    }
}

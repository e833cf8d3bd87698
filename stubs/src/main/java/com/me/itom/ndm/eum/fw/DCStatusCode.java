// Stand-in of the monitoring host that loads this plug-in: the real host provides this class.
package com.me.itom.ndm.eum.fw;

public enum DCStatusCode {
    DATA_COLLECTION_SUCCESS(1),
    DATA_COLLECTION_FAILURE(2),
    SESSION_FAILURE(3),
    CREDENTIAL_FAILURE(4),
    MONITOR_NOT_CONFIGURED_IN_EUM(5);

    private final int code;

    DCStatusCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

// Stand-in of the monitoring host that loads this plug-in: the real host provides this class.
package com.me.itom.ndm.eum.fw;

import java.util.HashMap;
import java.util.Hashtable;

public abstract class AbstractDataCollector implements DiscoveryInterface {

    protected void validateConfig(Hashtable objectDetails) throws EUMException {
    }

    protected Operation preProcessRequest(Hashtable objectDetails, Object deviceConfig, HashMap monitorDetails, TaskType taskType) {
        return Operation.PROCEED;
    }

    /**
     * A host renews the session after a SESSION_FAILURE and asks for one retry.
     */
    protected Operation processRequest(Hashtable objectDetails, Object deviceConfig, HashMap monitorDetails, DCStatusCode status, TaskType taskType) {
        return status == DCStatusCode.SESSION_FAILURE ? Operation.RETRY : Operation.PROCEED;
    }
}

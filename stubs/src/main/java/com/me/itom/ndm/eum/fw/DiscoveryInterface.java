// Stand-in of the monitoring host that loads this plug-in: the real host provides this class.
package com.me.itom.ndm.eum.fw;

import java.util.HashMap;
import java.util.Hashtable;

public interface DiscoveryInterface {

    enum Operation { PROCEED, RETRY }

    enum TaskType { DISCOVERY, DC }

    HashMap doDiscovery(Hashtable objectDetails) throws EUMException;

    HashMap doDataCollection(Hashtable objectDetails) throws EUMException;
}

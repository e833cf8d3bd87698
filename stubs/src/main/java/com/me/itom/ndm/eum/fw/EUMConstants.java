// Stand-in of the monitoring host that loads this plug-in: the real host provides this class.
package com.me.itom.ndm.eum.fw;

import java.util.logging.Logger;

public class EUMConstants {

    public static final Logger LOGERR = Logger.getLogger("EUMERR");
}

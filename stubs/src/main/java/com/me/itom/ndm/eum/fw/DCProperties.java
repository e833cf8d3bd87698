// Stand-in of the monitoring host that loads this plug-in: the real host provides this class.
package com.me.itom.ndm.eum.fw;

import java.util.Properties;

public class DCProperties extends Properties {
}

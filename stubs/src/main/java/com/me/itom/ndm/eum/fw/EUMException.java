// Stand-in of the monitoring host that loads this plug-in: the real host provides this class.
package com.me.itom.ndm.eum.fw;

public class EUMException extends Exception {

    public EUMException(String message) {
        super(message);
    }
}

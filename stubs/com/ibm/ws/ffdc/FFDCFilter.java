// Stand-in for the server kernel's first failure data capture: prints what it is given.
package com.ibm.ws.ffdc;

public class FFDCFilter {

    /**
     * Record an exception: its source, probe and the exception go to standard error.
     */
    public static void processException(Throwable th, String sourceId, String probeId, Object callerThis,
            Object[] objects) {
        System.err.println("FFDC " + sourceId + " " + probeId + ": " + th);
    }
}

// Stand-in for the server kernel's location service type: only the call the bundle makes.
package com.ibm.alpine.service.location;

public interface AlpineLocation {

    /**
     * @param s A text that may hold ${name} symbols
     * @return The text with its symbols resolved
     */
    String resolveString(String s);
}

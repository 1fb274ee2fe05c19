// Stand-in for the server kernel's marker of methods left out of trace.
package com.ibm.websphere.ras.annotation;

public @interface Trivial {
}

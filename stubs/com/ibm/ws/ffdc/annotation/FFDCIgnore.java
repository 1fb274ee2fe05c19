// Stand-in for the server kernel's marker of exceptions that FFDC leaves out.
package com.ibm.ws.ffdc.annotation;

public @interface FFDCIgnore {
    Class<?>[] value();
}

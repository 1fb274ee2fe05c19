// Stand-in for the server kernel's marker of methods whose trace was injected.
package com.ibm.ws.ras.internal.annotation;

public @interface InjectedTrace {
    String value();
}

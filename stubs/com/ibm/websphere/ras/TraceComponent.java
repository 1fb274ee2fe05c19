// Stand-in for the server kernel's trace component: the class that Tr.register was given.
package com.ibm.websphere.ras;

public class TraceComponent {

    final Class<?> owner;

    TraceComponent(Class<?> owner) {
        this.owner = owner;
    }
}

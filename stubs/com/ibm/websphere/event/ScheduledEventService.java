// Stand-in for the server kernel's scheduler type: the bundle only tracks it, and calls none of it.
package com.ibm.websphere.event;

public interface ScheduledEventService {
}

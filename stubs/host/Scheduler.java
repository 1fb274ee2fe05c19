// Stand-in for the server kernel's scheduler: the bundle tracks it and calls none of it.
package host;

import com.ibm.websphere.event.ScheduledEventService;

public class Scheduler implements ScheduledEventService {
}

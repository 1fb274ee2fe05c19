package com.ibm.alpine.fileinstall.internal;

import com.ibm.alpine.service.location.AlpineLocation;
import com.ibm.websphere.event.ScheduledEventService;
import com.ibm.websphere.ras.Tr;
import com.ibm.websphere.ras.TraceComponent;
import com.ibm.websphere.ras.annotation.TraceOptions;
import com.ibm.websphere.ras.annotation.Trivial;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.ffdc.annotation.FFDCIgnore;

import java.io.File;
import java.net.URI;
import java.util.Collection;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.felix.fileinstall.internal.FileInstall;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Bundle activator that registers itself as the ManagedService for pid com.ibm.alpine.fileinstall
 * and starts or stops a FileInstall instance when dropin.bundles.enabled changes between true and
 * false.
 */
@TraceOptions(traceGroups = "FileInstall",
            traceGroup = "",
            messageBundle = "com.ibm.alpine.service.fileinstall.internal.resources.FileInstallMessages",
            traceExceptionThrow = false, traceExceptionHandling = false)
public class FileInstallService implements
        BundleActivator,
        ManagedService {

    // ---------------------------------------------------------
    // Trace info
    // ---------------------------------------------------------

    static final TraceComponent tc = Tr.register(FileInstallService.class);

    // ---------------------------------------------------------
    // Constants
    // ---------------------------------------------------------

    private static final String USE_DROPINS = "dropin.bundles.enabled";
    private static final String DROPIN_DIRS = "bundle.dirs";
    private static final String SCAN_INTERVAL = "scan.interval";
    /**
     * Regular expression passed as the FileInstall filter, so only file names ending in .jar are
     * picked up from the watched directories.
     */
    private static final String JAR_FILTER = ".*\\.jar";

    // ---------------------------------------------------------
    // Static variables
    // ---------------------------------------------------------

    // The location service
    private static ServiceTracker locationService;

    // The system scheduler
    private static ServiceTracker scheduler = null;

    // Temporary location inside the bundle's data area
    private static File tmpLocation = null;

    // ---------------------------------------------------------
    // Instance variables
    // ---------------------------------------------------------

    // The bundle context
    private BundleContext bContext;

    // configuration admin service registration
    private ServiceRegistration configRef = null;

    // FileInstall instance
    private volatile FileInstall fileInstall = null;

    // The drop in bundles locations
    private volatile String[] dropinDirs = null;

    // The scan interval
    private volatile String scanInterval = null;

    // If hotdeploy is enabled or not
    private volatile boolean hotdeployEnabled = false;

    /*
     * (non-Javadoc)
     *
     * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
     */
    public void start(BundleContext context) throws Exception {

        // Save the context
        bContext = context;

        // Prepare the tmp dir, we need to ensure it exist, but it
        // must be empty
        boolean tmpExists = true;
        // Scratch directory inside this bundle's data area. It is emptied on every start so
        // nothing left from an earlier run is reused.
        tmpLocation = bContext.getDataFile("tmp");

        // At JVM exit File.delete only removes a directory that is empty, so this takes effect
        // only if the directory has been emptied by then.
        tmpLocation.deleteOnExit();

        // If the directory exists, tmpExists stays true even when some entries cannot be deleted.
        // mkdir returns false if a plain file named tmp is in the way, and start then fails.
        if (tmpLocation.isDirectory()) {
            deepClean(tmpLocation);
        } else {
            tmpExists = tmpLocation.mkdir();
        }

        if (!tmpExists) {
            throw new IllegalStateException("Bundle data area could not be accessed");
        }

        // Open the tracker
        try {
            // Both trackers must be open before the ManagedService registration below.
            // Configuration admin may call updated() as soon as this object is registered, and
            // parsePaths waits on the location tracker.
            scheduler = new ServiceTracker(context, ScheduledEventService.class.getName(), null);
            locationService = new ServiceTracker(context, AlpineLocation.class.getName(), null);
            scheduler.open();
            locationService.open();
        } catch (Exception e) {
            FFDCFilter.processException(e, "com.ibm.alpine.fileinstall.internal.FileInstallService", "119",
                    this, new Object[] { context });
            // Rethrowing fails bundle start, so validateCache and the service registration never
            // run.
            throw e;
        }

        // Prepare the data directory and check on any existing
        // installed bundles
        validateCache();

        // Register file install service
        configRef = context.registerService(ManagedService.class.getName(), this,
                defaultProperties());

    }

    /**
     * Check the checksum files in the bundle data area: bundles whose
     * file is missing or newer than the checksum are uninstalled, and
     * checksums that belong to no installed bundle are removed.
     */
    @FFDCIgnore(Exception.class)
    private void validateCache() {

        // Get the list of files in the bundle data area
        File[] cacheFiles = bContext.getDataFile("").listFiles();

        for (File f : cacheFiles) {

            // Get the file name and test if it is a checksum file
            String name = f.getName();

            // Checksum files are named "<bundleId>.checksum", for example "42.checksum" for bundle
            // 42.
            if (f.isFile() && name.endsWith(".checksum")) {

                // Remove the extension and check if we have a bundle for it
                String idStr = name
                        .substring(0, name.length() - ".checksum".length());

                // A name that is not a number, or a failing uninstall, is ignored and the next
                // file is checked.
                try {
                    long id = Long.parseLong(idStr);
                    Bundle b = bContext.getBundle(id);

                    if (b != null) {
                        // Check the existence of the bundle file and
                        // the modification of it
                        File bundleFile =
                                new File(new URI(b.getLocation()));

                        // The bundle counts as stale when its file is gone or was modified after
                        // its checksum was written.
                        if (!bundleFile.exists()
                                || bundleFile.lastModified() > f.lastModified()) {
                            // Uninstall the stale bundle and remove its checksum
                            b.uninstall();
                            f.delete();
                        }
                    } else {
                        // This checksum belongs to no installed bundle.
                        f.delete();
                    }

                } catch (Exception e) {
                    // nothing to do
                }

            }
        }
    }

    /**
     * Create a set of default properties for the configuration
     * admin service.
     *
     * @return the default properties
     */
    protected static Hashtable defaultProperties() {
        Hashtable ht = new Hashtable();
        // Configuration admin delivers the configuration stored under this pid to updated().
        ht.put("service.pid", "com.ibm.alpine.fileinstall");
        ht.put("service.vendor", "IBM");
        return ht;
    }

    /*
     * (non-Javadoc)
     *
     * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
     */
    public void stop(BundleContext context) {

        // Stop the service
        hotdeployEnabled = false;
        disableFileInstall();

        // Close the tracker
        if (scheduler != null) {
            scheduler.close();
        }

        if (locationService != null) {
            locationService.close();
        }

    }

    /*
     * (non-Javadoc)
     *
     * @see
     * org.osgi.service.cm.ManagedService#updated(java.util.Dictionary)
     */
    @SuppressWarnings("rawtypes")
    public void updated(Dictionary config) throws ConfigurationException {
        // Configuration admin passes null when no configuration exists yet.
        // processConfigurationUpdate ignores null and keeps the current state.
        processConfigurationUpdate(config);
    }

    /**
     * Process the update to the settings and enable/disable based on this.
     *
     * @param configuration
     */
    protected void processConfigurationUpdate(Dictionary<?, ?> configuration) {

        if (configuration != null) {

            // Only an off-to-on or on-to-off change triggers enable or disable. While hotdeploy
            // stays enabled, new bundle.dirs or scan.interval values are stored but not passed to
            // FileInstall.
            boolean was_enabled = hotdeployEnabled;
            // A missing value keeps the previous setting. Strings other than "true" (any case)
            // give false.
            hotdeployEnabled =
                    parseBoolean(configuration.get(USE_DROPINS), was_enabled,
                            USE_DROPINS);

            // A missing value keeps the previous directories, and an unusable value clears them to
            // null.
            dropinDirs = parsePaths(configuration.get(DROPIN_DIRS),
                    dropinDirs, DROPIN_DIRS);

            // Unlike the other two keys, a missing scan.interval resets to null, so the poll
            // setting is then left out. A value that is not a String throws ClassCastException
            // here.
            scanInterval = (String) configuration.get(SCAN_INTERVAL);

            // The fields above must be set first, because disableFileInstall and enableFileInstall
            // read them.
            if (was_enabled && !hotdeployEnabled) {
                disableFileInstall();
            } else if (!was_enabled && hotdeployEnabled) {
                enableFileInstall();
            }
        }

    }

    /**
     * Stop the file install service if hotdeploy is disabled
     */
    protected synchronized void disableFileInstall() {

        // Do nothing if we do not expect to run
        if (hotdeployEnabled || fileInstall == null) {
            // Callers, stop() among them, set hotdeployEnabled to false before calling.
            return;
        }

        // Stop the instance
        try {
            // A failure is recorded in FFDC and not rethrown, so stop() still goes on to close the
            // trackers.
            fileInstall.stop(bContext);
        } catch (Exception e) {
            FFDCFilter.processException(e, "com.ibm.alpine.fileinstall.internal.FileInstallService", "258",
                    this, new Object[] {});
        }
        fileInstall = null;
    }

    /**
     * Enable the file install service
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    protected synchronized void enableFileInstall() {

        // Do nothing if we are not enabled
        if (!hotdeployEnabled) {
            return;

        }

        // Get the fileinstall instance started
        if (fileInstall == null) {
            // A single instance is created and kept in the field until disableFileInstall, even
            // if its start fails.
            fileInstall = new FileInstall();
            try {
                fileInstall.start(bContext);
            } catch (Exception e) {
                FFDCFilter.processException(e, "com.ibm.alpine.fileinstall.internal.FileInstallService", "277",
                        this, new Object[] {});
            }
        }

        // Get the list of drop in dirs and create a configuration
        // to watch them
        String[] dirs = dropinDirs;
        // With no directories, FileInstall is still started but watches nothing.
        if (dirs != null && dirs.length > 0) {

            // We loop through the directories adding in watchers
            // unqiue to each dir
            for (String dirName : dirs) {

                // If we do not have a name we do nothing
                if (dirName == null || dirName.length() == 0) {
                    continue;
                }

                try {
                    Hashtable<String, String> properties = new Hashtable<String, String>();

                    // One FileInstall configuration per directory, with no initial delay before
                    // the first scan.
                    properties.put("felix.fileinstall.dir", dirName);
                    properties.put("felix.fileinstall.filter", JAR_FILTER);
                    properties.put("felix.fileinstall.noInitialDelay", "true");

                    if (scanInterval != null) {
                        // scan.interval is passed through unchanged as the poll value. When it is
                        // absent, FileInstall's own default applies.
                        properties.put("felix.fileinstall.poll", scanInterval);
                    }

                    // The pid depends only on the name, so the same directory always updates the
                    // same configuration instead of adding one. Two names with equal length and
                    // equal hashCode share a pid. For example "dropins" gives "initial-7-"
                    // followed by its hashCode.
                    fileInstall.updated("initial-" + dirName.length() + "-"
                            + dirName.hashCode(), properties);

                } catch (Exception e) {
                    // A failure for one directory is recorded and the remaining directories are
                    // still processed.
                    FFDCFilter.processException(e, "com.ibm.alpine.fileinstall.internal.FileInstallService",
                            "304", this, new Object[] {});
                }
            }

        }

    }

    /**
     * Purge the string of all characters other than letters, digits,
     * '/', '-' and '_', dropping a trailing '/'.
     *
     * @param input The topic string to filter
     * @return A purged topic string
     */
    public static String topicSafeString(String input) {
        if (input == null) {
            // A null input maps to "all".
            return "all";
        }

        int length = input.length();

        // Only one trailing '/' is dropped, for example "my.dir/x/" becomes "mydir/x" and "a//"
        // becomes "a/".
        boolean endsWith = input.endsWith("/");

        if (endsWith) {
            length--;
        }

        StringBuilder output = new StringBuilder(length);
        char c;

        for (int i = 0; i < length; i++) {
            c = input.charAt(i);

            // isLetterOrDigit accepts any Unicode letter or digit, not only ASCII.
            if (Character.isLetterOrDigit(c) || c == '/' || c == '-' || c == '_') {
                output.append(c);
            }
        }

        return output.toString();
    }

    /**
     * Wraps a Map as a Dictionary so that configuration properties can be
     * passed into the fileinstall bundle.
     */

    @TraceOptions(traceGroups = "FileInstall",
                traceGroup = "",
                messageBundle = "com.ibm.alpine.service.fileinstall.internal.resources.FileInstallMessages",
                traceExceptionThrow = false, traceExceptionHandling = false)
    static class MapWrapper extends Dictionary<Object, Object> {
        /**
         * The wrapper holds the given map itself, so reads and writes act on that map directly.
         */
        private Map<Object, Object> myMap;

        @SuppressWarnings("unchecked")
        MapWrapper(Map<?, ?> m) {
            // This cast is unchecked, so put() stores any key and value type in the map whatever
            // its declared generic types.
            this.myMap = (Map<Object, Object>) m;
        }

        @Override
        public boolean isEmpty() {
            return this.myMap.isEmpty();
        }

        @SuppressWarnings("synthetic-access")
        @Override
        public Enumeration<Object> keys() {
            Set<Object> keys = this.myMap.keySet();
            return new EnumerationWrapper(keys.iterator());
        }

        @Override
        public Object put(Object key, Object value) {
            return this.myMap.put(key, value);
        }

        @Override
        public int size() {
            return this.myMap.size();
        }

        @Override
        public Object get(Object key) {
            return this.myMap.get(key);
        }

        @Override
        public Object remove(Object key) {
            return this.myMap.remove(key);
        }

        @Override
        public Enumeration<Object> elements() {
            Collection<Object> values = this.myMap.values();
            return new EnumerationWrapper(values.iterator());
        }

        static final long serialVersionUID = -7747552884802811688L;
    }

    @TraceOptions(traceGroups = "FileInstall",
                traceGroup = "",
                messageBundle = "com.ibm.alpine.service.fileinstall.internal.resources.FileInstallMessages",
                traceExceptionThrow = false, traceExceptionHandling = false)
    static class EnumerationWrapper implements Enumeration<Object> {
        /**
         * Adapts an Iterator to the Enumeration interface used by Dictionary.
         */
        Iterator<Object> myI;

        EnumerationWrapper(Iterator<Object> i) {
            this.myI = i;
        }

        @Override
        public boolean hasMoreElements() {
            return this.myI.hasNext();
        }

        @Override
        public Object nextElement() {
            return this.myI.next();
        }

        static final long serialVersionUID = -1582437900537073342L;
    }

    // ---------------------------------------------------------
    // Utility methods
    // ---------------------------------------------------------

    /**
     * Parse the property into a boolean and return it, if invalid
     * log a warning and return the pre-parsed value. If the
     * object is null we also return the pre-parsed value.
     *
     * @param tmpObj The object that represents the boolean
     * @param defaultValue The value to return if we cannot parse the object
     * @param property The name of the property (used for log messages)
     * @return The result of the parsing
     */
    public static boolean parseBoolean(Object tmpObj,
            boolean defaultValue,
            String property) {
        // A null value returns the default without a warning.
        if (tmpObj != null) {
            try {
                if (tmpObj instanceof String) {
                    // Any string other than "true" (ignoring case) parses to false without a
                    // warning, for example "yes".
                    return Boolean.parseBoolean((String) tmpObj);
                } else if (tmpObj instanceof Boolean) {
                    return ((Boolean) tmpObj).booleanValue();
                }

            } catch (Exception e) {
                FFDCFilter.processException(e, "com.ibm.alpine.fileinstall.internal.FileInstallService", "426",
                        null, new Object[] { tmpObj, defaultValue, property });
            }
            // Reached for types other than String and Boolean, such as Integer.
            Tr.warning(tc, "invalidBoolean", property, tmpObj);
        }
        return defaultValue;
    }

    /**
     * Parse the property into a string array and return it, if invalid
     * log a warning and return null. If the object is null we return
     * the pre-parsed value. Where the object is a string it is deemed
     * to be a comma separated list of names.
     *
     * @param tmpObj The object that represents the paths
     * @param defaultValue The value to return if the object is null
     * @param property The name of the property (used for log messages)
     * @return The result of the parsing
     */
    public static String[] parsePaths(Object tmpObj,
            String[] defaultValue,
            String property) {
        if (tmpObj != null) {
            try {
                // Array elements are resolved in place, so the caller's array is modified.
                if (tmpObj instanceof String[]) {
                    String[] strArray = (String[]) tmpObj;
                    for (int i = 0; i < strArray.length; i++) {
                        strArray[i] = getLocationService().resolveString(strArray[i]);
                    }
                    return strArray;

                } else if (tmpObj instanceof String) {
                    String dirs = (String) tmpObj;
                    // Splits on commas and the whitespace around them. For example "a , b" gives
                    // ["a", "b"], but a leading space before the first entry is kept. "" gives
                    // [""], which enableFileInstall skips.
                    String[] strArray = dirs.split("\\s*,\\s*");
                    for (int i = 0; i < strArray.length; i++) {
                        strArray[i] = getLocationService().resolveString(strArray[i]);
                    }
                    return strArray;
                }

            } catch (Exception e) {
                // This includes an IllegalStateException when the location service is not
                // available within 10 seconds.
                FFDCFilter.processException(e, "com.ibm.alpine.fileinstall.internal.FileInstallService", "469",
                        null, new Object[] { tmpObj, defaultValue, property });
            }

            Tr.warning(tc, "invalidStringArray", property, tmpObj);
            // Unlike parseBoolean, an unusable value yields null rather than the default.
            return null;
        }
        return defaultValue;
    }

    /**
     * Completely clean out a directory and its subdirectories.
     * @param tmp The directory to clean
     */
    private void deepClean(File tmp) {
        File[] files = tmp.listFiles();
        for (File file : files) {
            if (file.isDirectory()) {
                // The subdirectory is emptied first, because delete() fails on a directory that
                // still has entries. Failed deletes are not reported.
                deepClean(file);
            }
            file.delete();
        }
    }

    /**
     * Return an implementation of the alpine location service.
     * This implementation will block waiting for the service
     * up to 10 seconds
     *
     * @return A location implementation
     */
    @Trivial
    public static AlpineLocation getLocationService() {
        // Timeout in milliseconds, 10000 ms = 10 seconds.
        return getLocationService(10000);
    }

    /**
     * Return an implementation of the alpine location service.
     * This implementation will block waiting for the service.
     *
     * @param timeout The timeout to wait for
     * @return A location implementation
     */
    @Trivial
    public static AlpineLocation getLocationService(long timeout) {
        AlpineLocation locSvc = null;

        try {
            // ServiceTracker.waitForService treats 0 as waiting indefinitely and rejects negative
            // values.
            locSvc = (AlpineLocation) locationService.waitForService(timeout);
        } catch (InterruptedException e) {
            FFDCFilter.processException(e, "com.ibm.alpine.fileinstall.internal.FileInstallService", "511",
                    null, new Object[] { timeout });
            // The interrupt flag is restored for callers. locSvc is then null, so the exception
            // below is thrown.
            Thread.currentThread().interrupt();
        }

        // This method never returns null.
        if (locSvc == null) {
            throw new IllegalStateException("AlpineLocation service could not be obtained");
        }

        return locSvc;
    }

    /**
     * Return an implementation of the system scheduler. This
     * implementation will block waiting for the service
     * up to 10 seconds
     *
     * @return An event service implementation
     */
    @Trivial
    public static ScheduledEventService getScheduler() {
        return getScheduler(10000);
    }

    /**
     * Return an implementation of the system scheduler. This
     * implementation will block waiting for the service.
     *
     * @param timeout The timeout to wait for
     * @return An event service implementation
     */
    @Trivial
    public static ScheduledEventService getScheduler(long timeout) {
        ScheduledEventService eventSvc = null;

        try {
            // Same timeout rules as the location lookup: 0 waits indefinitely.
            eventSvc = (ScheduledEventService) scheduler.waitForService(timeout);
        } catch (InterruptedException e) {
            FFDCFilter.processException(e, "com.ibm.alpine.fileinstall.internal.FileInstallService", "536",
                    null, new Object[] { timeout });
            // The interrupt flag is restored, and the null check below then throws.
            Thread.currentThread().interrupt();
        }

        if (eventSvc == null) {
            throw new IllegalStateException("ScheduledEventService could not be obtained");
        }

        return eventSvc;
    }

    /**
     * Return the temporary location inside the bundle's data area.
     *
     * @return The temporary directory
     */
    public static File getTmpLocation() {
        // null until start() has run.
        return tmpLocation;
    }

}

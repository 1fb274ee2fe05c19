// The start: stands in for the server that hosts the bundle. It starts the Apache Felix framework
// with Felix Configuration Admin, registers the host's location and scheduler stand-ins, starts the
// bundle from target/ and gives Configuration Admin the configuration file, again each time it
// changes.
package host;

import com.ibm.alpine.service.location.AlpineLocation;
import com.ibm.websphere.event.ScheduledEventService;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.Constants;
import org.osgi.framework.SynchronousBundleListener;
import org.osgi.framework.launch.Framework;
import org.osgi.service.cm.ConfigurationAdmin;

public class Server {

    // ---------------------------------------------------------
    // Constants
    // ---------------------------------------------------------

    // The pid whose configuration the bundle takes
    static final String PID = "com.ibm.alpine.fileinstall";

    // The host's packages, exported by the system bundle so that the bundle and this class share them
    static final String HOST_PACKAGES = "com.ibm.alpine.service.location, com.ibm.websphere.event,"
            + " com.ibm.websphere.ras, com.ibm.websphere.ras.annotation, com.ibm.ws.ffdc,"
            + " com.ibm.ws.ffdc.annotation,"
            + " org.osgi.service.cm;version=1.6.0";

    // The bundle events that are printed
    static final Map<Integer, String> EVENTS = Map.of(BundleEvent.INSTALLED, "installed",
            BundleEvent.STARTED, "started", BundleEvent.UPDATED, "updated",
            BundleEvent.STOPPED, "stopped", BundleEvent.UNINSTALLED, "uninstalled");

    /**
     * Run the server on a configuration file until Ctrl-C.
     *
     * @param args The configuration file
     */
    public static void main(String[] args) throws Exception {
        File config = new File(args[0]).getAbsoluteFile();
        Framework framework = start(config.getParentFile(), true);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                framework.stop();
                framework.waitForStop(30000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));

        // Read the configuration again whenever the file changes
        long seen = 0;
        while (framework.getState() == Bundle.ACTIVE) {
            long modified = config.lastModified();
            if (modified != seen) {
                seen = modified;
                configure(framework, read(config));
            }
            Thread.sleep(500);
        }
    }

    /**
     * Start the framework with its storage in serverDir/workarea, kept between runs, and start
     * Configuration Admin and the bundle in it.
     *
     * @param serverDir The folder of the configuration file, ${server.config.dir}
     * @param hostServices Whether the host's location and scheduler services are registered
     * @return The running framework
     */
    static Framework start(File serverDir, boolean hostServices) throws Exception {
        File storage = new File(serverDir, "workarea");
        Map<String, String> properties = new HashMap<String, String>();
        properties.put(Constants.FRAMEWORK_STORAGE, storage.getPath());
        properties.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, HOST_PACKAGES);
        // FileInstall's own start also watches this folder: keep it inside the storage
        properties.put("felix.fileinstall.dir", new File(storage, "load").getPath());

        Framework framework = new FrameworkFactory().newFramework(properties);
        framework.init();
        BundleContext context = framework.getBundleContext();
        context.addBundleListener((SynchronousBundleListener) event -> {
            if (EVENTS.containsKey(event.getType())) {
                System.out.println(EVENTS.get(event.getType()) + " " + event.getBundle().getLocation());
            }
        });
        if (hostServices) {
            context.registerService(AlpineLocation.class, new Location(
                    Map.of("server.config.dir", serverDir.getAbsolutePath())), null);
            context.registerService(ScheduledEventService.class, new Scheduler(), null);
        }
        framework.start();

        File configAdmin = new File(ConfigurationAdmin.class.getProtectionDomain().getCodeSource()
                .getLocation().toURI());
        File classes = new File(Server.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        install(context, configAdmin);
        install(context, new File(classes.getParentFile(), "fileinstall.jar"));
        return framework;
    }

    /**
     * Install and start a bundle, or update it when it is already installed from an older file.
     *
     * @param context The system bundle's context
     * @param jar The bundle's file
     */
    static void install(BundleContext context, File jar) throws Exception {
        String location = jar.toURI().toString();
        Bundle bundle = context.getBundle(location);
        if (bundle == null) {
            bundle = context.installBundle(location);
        } else if (jar.lastModified() > bundle.getLastModified()) {
            bundle.update();
        }
        bundle.start();
    }

    /**
     * Give Configuration Admin the bundle's configuration.
     *
     * @param framework The running framework
     * @param properties The configuration
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    static void configure(Framework framework, Dictionary properties) throws Exception {
        BundleContext context = framework.getBundleContext();
        ConfigurationAdmin admin = context.getService(context.getServiceReference(ConfigurationAdmin.class));
        // "?" lets any bundle take the configuration, whatever location registers the pid
        admin.getConfiguration(PID, "?").update(properties);
    }

    /**
     * Read a configuration file of Java properties.
     *
     * @param file The configuration file
     * @return Its keys and String values
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    static Dictionary read(File file) throws Exception {
        Properties properties = new Properties();
        try (Reader reader = new FileReader(file)) {
            properties.load(reader);
        }
        return new Hashtable(properties);
    }
}

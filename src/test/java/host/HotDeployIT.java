/*
 * Starts the real Felix framework through Server.start in a temporary server folder, then drives
 * the packed fileinstall.jar. Each test pushes configurations through Configuration Admin and
 * checks installed bundles, data files, watcher threads and printed warnings. Every test stores
 * its framework in the field so that the @After method stops it, and the restart test calls
 * stopFramework itself before starting a new one. The bundle's static look-ups are reached by
 * reflection through the bundle's own class loader. Scanning runs on background threads, so
 * conditions are polled with await rather than checked once.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.alpine.service.location.AlpineLocation;
import com.ibm.websphere.event.ScheduledEventService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;
import java.util.concurrent.Callable;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.service.cm.ManagedService;

/**
 * The jobs of the packed bundle, in the real framework, started by the same code as the server.
 */
public class HotDeployIT {

    /**
     * The root plays ${server.config.dir}, and Server.start keeps framework storage in its
     * workarea subfolder, so installed bundles and data files last across a restart within one
     * test.
     */
    @Rule
    public TemporaryFolder server = new TemporaryFolder();

    private Framework framework;

    @After
    public void stopFramework() throws Exception {
        if (framework != null) {
            framework.stop();
            framework.waitForStop(30000);
        }
    }

    @Test
    public void startRegistersTheManagedServiceAndEmptiesTmp() throws Exception {
        framework = Server.start(server.getRoot(), true);
        BundleContext context = framework.getBundleContext();
        // Both the pid and the vendor must match, and exactly one registration is expected.
        ServiceReference<?>[] refs = context.getServiceReferences(ManagedService.class.getName(),
                "(&(service.pid=com.ibm.alpine.fileinstall)(service.vendor=IBM))");
        assertEquals(1, refs.length);

        // A file made in tmp before the bundle stops must be gone after it starts again.
        File left = new File((File) call("getTmpLocation"), "left");
        assertTrue(left.createNewFile());
        bundle().stop();
        bundle().start();
        assertFalse(left.exists());
    }

    @Test
    public void staleBundlesAndChecksumsAreRemovedAtStart() throws Exception {
        File dir = server.newFolder("dropins");
        framework = Server.start(server.getRoot(), true);
        configure("true", dir.getPath());
        File gone = jar(dir, "gone.jar", "1");
        File changed = jar(dir, "changed.jar", "1");
        await(() -> installed("gone.jar") != null && installed("changed.jar") != null);
        long goneId = installed("gone.jar").getBundleId();
        long changedId = installed("changed.jar").getBundleId();
        // Off first, so that only the cache check can remove them at the next start
        configure("false", dir.getPath());
        await(() -> watchers() == 0);
        // Checksum files sit beside tmp in the bundle's data area, named by bundle id.
        File data = ((File) call("getTmpLocation")).getParentFile();
        assertTrue(new File(data, goneId + ".checksum").exists());
        // 999.checksum names an id the test expects to have no bundle, so it must be removed,
        // while x.checksum has no numeric id and must survive.
        assertTrue(new File(data, "999.checksum").createNewFile());
        assertTrue(new File(data, "x.checksum").createNewFile());
        stopFramework();

        assertTrue(gone.delete());
        // Moving the timestamp a minute ahead makes the next start treat changed.jar as changed,
        // so its bundle must go too.
        assertTrue(changed.setLastModified(System.currentTimeMillis() + 60000));
        framework = Server.start(server.getRoot(), true);

        assertNull(framework.getBundleContext().getBundle(goneId));
        assertNull(framework.getBundleContext().getBundle(changedId));
        assertFalse(new File(data, goneId + ".checksum").exists());
        assertFalse(new File(data, changedId + ".checksum").exists());
        assertFalse(new File(data, "999.checksum").exists());
        assertTrue(new File(data, "x.checksum").exists());
    }

    @Test
    public void hotDeployInstallsUpdatesAndUninstallsJarsInEachFolder() throws Exception {
        File first = server.newFolder("first");
        File second = server.newFolder("second");
        framework = Server.start(server.getRoot(), true);
        // The list mixes an absolute path with a ${server.config.dir} symbol and has spaces around
        // the comma, so both splitting and symbol resolution are exercised.
        configure("true", first.getPath() + " , ${server.config.dir}/second");
        jar(first, "a.jar", "1");
        File b = jar(second, "b.jar", "1");
        // A file not ending in .jar in a watched folder must never be installed.
        jar(second, "note.txt", "1");
        await(() -> active("a.jar") && active("b.jar"));

        jar(first, "a.jar", "2");
        // Rewriting a.jar with version 2 updates the installed bundle rather than adding a second
        // one.
        await(() -> installed("a.jar").getVersion().getMajor() == 2);
        assertTrue(b.delete());
        await(() -> installed("b.jar") == null);
        assertNull(installed("note.txt"));
    }

    @Test
    public void turningHotDeployOffStopsFileInstallAndOnStartsItAgain() throws Exception {
        File dir = server.newFolder("dropins");
        framework = Server.start(server.getRoot(), true);
        String[] dirs = { "${server.config.dir}/dropins" };
        // Here the flag is a Boolean and the folders a String[], the typed forms rather than
        // strings.
        configure(true, dirs);
        jar(dir, "a.jar", "1");
        await(() -> active("a.jar"));

        configure(false, dirs);
        await(() -> watchers() == 0);
        jar(dir, "later.jar", "1");
        // A fixed wait of ten 100 ms scan intervals gives any watcher still running the chance to
        // pick the jar up.
        Thread.sleep(1000);
        assertNull(installed("later.jar"));

        configure(true, dirs);
        await(() -> active("later.jar"));
        // Stopping the bundle while hot deploy is on must also end every watcher.
        bundle().stop();
        await(() -> watchers() == 0);
    }

    @Test
    public void unusableValuesKeepTheSettingOrClearTheFolders() throws Exception {
        File dir = server.newFolder("dropins");
        framework = Server.start(server.getRoot(), true);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            configure("true", dir.getPath());
            // An Integer flag prints the warning and keeps the earlier true setting, which is why
            // a.jar is still installed afterwards.
            configure(1, dir.getPath());
            await(() -> printed.toString().contains(
                    "The property dropin.bundles.enabled has the value 1, which is not true or false"));
            jar(dir, "a.jar", "1");
            await(() -> active("a.jar"));

            // A folder value that is not a list prints its own warning.
            configure("true", 2);
            await(() -> printed.toString().contains(
                    "The property bundle.dirs has the value 2, which is not a list of folders"));
        } finally {
            System.setOut(out);
        }
    }

    @Test
    public void stoppingTheBundleStopsFileInstallAndClosesTheTrackers() throws Exception {
        File dir = server.newFolder("dropins");
        framework = Server.start(server.getRoot(), true);
        configure("true", dir.getPath());
        await(() -> watchers() > 0);

        bundle().stop();
        await(() -> watchers() == 0);
        jar(dir, "later.jar", "1");
        Thread.sleep(1000);
        assertNull(installed("later.jar"));
        // The location service is still registered: only a closed tracker makes this throw
        assertLookUpThrows("getLocationService", 60000L);
    }

    @Test
    public void lookUpsReturnTheHostServicesAndTmp() throws Exception {
        framework = Server.start(server.getRoot(), true);
        BundleContext context = framework.getBundleContext();
        assertSame(context.getService(context.getServiceReference(AlpineLocation.class)),
                call("getLocationService"));
        assertSame(context.getService(context.getServiceReference(ScheduledEventService.class)),
                call("getScheduler"));
        // The tmp location must be the bundle's own data file named "tmp".
        assertEquals(bundle().getBundleContext().getDataFile("tmp"), call("getTmpLocation"));
    }

    @Test
    public void lookUpOfAnAbsentServiceThrowsAfterItsTimeout() throws Exception {
        // Passing false registers no location or scheduler, so each look-up waits its 100 ms
        // timeout and then throws.
        framework = Server.start(server.getRoot(), false);
        assertLookUpThrows("getLocationService", 100L);
        assertLookUpThrows("getScheduler", 100L);
    }

    // ---------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------

    private Bundle bundle() {
        // Server.start installs the bundle from a file named fileinstall.jar, so its location ends
        // with that name.
        return installed("fileinstall.jar");
    }

    /** Call a public static method of the bundle's own FileInstallService class. */
    private Object call(String method, Object... args) throws Exception {
        // Every argument is declared as a primitive long, which fits the calls here: either no
        // argument or one long timeout.
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = long.class;
        }
        // The class is loaded through the bundle so the static methods run on the copy the
        // framework started, not on a copy from the test class path.
        return bundle().loadClass("com.ibm.alpine.fileinstall.internal.FileInstallService")
                .getMethod(method, types).invoke(null, args);
    }

    /** A look-up that must throw IllegalStateException. */
    private void assertLookUpThrows(String lookUp, long timeout) throws Exception {
        try {
            call(lookUp, timeout);
            fail(lookUp);
        } catch (InvocationTargetException e) {
            assertTrue(e.getCause() instanceof IllegalStateException);
        }
    }

    private void configure(Object enabled, Object dirs) throws Exception {
        Hashtable<String, Object> config = new Hashtable<String, Object>();
        config.put("dropin.bundles.enabled", enabled);
        config.put("bundle.dirs", dirs);
        // A 100 ms scan interval keeps every wait in these tests short.
        config.put("scan.interval", "100");
        Server.configure(framework, config);
    }

    private Bundle installed(String name) {
        for (Bundle b : framework.getBundleContext().getBundles()) {
            // Matching on "/" plus the name keeps "a.jar" from matching a location such as
            // ".../la.jar".
            if (b.getLocation().endsWith("/" + name)) {
                return b;
            }
        }
        return null;
    }

    private boolean active(String name) {
        Bundle b = installed(name);
        return b != null && b.getState() == Bundle.ACTIVE;
    }

    /** FileInstall's watcher threads on this test's folders. */
    private long watchers() {
        // Counts live threads whose names start with "fileinstall-" followed by this test's root
        // path; the count falls to zero once scanning stops.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().startsWith("fileinstall-" + server.getRoot())).count();
    }

    /** Write a bundle jar whose symbolic name is its file name. */
    private static File jar(File dir, String name, String version) throws Exception {
        Manifest manifest = new Manifest();
        Attributes main = manifest.getMainAttributes();
        main.putValue("Manifest-Version", "1.0");
        main.putValue("Bundle-ManifestVersion", "2");
        main.putValue("Bundle-SymbolicName", name);
        main.putValue("Bundle-Version", version);
        File file = new File(dir, name);
        // A jar holding only the manifest is enough for the framework to install it, and versions
        // differ only by Bundle-Version.
        new JarOutputStream(new FileOutputStream(file), manifest).close();
        return file;
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Checks every 50 ms and fails with "timed out" once ten seconds pass without the
        // condition holding.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}

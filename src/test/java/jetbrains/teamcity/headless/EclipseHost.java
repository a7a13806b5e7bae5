/*
 * Boots an embedded OSGi framework from the test class path and runs a class's main method inside
 * it, loading the class through the core plug-in bundle. main picks the class, and plugin starts
 * the framework once and caches the bundle for both main and the JUnit runner. start sets the
 * Perforce system properties and installs every bundle jar it finds. It also wraps plain Batik
 * jars and the test classes as generated bundles, then resolves everything and starts the bundles
 * that are not fragments.
 */
package jetbrains.teamcity.headless;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.framework.wiring.FrameworkWiring;

/**
 * Starts a headless Eclipse: an embedded Equinox with every bundle of the class path and of
 * target/ (the plug-in and the Perforce stand-in), plus the test classes as a fragment of the
 * plug-in, in a fresh temp folder holding the workspace and the stand-in depot. Then runs a class
 * inside it, loaded through the plug-in bundle: the example by default, or the one named by
 * "--class name"; the other arguments go to its main method.
 */
public class EclipseHost {

    /**
     * Guarded by the lock of plugin(); once set it is never cleared, so one framework serves the
     * whole JVM.
     */
    private static Bundle ourPlugin;

    public static void main(String[] args) throws Exception {
        String name = Example.class.getName();
        // Needs both the flag and a class name; a lone "--class" is passed to main as an ordinary
        // argument.
        if (args.length > 1 && args[0].equals("--class")) {
            name = args[1];
            // For example, "--class X a b" runs X with the arguments [a, b].
            args = Arrays.copyOfRange(args, 2, args.length);
        }
        try {
            // The cast to Object passes the array as the single String[] argument instead of
            // spreading it as varargs.
            plugin().loadClass(name).getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (Throwable t) {
            (t instanceof InvocationTargetException ? t.getCause() : t).printStackTrace();
            // Reflection wraps what main throws in InvocationTargetException, so the cause is
            // printed instead; any failure ends the JVM with status 1.
            System.exit(1);
        }
        // The framework is never stopped; exit ends the JVM regardless.
        System.exit(0);
    }

    /** The plug-in bundle of the running Eclipse, started on the first call. */
    public static synchronized Bundle plugin() throws Exception {
        // The synchronized method keeps concurrent callers from starting two frameworks.
        if (ourPlugin == null) {
            ourPlugin = start();
        }
        return ourPlugin;
    }

    private static Bundle start() throws Exception {
        // A fresh folder on every run, so the OSGi storage, the workspace and the depot all start
        // empty.
        Path temp = Files.createTempDirectory("eclipse");
        // A p4.port or p4.depot given on the command line takes precedence; otherwise
        // localhost:1666 and a depot folder inside the temp folder are used.
        System.setProperty("p4.port", System.getProperty("p4.port", "localhost:1666"));
        System.setProperty("p4.depot", System.getProperty("p4.depot", temp.resolve("depot").toString()));
        // Uses the first FrameworkFactory found on the class path. The parent loader is the
        // application loader, and JUnit and Hamcrest are boot-delegated, so code inside the
        // framework and the runner outside share one copy of those classes.
        Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(Map.of(
                Constants.FRAMEWORK_STORAGE, temp.resolve("osgi").toString(),
                "osgi.instance.area", temp.resolve("workspace").toUri().toString(),
                Constants.FRAMEWORK_BUNDLE_PARENT, Constants.FRAMEWORK_BUNDLE_PARENT_APP,
                Constants.FRAMEWORK_BOOTDELEGATION, "org.junit,org.junit.*,org.hamcrest,org.hamcrest.*"));
        framework.start();
        BundleContext context = framework.getBundleContext();

        // A LinkedHashSet of canonical files drops a jar that appears both on the class path and
        // in target/, and keeps first-seen order for installation.
        Set<File> jars = new LinkedHashSet<File>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            jars.add(new File(entry).getCanonicalFile());
        }
        // The test classes folder; its parent is target/, whose jars are added as well.
        File testClasses = new File(EclipseHost.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        for (File jar : testClasses.getParentFile().listFiles()) {
            jars.add(jar.getCanonicalFile());
        }
        List<Bundle> bundles = new ArrayList<Bundle>();
        List<File> batik = new ArrayList<File>();
        for (File jar : jars) {
            // Folders, such as the test classes folder, are skipped here; the test classes are
            // installed below as a fragment.
            if (!jar.getName().endsWith(".jar")) {
                continue;
            }
            String name;
            try (JarFile file = new JarFile(jar)) {
                // A jar with no manifest, or with no Bundle-SymbolicName, counts as a plain jar.
                name = file.getManifest() == null ? null : file.getManifest().getMainAttributes().getValue(Constants.BUNDLE_SYMBOLICNAME);
            }
            if (name == null) {
                // Plain jars that org.eclipse.e4.ui.css.core needs as the bundle org.apache.batik.css
                if (jar.getName().matches("(batik-|xmlgraphics-|xml-apis-ext).*")) {
                    batik.add(jar);
                }
            } else if (!name.startsWith("org.eclipse.osgi;") && !name.equals("org.eclipse.osgi")) {
                // Bundles are recorded in install order, which is the order they are started in
                // below.
                bundles.add(context.installBundle(jar.toURI().toString()));
            }
        }
        Set<String> packages = new TreeSet<String>();
        for (File jar : batik) {
            try (JarFile file = new JarFile(jar)) {
                // Each class's folder becomes an exported package; org/apache/batik/css/A.class
                // gives org.apache.batik.css;version="1.19.0". Classes at the jar root have no
                // package and are skipped, and the TreeSet drops duplicates across jars.
                file.stream().map(e -> e.getName()).filter(n -> n.endsWith(".class") && n.contains("/"))
                        .forEach(n -> packages.add(n.substring(0, n.lastIndexOf('/')).replace('/', '.') + ";version=\"1.19.0\""));
            }
        }
        // The generated bundle exports those packages and imports at run time whatever the Batik
        // classes refer to.
        bundles.add(install(context, "org.apache.batik.css", "1.19.0", batik,
                Constants.EXPORT_PACKAGE, String.join(",", packages), Constants.DYNAMICIMPORT_PACKAGE, "*"));
        // As a fragment of the core plug-in, the test classes load through the plug-in's class
        // loader and see all of its packages.
        bundles.add(install(context, "jetbrains.teamcity.core.tests", "1.0.0",
                Collections.singletonList(testClasses),
                Constants.FRAGMENT_HOST, "jetbrains.teamcity.core"));

        // Passing null resolves every installed bundle together before any starts, so fragments
        // are attached to their hosts first.
        framework.adapt(FrameworkWiring.class).resolveBundles(null);
        Bundle plugin = null;
        for (Bundle bundle : bundles) {
            // Fragments cannot be started. START_ACTIVATION_POLICY lets a lazily activated bundle
            // wait until its first class is loaded.
            if (bundle.getHeaders().get(Constants.FRAGMENT_HOST) == null) {
                bundle.start(Bundle.START_ACTIVATION_POLICY);
            }
            if ("jetbrains.teamcity.core".equals(bundle.getSymbolicName())) {
                plugin = bundle;
            }
        }
        // Null when no jetbrains.teamcity.core bundle was installed; the caller's loadClass then
        // fails.
        return plugin;
    }

    /** Installs an in-memory bundle whose class path is the given jars or folders. */
    private static Bundle install(BundleContext context, String name, String version, List<File> classPath, String... headers) throws Exception {
        Manifest manifest = new Manifest();
        Attributes attributes = manifest.getMainAttributes();
        attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        attributes.putValue(Constants.BUNDLE_MANIFESTVERSION, "2");
        attributes.putValue(Constants.BUNDLE_SYMBOLICNAME, name);
        attributes.putValue(Constants.BUNDLE_VERSION, version);
        List<String> entries = new ArrayList<String>();
        for (File file : classPath) {
            // An "external:" entry points Bundle-ClassPath at a file outside the bundle, which
            // Equinox accepts.
            entries.add("external:" + file.getPath());
        }
        attributes.putValue(Constants.BUNDLE_CLASSPATH, String.join(",", entries));
        for (int i = 0; i < headers.length; i += 2) {
            // The extra headers are read as name and value pairs.
            attributes.putValue(headers[i], headers[i + 1]);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The jar holds only the manifest; every class comes from the external class path.
        new JarOutputStream(bytes, manifest).close();
        // The name also serves as the bundle location, so installing the same name twice returns
        // the bundle already installed.
        return context.installBundle(name, new ByteArrayInputStream(bytes.toByteArray()));
    }
}

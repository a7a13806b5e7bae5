/*
 * JUnit runner that gives JUnit the copy of the test class loaded through the plug-in bundle,
 * starting the headless Eclipse on first use, so the tests run against the plug-in's own classes.
 */
package jetbrains.teamcity.headless;

import org.junit.runners.BlockJUnit4ClassRunner;

/**
 * Runs a test class inside the headless Eclipse, reloaded through the plug-in bundle so that it
 * sees the same Eclipse classes as the plug-in.
 */
public class EclipseRunner extends BlockJUnit4ClassRunner {

    public EclipseRunner(Class<?> testClass) throws Exception {
        super(EclipseHost.plugin().loadClass(testClass.getName()));
    }
}

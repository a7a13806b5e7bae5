/*
 * Bundle activator that keeps the running plug-in instance in a static field, so other code can
 * reach it and its log through getDefault.
 */
package jetbrains.teamcity;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of the jetbrains.teamcity.core bundle.
 */
public class Activator extends Plugin {

    private static Activator ourPlugin;

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        ourPlugin = this;
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        ourPlugin = null;
        super.stop(context);
    }

    /**
     * Null before start has run and again after stop.
     */
    public static Activator getDefault() {
        return ourPlugin;
    }
}

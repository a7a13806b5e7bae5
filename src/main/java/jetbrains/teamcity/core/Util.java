/*
 * Helpers that build Eclipse status objects tagged with the core plug-in id and switch read-only
 * attributes on workspace resources. A status built from a throwable gets ERROR severity unless
 * one is given, and takes its message from that throwable. setReadonly reports failures to the
 * plug-in's log, so it needs the bundle to be started.
 */
package jetbrains.teamcity.core;

import java.util.Collection;

import jetbrains.teamcity.Activator;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourceAttributes;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

public class Util {

    private static final String PLUGIN_ID = "jetbrains.teamcity.core"; //$NON-NLS-1$

    public static Version getBundleVersion(Bundle bundle) {
        return bundle.getVersion();
    }

    public static IStatus createStatus(Throwable t) {
        return createStatus(IStatus.ERROR, t);
    }

    public static IStatus createStatus(int severity, String message) {
        return new Status(severity, PLUGIN_ID, message);
    }

    public static IStatus createStatus(int severity, Throwable t) {
        // The message is t.getMessage(), which is null for an exception created without a message.
        return new Status(severity, PLUGIN_ID, t.getMessage(), t);
    }

    /**
     * Sets or clears the read-only attribute of each resource; a failure is logged and the rest go on.
     */
    public static void setReadonly(Collection<IResource> resources, boolean readonly, IProgressMonitor monitor) {
        for (IResource resource : resources) {
            try {
                ResourceAttributes attributes = resource.getResourceAttributes();
                // Null when the resource does not exist or its file system offers no attributes;
                // such resources are skipped without a log entry.
                if (attributes != null) {
                    attributes.setReadOnly(readonly);
                    // Changing the attributes object alone has no effect; it must be written back
                    // to the resource.
                    resource.setResourceAttributes(attributes);
                }
            } catch (CoreException e) {
                // Activator.getDefault() is non-null only while the bundle runs, so this path
                // needs a started plug-in.
                Activator.getDefault().getLog().log(e.getStatus());
            }
        }
    }
}

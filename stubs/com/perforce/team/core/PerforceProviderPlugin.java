/*
 * Stand-in for Perforce's Eclipse plug-in (bundle com.perforce.team.core, 2008.2), which no
 * registry serves: only the types and members the TeamCity plug-in calls, over a small working
 * Perforce of its own (see P4Connection). Written from the callers, not from Perforce's code.
 */
package com.perforce.team.core;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Plugin;

public class PerforceProviderPlugin extends Plugin {

    private static PerforceProviderPlugin plugin;

    public PerforceProviderPlugin() {
        plugin = this;
    }

    public static PerforceProviderPlugin getPlugin() {
        return plugin;
    }

    /**
     * True when the .p4ignore file of the resource's project names it, by file name or by
     * project-relative path, one per line.
     */
    public static boolean isIgnoredHint(IResource resource) {
        IProject project = resource.getProject();
        if (project == null || project.getLocation() == null) {
            return false;
        }
        try {
            for (String line : Files.readAllLines(new File(project.getLocation().toFile(), ".p4ignore").toPath())) {
                line = line.trim();
                if (line.equals(resource.getName()) || line.equals(resource.getProjectRelativePath().toString())) {
                    return true;
                }
            }
        } catch (IOException e) {
            // no ignore list
        }
        return false;
    }
}

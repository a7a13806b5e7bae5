/*
 * Test helpers that drive the Perforce plug-in's workspace connection to create projects, add and
 * submit their files, open files for edit and write content through Eclipse. project writes all
 * files before share submits them, so every file starts at revision 1. edit then opens a file for
 * edit and can move it into a chosen pending changelist.
 */
package jetbrains.teamcity.headless;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.perforce.team.core.PerforceProviderPlugin;
import com.perforce.team.core.p4java.IP4File;
import com.perforce.team.core.p4java.IP4PendingChangelist;
import com.perforce.team.core.p4java.P4Connection;
import com.perforce.team.core.p4java.P4Workspace;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;

/**
 * What a Perforce user does by hand in the stand-in: put a project's files into the depot.
 */
public class Depot {

    public static P4Connection connection() {
        return P4Workspace.getWorkspace().getConnection();
    }

    /** A new project under the client root holding the files (path, content, path, content...), all submitted. */
    public static IProject project(String name, String... files) throws CoreException {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
        // create fails when a project of that name already exists, so each caller needs a fresh
        // name.
        project.create(null);
        project.open(null);
        // Reads the arguments as path and content pairs; with an odd count, the last files[i + 1]
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < files.length; i += 2) {
            write(project.getFile(files[i]), files[i + 1]);
        }
        share(project);
        return project;
    }

    /** Adds every file of the project that Perforce does not ignore and submits them. */
    public static void share(IProject project) throws CoreException {
        List<IP4File> added = new ArrayList<IP4File>();
        project.accept(resource -> {
            // The visitor returns true for every resource so that folders are descended into; only
            // files without an ignore hint are added.
            if (resource.getType() == IResource.FILE && !PerforceProviderPlugin.isIgnoredHint(resource)) {
                added.add(connection().add((IFile) resource));
            }
            return true;
        });
        // Submits all added files together through the first cached pending changelist, with a
        // description that names the project.
        connection().getCachedPendingChangelists()[0].submit("Initial import of " + project.getName(), added.toArray(new IP4File[0]));
    }

    /** Opens the file for edit, writes the content, then moves it to the given changelist unless that is null. */
    public static IP4File edit(IFile file, IP4PendingChangelist changelist, String content) throws CoreException {
        IP4File p4file = (IP4File) P4Workspace.getWorkspace().getResource(file);
        // Perforce keeps synced files read-only until they are opened, so the edit comes before
        // the write.
        p4file.edit();
        write(file, content);
        if (changelist != null) {
            // Without a changelist, the file stays in whichever changelist edit opened it in.
            connection().reopen(p4file, changelist);
        }
        return p4file;
    }

    /** Writes the file through Eclipse, creating it when missing. */
    public static void write(IFile file, String content) throws CoreException {
        // Content is always encoded as UTF-8, whatever the platform charset.
        ByteArrayInputStream in = new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
        if (file.exists()) {
            // force true writes even when the workspace is out of sync with the disk; keepHistory
            // false skips local history.
            file.setContents(in, true, false, null);
        } else {
            file.create(in, true, null);
        }
    }
}

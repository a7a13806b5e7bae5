/*
 * Stand-in for Perforce's Eclipse plug-in (see com.perforce.team.core.PerforceProviderPlugin): a
 * small working Perforce. The depot is a folder holding each depot file //depot/<path> as a
 * folder <depot>/<path> of numbered revisions (a deleted revision is an empty "<n>.deleted"),
 * and each submitted change as <depot>/.changes/<n>: its description, then one "<path>#<rev>"
 * line a file. The one client's root is the Eclipse workspace root; its state (have revisions,
 * opened files, pending changelists) lives in memory.
 */
package com.perforce.team.core.p4java;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import com.perforce.team.core.p4java.synchronize.PerforceSubscriber;

public class P4Connection implements IP4Connection {

    static final String DELETED = ".deleted";

    private final String address;

    private final File depot;

    private final Map<IFile, P4File> files = new ConcurrentHashMap<IFile, P4File>();

    private final List<P4PendingChangelist> pending = new CopyOnWriteArrayList<P4PendingChangelist>();

    private final P4PendingChangelist defaultChangelist = new P4PendingChangelist(this, 0, "");

    private int lastChange;

    P4Connection(String address, File depot) {
        this.address = address;
        this.depot = depot;
        pending.add(defaultChangelist);
    }

    public String getAddress() {
        return address;
    }

    public IP4PendingChangelist[] getCachedPendingChangelists() {
        return pending.toArray(new IP4PendingChangelist[0]);
    }

    /** Under the client root. */
    public boolean isSupervised(IResource resource) {
        IPath location = resource.getLocation();
        return resource.getType() != IResource.ROOT && location != null
                && ResourcesPlugin.getWorkspace().getRoot().getLocation().isPrefixOf(location);
    }

    String getDepotPath(IResource resource) {
        return "//depot/" + resource.getLocation().makeRelativeTo(ResourcesPlugin.getWorkspace().getRoot().getLocation());
    }

    public File getDepotFolder(IResource resource) {
        return new File(depot, getDepotPath(resource).substring("//depot/".length()));
    }

    /** The file as Perforce knows it: in the depot or opened; else null. */
    public P4File getFile(IFile file) {
        P4File p4file = files.get(file);
        if (p4file == null && isSupervised(file) && new File(getDepotFolder(file), "1").isFile()) {
            p4file = files.computeIfAbsent(file, f -> new P4File(this, f));
        }
        return p4file;
    }

    /** p4 add: opens a new file for add in the default changelist. */
    public IP4File add(IFile file) {
        // Unlike p4 add, which refuses a file the depot already holds, this stub opens any file,
        // including one that already has depot revisions.
        P4File p4file = files.computeIfAbsent(file, f -> new P4File(this, f));
        open(p4file);
        return p4file;
    }

    /** p4 delete: opens the file for delete in the default changelist and removes the local file. */
    public IP4File delete(IFile file) throws CoreException {
        P4File p4file = getFile(file);
        file.delete(true, null);
        open(p4file);
        return p4file;
    }

    /** p4 change: a new numbered pending changelist. */
    public IP4PendingChangelist createChangelist(String description) {
        P4PendingChangelist changelist = new P4PendingChangelist(this, nextChange(), description);
        pending.add(changelist);
        P4Workspace.getWorkspace().notifyListeners(new P4Event(P4Event.EventType.CREATE_CHANGELIST, changelist));
        return changelist;
    }

    /** p4 reopen -c: moves an opened file to another pending changelist. */
    public void reopen(IP4File file, IP4PendingChangelist changelist) {
        P4File p4file = (P4File) file;
        P4PendingChangelist old = p4file.changelist;
        old.files.remove(p4file);
        p4file.changelist = (P4PendingChangelist) changelist;
        p4file.changelist.files.add(p4file);
        changed(List.of(p4file), old, p4file.changelist);
    }

    /** Opens the file in the default changelist unless it is open already, and makes it writable. */
    void open(P4File file) {
        if (file.changelist == null) {
            file.changelist = defaultChangelist;
            defaultChangelist.files.add(file);
            file.local.getLocation().toFile().setWritable(true);
            changed(List.of(file), defaultChangelist);
        }
    }

    /**
     * Stores each file's local content (or its deletion) as a new depot revision, syncs the client
     * to it and closes the file; an emptied numbered changelist is dropped.
     */
    synchronized void submit(P4PendingChangelist changelist, String description, IP4File[] toSubmit) throws CoreException {
        try {
            StringBuilder log = new StringBuilder(description).append('\n');
            List<P4File> submitted = new ArrayList<P4File>();
            for (IP4File file : toSubmit) {
                P4File p4file = (P4File) file;
                File folder = getDepotFolder(p4file.local);
                File local = p4file.local.getLocation().toFile();
                // Unlike Perforce, which refuses to submit a file whose have revision is behind
                // the head until it is resolved, this stub always stores the file as head plus
                // one.
                int revision = p4file.getHeadRevision() + 1;
                folder.mkdirs();
                if (local.isFile()) {
                    Files.copy(local.toPath(), new File(folder, String.valueOf(revision)).toPath());
                    local.setWritable(false);
                    p4file.have = revision;
                } else {
                    new File(folder, revision + DELETED).createNewFile();
                    p4file.have = 0;
                }
                changelist.files.remove(p4file);
                p4file.changelist = null;
                submitted.add(p4file);
                log.append(p4file.getRemotePath()).append('#').append(revision).append('\n');
            }
            File changes = new File(depot, ".changes");
            changes.mkdirs();
            Files.writeString(new File(changes, String.valueOf(nextChange())).toPath(), log);
            if (changelist.files.isEmpty() && !changelist.isDefault()) {
                pending.remove(changelist);
                P4Workspace.getWorkspace().notifyListeners(new P4Event(P4Event.EventType.DELETE_CHANGELIST, changelist));
            }
            changed(submitted, changelist);
        } catch (IOException e) {
            throw new CoreException(new Status(IStatus.ERROR, "com.perforce.team.core", e.getMessage(), e));
        }
    }

    private synchronized int nextChange() {
        return ++lastChange;
    }

    /** Rereads the files and updates the subscriber's sync states of them, then tells the listeners. */
    private void changed(List<P4File> changedFiles, IP4Changelist... changelists) {
        List<IResource> resources = new ArrayList<IResource>();
        for (P4File file : changedFiles) {
            try {
                file.local.refreshLocal(IResource.DEPTH_ZERO, null);
            } catch (CoreException e) {
                // the workspace keeps its view of the file
            }
            resources.add(file.local);
        }
        PerforceSubscriber.getSubscriber().update(resources);
        P4Workspace.getWorkspace().notifyListeners(new P4Event(P4Event.EventType.CHANGED, changelists));
    }
}

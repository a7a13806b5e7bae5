/*
 * Stand-in for Perforce's Eclipse plug-in (see com.perforce.team.core.PerforceProviderPlugin):
 * the Team subscriber. A file's base is its have revision and its remote is its head revision;
 * the local file is compared with them by content.
 */
package com.perforce.team.core.p4java.synchronize;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.perforce.team.core.p4java.P4Connection;
import com.perforce.team.core.p4java.P4Event;
import com.perforce.team.core.p4java.P4File;
import com.perforce.team.core.p4java.P4Workspace;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.team.core.TeamException;
import org.eclipse.team.core.subscribers.ISubscriberChangeEvent;
import org.eclipse.team.core.subscribers.Subscriber;
import org.eclipse.team.core.subscribers.SubscriberChangeEvent;
import org.eclipse.team.core.synchronize.SyncInfo;
import org.eclipse.team.core.variants.IResourceVariant;
import org.eclipse.team.core.variants.IResourceVariantComparator;

public class PerforceSubscriber extends Subscriber {

    private static final PerforceSubscriber subscriber = new PerforceSubscriber();

    /** The sync kind last seen for each file, to tell what a refresh changed. */
    private final Map<IResource, Integer> kinds = new ConcurrentHashMap<IResource, Integer>();

    private final IResourceVariantComparator comparator = new IResourceVariantComparator() {

        public boolean compare(IResource local, IResourceVariant remote) {
            try {
                return Arrays.equals(Files.readAllBytes(local.getLocation().toFile().toPath()), ((Revision) remote).getBytes());
            } catch (IOException e) {
                return false;
            }
        }

        public boolean compare(IResourceVariant base, IResourceVariant remote) {
            return base.getContentIdentifier().equals(remote.getContentIdentifier());
        }

        public boolean isThreeWay() {
            return true;
        }
    };

    public static PerforceSubscriber getSubscriber() {
        return subscriber;
    }

    private static P4Connection connection() {
        return P4Workspace.getWorkspace().getConnection();
    }

    public String getName() {
        return "Perforce";
    }

    public boolean isSupervised(IResource resource) {
        return connection().isSupervised(resource);
    }

    public IResource[] roots() {
        List<IResource> roots = new ArrayList<IResource>();
        for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
            if (project.isOpen() && isSupervised(project)) {
                roots.add(project);
            }
        }
        return roots.toArray(new IResource[0]);
    }

    /** Null for what is no file or not known to Perforce. */
    public SyncInfo getSyncInfo(IResource resource) throws TeamException {
        if (!(resource instanceof IFile) || !isSupervised(resource)) {
            return null;
        }
        P4File file = connection().getFile((IFile) resource);
        if (file == null) {
            return null;
        }
        int head = file.getHeadRevision();
        PerforceSyncInfo info = new PerforceSyncInfo(resource,
                file.getHaveRevision() > 0 ? new Revision(file, file.getHaveRevision()) : null,
                head > 0 && !file.isDeleted(head) ? new Revision(file, head) : null, comparator, file);
        info.init();
        return info;
    }

    /** The container's supervised members and its files deleted locally but still in the depot. */
    public IResource[] members(IResource resource) throws TeamException {
        List<IResource> members = new ArrayList<IResource>();
        if (resource instanceof IContainer && resource.isAccessible()) {
            IContainer container = (IContainer) resource;
            try {
                for (IResource member : container.members()) {
                    if (isSupervised(member)) {
                        members.add(member);
                    }
                }
            } catch (CoreException e) {
                throw TeamException.asTeamException(e);
            }
            String[] names = connection().getDepotFolder(resource).list();
            for (String name : names == null ? new String[0] : names) {
                IFile file = container.getFile(IPath.fromOSString(name));
                P4File p4file = file.exists() ? null : connection().getFile(file);
                if (p4file != null && p4file.getHaveRevision() > 0) {
                    members.add(file);
                }
            }
        }
        return members.toArray(new IResource[0]);
    }

    /** Rereads the local files, sends change events for changed sync states, then tells Perforce's listeners. */
    public void refresh(IResource[] resources, int depth, IProgressMonitor monitor) throws TeamException {
        // Works from the local disk and depot folders only; Perforce's plug-in refreshes file
        // states from the server.
        List<IResource> files = new ArrayList<IResource>();
        for (IResource resource : resources) {
            try {
                resource.refreshLocal(depth, monitor);
            } catch (CoreException e) {
                throw TeamException.asTeamException(e);
            }
            collect(resource, depth, files);
        }
        update(files);
        P4Workspace.getWorkspace().notifyListeners(
                new P4Event(P4Event.EventType.REFRESHED, connection().getCachedPendingChangelists()));
    }

    private void collect(IResource resource, int depth, List<IResource> files) throws TeamException {
        if (resource.getType() == IResource.FILE) {
            files.add(resource);
        } else if (depth != IResource.DEPTH_ZERO) {
            for (IResource member : members(resource)) {
                collect(member, depth == IResource.DEPTH_ONE ? IResource.DEPTH_ZERO : depth, files);
            }
        }
    }

    /** Sends a change event for each file whose sync kind changed; the files are refreshed already. */
    public void update(Collection<IResource> files) {
        List<ISubscriberChangeEvent> deltas = new ArrayList<ISubscriberChangeEvent>();
        for (IResource file : files) {
            try {
                SyncInfo info = getSyncInfo(file);
                int kind = info == null ? SyncInfo.IN_SYNC : info.getKind();
                Integer old = kinds.put(file, kind);
                if (old == null ? kind != SyncInfo.IN_SYNC : old != kind) {
                    deltas.add(new SubscriberChangeEvent(this, ISubscriberChangeEvent.SYNC_CHANGED, file));
                }
            } catch (TeamException e) {
                // leave the file's state as it was
            }
        }
        if (!deltas.isEmpty()) {
            fireTeamResourceChange(deltas.toArray(new ISubscriberChangeEvent[0]));
        }
    }

    public IResourceVariantComparator getResourceComparator() {
        return comparator;
    }

    /** A depot revision of a file. */
    private static class Revision implements IResourceVariant {

        private final P4File file;

        private final int revision;

        Revision(P4File file, int revision) {
            this.file = file;
            this.revision = revision;
        }

        byte[] getBytes() throws IOException {
            try (InputStream in = file.getRemoteContents(revision)) {
                return in.readAllBytes();
            }
        }

        public String getName() {
            return file.getLocalFileForLocation().getName();
        }

        public boolean isContainer() {
            return false;
        }

        public IStorage getStorage(IProgressMonitor monitor) {
            return new Storage();
        }

        public String getContentIdentifier() {
            return "#" + revision;
        }

        public byte[] asBytes() {
            return (file.getRemotePath() + getContentIdentifier()).getBytes();
        }

        private class Storage extends PlatformObject implements IStorage {

            public InputStream getContents() {
                return file.getRemoteContents(revision);
            }

            public IPath getFullPath() {
                return file.getLocalFileForLocation().getFullPath();
            }

            public String getName() {
                return Revision.this.getName();
            }

            public boolean isReadOnly() {
                return true;
            }
        }
    }
}
